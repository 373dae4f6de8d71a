/*
 * Dialog button handler that reports false with a null Uri to the wrapped callback.
 */
package app.storage

import android.net.Uri
import com.panaustikx.smartalert.SmartAlertDialog

class DenyCallback(private val callback: (Boolean, Uri?) -> Unit) : (SmartAlertDialog) -> Boolean {
  override fun invoke(dialog: SmartAlertDialog): Boolean {
    callback(false, null) // Grant failed
    return true
  }
}
