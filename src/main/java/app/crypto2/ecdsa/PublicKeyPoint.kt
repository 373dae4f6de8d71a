/*
 * Builds a java.security P-256 public key from a raw uncompressed point so that signatures can be
 * verified with it.
 */
package app.crypto2.ecdsa

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec

/** A P-256 public key from its uncompressed point encoding: 0x04, then X and Y of 32 bytes each. */
class PublicKeyPoint(encoded: ByteArray) {
    val key: PublicKey

    init {
        // Input of any other length, or with any other first byte, throws
        // IllegalArgumentException.
        require(encoded.size == 65 && encoded[0].toInt() == 4) { "Not an uncompressed P-256 point" }
        // BigInteger(1, …) reads each 32-byte half as unsigned, so a high first bit does not make
        // a coordinate negative.
        val point = ECPoint(BigInteger(1, encoded.copyOfRange(1, 33)), BigInteger(1, encoded.copyOfRange(33, 65)))
        // The curve parameters come from the named curve, not from the key bytes.
        val curve = AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
        key = KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, curve.getParameterSpec(ECParameterSpec::class.java)))
    }
}
