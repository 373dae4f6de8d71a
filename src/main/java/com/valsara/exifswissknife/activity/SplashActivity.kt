/*
 * Runs app startup behind a splash screen. Each onResume calls advanceStartup, which first waits
 * for exiftool's result code through LiveData and then walks an ordered set of storage checks
 * whose state lives in SplashViewModel. Most steps record their outcome in the view model and call
 * advanceStartup again, so the when block picks the next step. The path ends by opening
 * MainDrawerActivity, or in a dialog that finishes the activity.
 */
package com.valsara.exifswissknife.activity

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import app.exiftool.ExifToolKt.getExifTool
import app.livedata.NullCheckingObserver
import app.common.permission.PermissionRequest
import app.storage.StorageManagerKt.getStorageManager
import app.common.system.access.PermissionHelper
import com.valsara.exifswissknife.R
import com.valsara.exifswissknife.activity.main.MainDrawerActivity
import com.valsara.exifswissknife.activity.utils.FileUtils
import com.panaustikx.smartalert.SmartAlertDialog
import com.panaustikx.smartalert.SmartAlertType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SplashActivity : AppCompatActivity(), PermissionRequest.PermissionResultListener {

    /**
     * Pending delayed navigation, kept so navigateToMain can cancel it.
     */
    private var delayJob: Job? = null
    private val viewModel: SplashViewModel by viewModels()
    /**
     * These look up the view on every access, so they work only after setContentView.
     */
    private val permStorageHint: View get() = findViewById(R.id.permStorageHint)
    private val permStorageButton: View get() = findViewById(R.id.permStorageButton)
    private val exiftoolVersion: TextView get() = findViewById(R.id.exiftoolVersion)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        requestWindowFeature(Window.FEATURE_ACTION_BAR)
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_splash)
    }

    override fun onResume() {
        super.onResume()
        advanceStartup()
    }

    private fun requireScopedStorage() {
        // From API 30 on this returns with no further action; on Q and below it throws.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) return
        throw IllegalArgumentException("BUG: Should not went here!")
    }

    private fun checkManageStorageAccess() {
        // If neither flag is required and checkAccess(false) is true, requestAccess runs and
        // startup continues only if access then checks false. If checkAccess(false) is false,
        // startup continues at once. If either flag is required, startup continues directly.
        if (!viewModel.isManageStorageRequired() && !viewModel.isStoragePermissionRequired()) {
            PermissionHelper(this) { helper, _, _ ->
                if (helper.checkAccess(false)) {
                    helper.requestAccess {
                        if (!helper.checkAccess(false)) {
                            delayStarting()
                        }
                    }
                } else {
                    delayStarting()
                }
            }
            return
        }
        delayStarting()
    }

    private fun checkStoragePermission() {
        // The prompt is skipped when the view model allows it on API 30 or later, or when at most
        // one storage root exists (0 or 1).
        if (viewModel.canSkipStoragePrompt() && Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            viewModel.setStorageChecked(true)
            advanceStartup()
        } else if (getStorageManager(this).rootCount <= 1) {
            viewModel.setStorageChecked(true)
            advanceStartup()
        } else {
            val hint = arrayOf(
                getString(R.string.storePermTitle),
                getString(R.string.storePermHint),
                getString(R.string.giveRight)
            )
            val error = arrayOf(
                getString(R.string.storePermTitle),
                getString(R.string.storePermSorry),
                getString(R.string.close)
            )
            // Request code 314 is the same one that onPermissionResult matches.
            val request = PermissionRequest.request(this, 314, hint, error)
            // Runs on the main dispatcher. delay suspends rather than blocks, so the UI keeps
            // responding while this polls every 10 ms. There is no timeout; the loop ends once the
            // request reports done, or with the activity.
            GlobalScope.launch(Dispatchers.Main.immediate) {
                // Poll until the permission request has been answered
                while (true) {
                    if (request.isDone()) break
                    if (isDestroyed) return@launch
                    delay(10)
                }
                // When access is granted, the hint is hidden and the sequence resumes. When it is
                // refused, the hint's button marks storage as denied and opens settings. The next
                // onResume then re-runs advanceStartup.
                if (request.isGranted()) {
                    viewModel.setStorageChecked(true)
                    permStorageHint.visibility = View.GONE
                    advanceStartup()
                } else {
                    permStorageHint.visibility = View.VISIBLE
                    permStorageButton.setOnClickListener {
                        viewModel.setStorageDenied(true)
                        request.openSettings()
                    }
                }
            }
        }
    }

    private fun delayStarting() {
        // Under the same condition as checkManageStorageAccess, the splash stays up for 2000 ms.
        // Otherwise navigation is immediate.
        if (!viewModel.isManageStorageRequired() && !viewModel.isStoragePermissionRequired()) {
            delayJob = GlobalScope.launch(Dispatchers.Main.immediate) {
                delay(2000)
                navigateToMain()
            }
            // With no dispatcher given, this runs on Dispatchers.Default, so temp files are
            // deleted off the main thread during the delay.
            GlobalScope.launch { FileUtils.deleteTempFiles(applicationContext) }
        } else {
            navigateToMain()
        }
    }

    private fun navigateToMain() {
        // Cancelling first stops a pending delayed launch from opening MainDrawerActivity a second
        // time. When called from that job itself, the following lines still run because none of
        // them suspend.
        delayJob?.cancel()
        delayJob = null
        val intent = Intent(this, MainDrawerActivity::class.java)
        startActivity(intent)
        finish()
    }

    private fun showExifError() {
        // Detaching here stops later exiftool results from re-entering these handlers.
        getExifTool(this).resultCodeLiveData.removeObserver(exiftoolStateObserver)
        val alert = SmartAlertDialog(this, SmartAlertType.Error)
        alert.setTitle(R.string.exifErrorTitle)
        val message = getString(R.string.exifErrorMsgFormat)
        alert.setMessage(String.format(message, getExifTool(this).path()))
        alert.setPositiveButton(R.string.closeApp)
        alert.setOnDismiss { finish() }
        alert.show()
    }

    private fun verifyExiftoolVersion() {
        getExifTool(this).resultCodeLiveData.removeObserver(exiftoolStateObserver)
        val version = getExifTool(this).version()
        // A version of "0.0" is treated as a failure.
        if (version == "0.0") {
            val alert = SmartAlertDialog(this, SmartAlertType.Error)
            alert.setTitle(R.string.exifErrorTitle)
            alert.setMessage(R.string.exifErrorMsg)
            alert.setPositiveButton(R.string.closeApp)
            alert.setOnDismiss { finish() }
            alert.show()
        } else {
            val formatText = getString(R.string.exifVersionFormat)
            exiftoolVersion.text = String.format(formatText, version)
            advanceStartup()
        }
    }

    private fun showPermissionsRequired() {
        val alert = SmartAlertDialog(this, SmartAlertType.Warning, true, true)
        alert.setTitle(R.string.sorry)
        alert.setMessage(R.string.needPerms)
        alert.setNegativeButton(R.string.closeApp)
        alert.setOnDismiss { finish() }
        alert.show()
    }

    // Runs the next pending startup step, or waits for exiftool first
    private fun advanceStartup() {
        if (viewModel.isExiftoolReady()) {
            // The first matching case wins. For example, storage not granted with manage storage
            // not required leads to checkStoragePermission, while the same state with manage
            // storage required shows the dialog.
            when {
                viewModel.isManageStorageRequired() && !viewModel.isStorageGranted()
                -> showPermissionsRequired()
                !viewModel.isStorageGranted()
                -> checkStoragePermission()
                viewModel.isStoragePermissionRequired() && !viewModel.isScopedStorageGranted()
                -> showPermissionsRequired()
                !viewModel.isScopedStorageGranted()
                -> requireScopedStorage()
                else
                -> checkManageStorageAccess()
            }
        } else {
            // LiveData delivers the latest value once the activity is started. Observing the same
            // observer with the same owner on later resumes adds no second registration.
            getExifTool(this).resultCodeLiveData.observe(this, exiftoolStateObserver)
        }
    }

    override fun onPermissionResult(code: Int, result: Int) {
        // The listener is cleared without calling advanceStartup.
        if (code == 314 && result == 1) {
            viewModel.setStorageChecked(true)
            permStorageHint.visibility = View.INVISIBLE
            permStorageButton.setOnClickListener(null)
        }
    }

    private val exiftoolStateObserver = NullCheckingObserver<Int> { value ->
        viewModel.setExiftoolChecked(true)
        // Cases -1 and 1 remove this observer in their handlers. Case 0 keeps it registered to
        // wait for a later value.
        when (value) {
            -1 -> showExifError()
            0 -> {}
            1 -> verifyExiftoolVersion()
            else -> throw IllegalArgumentException("Unknown exiftool state: $value")
        }
    }
}
