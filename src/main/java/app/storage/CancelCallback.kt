/*
 * Dialog button handler that passes 0 to the wrapped callback and returns true.
 */
package app.storage

import com.panaustikx.smartalert.SmartAlertDialog

class CancelCallback(private val callback: (Int) -> Unit) : (SmartAlertDialog) -> Boolean {
  override fun invoke(dialog: SmartAlertDialog): Boolean {
    callback(0) // Grant failed
    return true
  }
}
