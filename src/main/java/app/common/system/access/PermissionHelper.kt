package app.common.system.access

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

/**
 * Checks and asks for the storage permissions. [onReady] gets the helper and whether reading and
 * writing are granted.
 */
class PermissionHelper(private val activity: ComponentActivity, onReady: (PermissionHelper, Boolean, Boolean) -> Unit) {
    private var onResult: (() -> Unit)? = null
    private val launcher = activity.activityResultRegistry.register("storagePermission",
        ActivityResultContracts.RequestMultiplePermissions()) { onResult?.invoke() }

    init {
        onReady(this, !checkAccess(false), !checkAccess(true))
    }

    private fun permission(write: Boolean) =
        if (write) Manifest.permission.WRITE_EXTERNAL_STORAGE else Manifest.permission.READ_EXTERNAL_STORAGE

    /** True when the read (or write) permission still has to be asked for. */
    fun checkAccess(write: Boolean) =
        ContextCompat.checkSelfPermission(activity, permission(write)) != PackageManager.PERMISSION_GRANTED

    /** Asks for both permissions; [onDone] runs when the user has answered. */
    fun requestAccess(onDone: () -> Unit) {
        onResult = onDone
        launcher.launch(arrayOf(permission(false), permission(true)))
    }
}
