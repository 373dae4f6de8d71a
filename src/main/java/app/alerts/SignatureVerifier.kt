/*
 * Checks that a string was signed by the private half of a given RSA public key, using SHA1withRSA
 * over the string's UTF-8 bytes. The public entry point rejects empty inputs, then parses the
 * Base64 X.509 key and checks the Base64 signature against it. A bad signature or a key mismatch
 * yields false, while a key that can't be parsed throws.
 */
package app.alerts

import android.text.TextUtils
import android.util.Base64
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

/**
 * Security-based class dealing with signature and verification.
 */
object SignatureVerifier {
    private fun parsePublicKey(base64PublicKey: String): PublicKey {
        return try {
            val decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT)
            val keyFactory: KeyFactory = KeyFactory.getInstance("RSA")
            // The decoded bytes must be an X.509 SubjectPublicKeyInfo encoding of an RSA key;
            // anything else raises InvalidKeySpecException, which is rethrown below as
            // IllegalArgumentException.
            keyFactory.generatePublic(X509EncodedKeySpec(decodedKey))
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidKeySpecException) {
            throw IllegalArgumentException(e)
        }
    }

    private fun verifySignature(key: PublicKey, signedData: String, signature: String): Boolean {
        val sig: ByteArray = try {
            Base64.decode(signature, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            // A signature that isn't valid Base64 counts as a failed check rather than an error.
            return false
        }

        return try {
            Signature.getInstance("SHA1withRSA").run {
                initVerify(key)
                // Kotlin's toByteArray encodes as UTF-8, so the signer must have signed the UTF-8
                // bytes of the same text.
                update(signedData.toByteArray())
                verify(sig)
            }
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidKeyException) {
            false
        } catch (e: SignatureException) {
            false
        }
    }

    fun verify(base64PublicKey: String, signedData: String, signature: String): Boolean =
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            false
        } else {
            verifySignature(parsePublicKey(base64PublicKey), signedData, signature)
        }
}
