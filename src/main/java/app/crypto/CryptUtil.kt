/*
 * Recovers a message that was XOR-masked with the bytes of an ECDSA signature, then checks that
 * signature over the SHA-256 hash of the recovered bytes. All four inputs arrive Base64-encoded,
 * and r and s serve both as the signature and as the mask. decode returns the text or throws.
 * decodeAsync runs decode in a coroutine and reports either the text with the elapsed milliseconds
 * or a failure to a Callback on the main thread.
 */
package app.crypto

import app.crypto2.codec.Base64Codec
import app.crypto2.ecdsa.EcdsaSignature
import app.crypto2.ecdsa.EcdsaVerifier
import app.crypto2.ecdsa.PublicKeyPoint
import app.crypto2.Sha256Hasher
import java.math.BigInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class CryptUtil {
    companion object {
        fun decode(keyPub : String, sigR : String, sigS : String, message : String) : String {
            val pubBytes = Base64Codec.decode(keyPub.toByteArray(Charsets.UTF_8))
            val publicKey = PublicKeyPoint(pubBytes)
            val rBytes = Base64Codec.decode(sigR.toByteArray(Charsets.UTF_8))
            val sBytes = Base64Codec.decode(sigS.toByteArray(Charsets.UTF_8))
            // BigInteger(1, …) reads the bytes as an unsigned big-endian magnitude, so a leading
            // byte of 0x80 or more doesn't make r or s negative.
            val signature = EcdsaSignature(BigInteger(1, rBytes), BigInteger(1, sBytes))
            val msgBytes = Base64Codec.decode(message.toByteArray(Charsets.UTF_8))
            // Unmasking happens before hashing, so the signature must cover the plain message, not
            // the masked bytes.
            xorWithKey(msgBytes, rBytes, sBytes)
            val hash = Sha256Hasher.INSTANCE.hash(msgBytes)
            val isSignatureValid = EcdsaVerifier.verify(hash, signature, publicKey)
            // A failed check throws IllegalArgumentException, which decodeAsync turns into
            // onError.
            require(isSignatureValid) {
                "Key non valid"
            }

            return msgBytes.toString(Charsets.UTF_8)
        }

        fun decodeAsync(keyPub : String, sigR : String, sigS : String, message : String, callback: Callback) {
            GlobalScope.launch {
                try {
                    val startTime = System.currentTimeMillis()
                    val result = decode(keyPub, sigR, sigS, message)
                    val timeElapsed = System.currentTimeMillis()-startTime
                    // Report the result on the main thread
                    launch(Dispatchers.Main) {
                        callback.onSuccess(result, timeElapsed)
                    }
                } catch (e : Exception) {
                    launch(Dispatchers.Main) {
                        callback.onError()
                    }
                }
            }
        }

        /**
         * XORs the data in place with a key stream made of key1 followed by key2, repeated.
         */
        private fun xorWithKey(dataToModify : ByteArray, key1 : ByteArray, key2 : ByteArray) {
            val length = dataToModify.size
            val lengthKey0 = key1.size
            val lengthKey1 = key2.size
            val combinedKeyStream = ByteArray(length)
            var i = 0
            // The stream repeats all of key1 followed by all of key2. For example, 5 data bytes
            // with 2-byte keys give key1[0], key1[1], key2[0], key2[1], key1[0]. With both keys
            // empty the loop is skipped, and the all-zero stream leaves the data unchanged.
            while(i < length && lengthKey0 + lengthKey1 > 0) {
                var pointer = 0
                while (i < length && pointer < lengthKey0) {
                    combinedKeyStream[i] = key1[pointer]
                    i++
                    pointer++
                }
                pointer = 0
                while (i < length && pointer < lengthKey1) {
                    combinedKeyStream[i] = key2[pointer]
                    i++
                    pointer++
                }
            }
            i = 0
            while (i < length) {
                dataToModify[i] = (dataToModify[i].toInt() xor combinedKeyStream[i].toInt()).toByte()
                i++
            }
        }
    }

    interface Callback {
        fun onSuccess(result : String, timeElapsed : Long)
        fun onError()
    }
}
