package app.crypto2.codec

import android.util.Base64

object Base64Codec {
    /** Decodes Base64 text given as bytes; throws IllegalArgumentException when it isn't Base64. */
    fun decode(input: ByteArray): ByteArray = Base64.decode(input, Base64.DEFAULT)
}
