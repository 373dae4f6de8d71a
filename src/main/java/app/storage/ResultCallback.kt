/*
 * Translates the integer outcome from verifyGrant into the Boolean and Uri callback.
 */
package app.storage

import android.net.Uri

class ResultCallback(private val callback: (Boolean, Uri?) -> Unit, private val uri: Uri) : (Int) -> Unit {
  override fun invoke(value: Int) {
    // Any other value, such as the -1 sent before a retry, calls nothing.
    when (value) {
      1 -> callback(true, uri)
      0 -> callback(false, null)
    }
  }
}
