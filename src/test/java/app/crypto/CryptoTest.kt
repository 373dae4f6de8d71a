/*
 * Builds CryptUtil's four inputs by hand and checks decode against them. encrypt signs the text
 * with a fresh P-256 key in SHA256withECDSA and pulls r and s out of the DER signature. It XORs
 * the text with r followed by s and Base64-encodes the uncompressed public point, r, s and the
 * result. decode must return the text, and it must refuse inputs whose signature was made over
 * different text.
 */
package app.crypto

import android.os.Looper
import com.valsara.exifswissknife.AppHost
import com.valsara.exifswissknife.AppTest
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** CryptUtil: messages XORed with their own P-256 signature, decrypted and verified. */
class CryptoTest : AppTest() {
    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    // Longer than r and s together (at most 64 bytes), so the key stream repeats.
    private val plain = "Pro features unlocked for this device: édition, GPS, batch erase and more."

    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    /**
     * toByteArray adds a zero byte in front when the top bit is set; dropping it leaves the
     * magnitude. For example, 200 gives [0, -56], then [-56].
     */
    private fun unsigned(n: BigInteger) = n.toByteArray().let { if (it.size > 1 && it[0] == 0.toByte()) it.copyOfRange(1, it.size) else it }

    /**
     * Left-pads the value to 32 bytes, the size of a P-256 coordinate, so a coordinate with
     * leading zeros still fills its slot.
     */
    private fun coordinate(n: BigInteger) = ByteArray(32).also { unsigned(n).let { b -> b.copyInto(it, 32 - b.size) } }

    /** keyPub, sigR, sigS and message as decode takes them, for [text] signed as [signed]. */
    private fun encrypt(text: String, signed: String = text): Array<String> {
        val der = Signature.getInstance("SHA256withECDSA").run { initSign(keys.private); update(signed.toByteArray()); sign() }
        // In DER, byte 3 holds r's length and r starts at byte 4; s follows after a tag and its
        // own length byte. Single-byte lengths hold because a P-256 signature stays under 128
        // bytes.
        val rEnd = 4 + der[3]
        val r = unsigned(BigInteger(1, der.copyOfRange(4, rEnd)))
        val s = unsigned(BigInteger(1, der.copyOfRange(rEnd + 2, rEnd + 2 + der[rEnd + 1])))
        val stream = r + s
        // Byte i uses key byte i modulo the stream length. With 64 stream bytes, for example, text
        // byte 70 uses stream byte 6.
        val message = text.toByteArray().mapIndexed { i, b -> (b.toInt() xor stream[i % stream.size].toInt()).toByte() }.toByteArray()
        val point = (keys.public as ECPublicKey).w
        // The leading 4 marks the uncompressed point form: 1 + 32 + 32 = 65 bytes.
        val pub = byteArrayOf(4) + coordinate(point.affineX) + coordinate(point.affineY)
        return arrayOf(b64(pub), b64(r), b64(s), b64(message))
    }

    private fun decode(args: Array<String>) = CryptUtil.decode(args[0], args[1], args[2], args[3])

    @Test
    fun decodeRecoversTheSignedPlaintext() {
        assertEquals(plain, decode(encrypt(plain)))
    }

    @Test
    fun decodeRefusesASignatureOfOtherText() {
        val e = assertThrows(IllegalArgumentException::class.java) { decode(encrypt(plain, signed = "another text")) }
        // r and s sign "another text", so checking them against the decrypted bytes fails with
        // this message.
        assertEquals("Key non valid", e.message)
    }

    @Test
    fun decodeAsyncReportsSuccessAndErrorOnTheMainThread() {
        val events = CopyOnWriteArrayList<String>()
        val onMain = { Looper.myLooper() == Looper.getMainLooper() }
        val callback = object : CryptUtil.Callback {
            override fun onSuccess(result: String, timeElapsed: Long) { events += "success $result ${onMain()}" }
            override fun onError() { events += "error ${onMain()}" }
        }
        val good = encrypt(plain)
        val bad = encrypt(plain, signed = "another text")
        CryptUtil.decodeAsync(good[0], good[1], good[2], good[3], callback)
        CryptUtil.decodeAsync(bad[0], bad[1], bad[2], bad[3], callback)
        // waitFor pumps the main looper until both callbacks have run, however long the background
        // work takes, up to its limit.
        assertTrue(AppHost.waitFor { events.size == 2 })
        // The events are compared as a set because the two calls may finish in either order. The
        // trailing true shows that each callback ran on the main thread.
        assertEquals(setOf("success $plain true", "error true"), events.toSet())
    }
}
