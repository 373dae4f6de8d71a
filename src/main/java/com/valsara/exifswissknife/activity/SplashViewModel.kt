package com.valsara.exifswissknife.activity

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel

/** The start-up steps of the splash screen that are done, and what the device's storage needs. */
class SplashViewModel(app: Application) : AndroidViewModel(app) {
    private var exiftoolChecked = false
    private var storageChecked = false
    private var storageDenied = false

    private fun isPermissionGranted() = ContextCompat.checkSelfPermission(getApplication(),
        Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

    fun isExiftoolReady() = exiftoolChecked

    fun setExiftoolChecked(checked: Boolean) {
        exiftoolChecked = checked
    }

    fun isStorageGranted() = storageChecked

    fun setStorageChecked(checked: Boolean) {
        storageChecked = checked
    }

    /** Set when the user was sent to the app's settings after refusing the storage permission. */
    fun setStorageDenied(denied: Boolean) {
        storageDenied = denied
    }

    /** The user went to the settings for the storage permission and came back without it. */
    fun isManageStorageRequired() = storageDenied && !isPermissionGranted()

    /** Up to Android 10 exiftool reads shared storage only with the storage permission. */
    fun isStoragePermissionRequired() = Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && !isPermissionGranted()

    fun isScopedStorageGranted() = Build.VERSION.SDK_INT > Build.VERSION_CODES.Q || isPermissionGranted()

    fun canSkipStoragePrompt() = isPermissionGranted()
}
