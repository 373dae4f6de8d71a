/*
 * Checks an ECDSA signature against a SHA-256 digest that has already been computed.
 */
package app.crypto2.ecdsa

import java.security.Signature
import java.security.SignatureException

object EcdsaVerifier {
    /** Whether [signature] signs the SHA-256 digest [hash] with [publicKey]. */
    fun verify(hash: ByteArray, signature: EcdsaSignature, publicKey: PublicKeyPoint): Boolean = try {
        // NONEwithECDSA hashes nothing itself, so [hash] is verified exactly as given. A
        // SignatureException gives false instead of propagating.
        Signature.getInstance("NONEwithECDSA").run {
            initVerify(publicKey.key)
            update(hash)
            verify(signature.toDer())
        }
    } catch (e: SignatureException) {
        false
    }
}
