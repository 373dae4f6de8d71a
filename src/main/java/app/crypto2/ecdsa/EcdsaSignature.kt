package app.crypto2.ecdsa

import java.math.BigInteger

/** The two numbers of an ECDSA signature. */
class EcdsaSignature(val r: BigInteger, val s: BigInteger) {
    /** The DER form (a SEQUENCE of the two INTEGERs) that java.security reads. */
    fun toDer(): ByteArray {
        val parts = listOf(r, s).map { byteArrayOf(2) + length(it.toByteArray().size) + it.toByteArray() }
        val body = parts[0] + parts[1]
        return byteArrayOf(0x30) + length(body.size) + body
    }

    private fun length(size: Int) =
        if (size < 0x80) byteArrayOf(size.toByte()) else byteArrayOf(0x81.toByte(), size.toByte())
}
