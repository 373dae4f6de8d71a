/*
 * Walks the user through granting folder access with the system tree picker, then checks that the
 * chosen tree covers the configured path. requestAccess shows an explanatory dialog, and
 * dismissing it launches the picker with requestCode. The host must pass the picker's result to
 * onActivityResult. A cancelled or empty result offers Retry or Cancel. A returned Uri goes to
 * verifyGrant, which asks the permission manager for read or write access depending on writable.
 * onValidate gets true and the Uri on success, or false and null on Cancel; Retry reopens the
 * picker without calling it.
 */
package app.storage

import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.content.Intent.ACTION_OPEN_DOCUMENT_TREE
import android.content.Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
import android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
import android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION
import android.net.Uri
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES
import android.provider.DocumentsContract.EXTRA_INITIAL_URI
import androidx.fragment.app.Fragment
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.FragmentActivity
import app.storage.PermissionManagerKt.getPermissionManager
import app.storage.StorageManagerKt.getStorageManager
import com.valsara.exifswissknife.R
import com.panaustikx.smartalert.SmartAlertType
import com.panaustikx.smartalert.SmartAlertDialog
import java.util.Locale

class FolderAccessRequest(context: Context,
                          private val requestCode: Int,
                          private val path: String,
                          private val writable: Boolean,
                          private val dialogTitle: String,
                          private val rationale: String,
                          private val treeHelp: String) {

  private val volumes = getStorageManager(context)
  private val permissionManager = getPermissionManager(context)

  /**
   * The outcome arrives later through onActivityResult, not as a return value.
   */
  fun requestAccess(activity: FragmentActivity) {
    showRationale(activity, null)
  }

  private fun showRationale(activity: FragmentActivity, fragment: Fragment?) {
    val dialog = SmartAlertDialog(activity)
    dialog.setTitle(dialogTitle)
    dialog.setMessage(treeHelp)
    dialog.setPositiveButton(activity.getString(R.string.Grant))
    // The picker starts from the dismiss handler, so it opens after the dialog closes rather than
    // from the button callback.
    dialog.setOnDismiss { startPicker(activity, fragment) }
    dialog.show()
  }

  fun onActivityResult(activity: FragmentActivity, resultCode: Int, intent: Intent?, onValidate: (Boolean, Uri?) -> Unit) {
    handleResult(activity, null, resultCode, intent, onValidate)
  }

  private fun handleResult(activity: FragmentActivity,
                           fragment: Fragment?,
                           resultCode: Int,
                           intent: Intent?,
                           onValidate: (Boolean, Uri?) -> Unit) {
    val data = intent?.data
    // Both RESULT_OK and a non-null data Uri are required; an OK result without data is handled
    // like a cancellation.
    if (resultCode == RESULT_OK && data != null) {
      // ResultCallback turns verifyGrant's 1 or 0 into onValidate(true, uri) or onValidate(false,
      // null).
      verifyGrant(data, activity, fragment, ResultCallback(onValidate, data) )
    } else {
      val dialog = SmartAlertDialog(activity, SmartAlertType.Warning, false, false, true)
      dialog.setTitle(dialogTitle)
      dialog.setMessage("$rationale\n\n${activity.getString(R.string.GrantHint)}")
      dialog.setPositiveButton(activity.getString(R.string.Retry)) {
        startPicker(activity, fragment)
        true
      }
      // On this path only Cancel reaches onValidate, with false and null; Retry just reopens the
      // picker.
      dialog.setNegativeButton(activity.getString(R.string.Cancel), DenyCallback(onValidate))
      dialog.show()
    }
  }

  private fun verifyGrant(uri: Uri, activity: FragmentActivity, fragment: Fragment?, callback: (Int) -> Unit) {
    val validated = if (writable) {
      permissionManager.hasWritePermission(path, uri)
    } else {
      permissionManager.hasReadPermission(path, uri)
    }
    if (validated) {
      callback(1) // Grant successful
      return
    }
    // If path exactly equals the primary root or the first allowed root, the matching hint is
    // inserted; otherwise the path itself is. With no allowed roots, getOrNull gives null, which
    // never equals path.
    val message = activity.getString(R.string.CheckNotGranted).format(Locale.getDefault(), when (path) {
      volumes.primaryRoot -> activity.getString(R.string.PrimaryRootHint)
      volumes.allowedRoots.getOrNull(0) -> activity.getString(R.string.RootHint)
      else -> path
    })
    val dialog = SmartAlertDialog(activity, SmartAlertType.Warning, false, false, true)
    dialog.setTitle(activity.getString(R.string.DialogTitle))
    dialog.setMessage("$message\n\n${activity.getString(R.string.GrantHint)}")
    dialog.setPositiveButton(activity.getString(R.string.Retry)) {
      // ResultCallback ignores -1, so onValidate waits for the outcome of the next picker attempt.
      callback(-1)
      startPicker(activity, fragment)
      true
    }
    dialog.setNegativeButton(activity.getString(R.string.Cancel), CancelCallback(callback))
    dialog.show()
  }

  private fun startPicker(activity: FragmentActivity, fragment: Fragment?) {
    val intent = Intent(ACTION_OPEN_DOCUMENT_TREE)
    // The persistable flag is requested in both modes so the grant can be kept; write is added
    // only when writable is set.
    intent.flags = if (writable) {
      FLAG_GRANT_WRITE_URI_PERMISSION or
          FLAG_GRANT_READ_URI_PERMISSION or
          FLAG_GRANT_PERSISTABLE_URI_PERMISSION }
    else {
      FLAG_GRANT_READ_URI_PERMISSION or
          FLAG_GRANT_PERSISTABLE_URI_PERMISSION
    }
    // EXTRA_INITIAL_URI exists from API 26, so the starting folder is set only on those versions.
    if (SDK_INT >= VERSION_CODES.O) {
      var root = volumes.findRootFor(path)
      // Above Android 10 the picker opens at the first folder below the volume root
      if (SDK_INT > VERSION_CODES.Q && root != null) {
        // Example: root /storage/emulated/0 and path /storage/emulated/0/DCIM/Camera find the
        // slash after DCIM, giving /storage/emulated/0/DCIM. If path has no further slash, indexOf
        // returns -1 and the whole path is used.
        val position = path.indexOf("/", startIndex = root.length + 1)
        if (position > (root.length + 1)) {
          root = path.substring(0, position)
        }
        else {
          root = path
        }
      }
      // If findRootFor gives null, the tree Uri is built from path. The extra is added only when
      // fromTreeUri returns a file, and uri here is that file's Uri.
      DocumentFile.fromTreeUri(activity, DocumentUris.getTreeUri(root ?: path))?.apply {
        intent.putExtra(EXTRA_INITIAL_URI, uri)
      }
    }
    // The host recognises the result it must forward to onActivityResult by requestCode.
    if (fragment == null) {
      activity.startActivityForResult(intent, requestCode)
    }
    else {
      fragment.startActivityForResult(intent, requestCode)
    }
  }

}
