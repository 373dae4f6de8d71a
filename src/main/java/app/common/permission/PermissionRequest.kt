package app.common.permission

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.panaustikx.smartalert.SmartAlertDialog
import com.panaustikx.smartalert.SmartAlertType

/**
 * Asks for the storage permission: a hint first, then the system request, and an error when it is
 * refused. The activity hears the result through [PermissionResultListener] when it is one.
 */
class PermissionRequest private constructor(private val activity: AppCompatActivity, private val code: Int) {

    interface PermissionResultListener {
        /** [result] is 1 when the permission was granted, 0 when it was refused. */
        fun onPermissionResult(code: Int, result: Int)
    }

    private var done = false
    private var granted = false

    fun isDone() = done

    fun isGranted() = granted

    /** Opens the app's page of the system settings, where the permission can be given. */
    fun openSettings() {
        activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", activity.packageName, null)))
    }

    private fun finish(result: Boolean, error: Array<String>) {
        granted = result
        if (!result) {
            SmartAlertDialog(activity, SmartAlertType.Warning).apply {
                setTitle(error[0])
                setMessage(error[1])
                setPositiveButton(error[2])
                setOnDismiss { done = true }
            }.show()
        } else {
            done = true
        }
        (activity as? PermissionResultListener)?.onPermissionResult(code, if (result) 1 else 0)
    }

    companion object {
        /** [hint] and [error] hold a title, a message and a button text each. */
        fun request(activity: AppCompatActivity, code: Int, hint: Array<String>, error: Array<String>): PermissionRequest {
            val request = PermissionRequest(activity, code)
            val launcher = activity.activityResultRegistry.register("permission$code",
                ActivityResultContracts.RequestMultiplePermissions()) { results ->
                request.finish(results[Manifest.permission.READ_EXTERNAL_STORAGE] == true, error)
            }
            SmartAlertDialog(activity).apply {
                setTitle(hint[0])
                setMessage(hint[1])
                setPositiveButton(hint[2])
                setOnDismiss { launcher.launch(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) }
            }.show()
            return request
        }
    }
}
