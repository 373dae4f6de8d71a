package com.valsara.exifswissknife.activity.main

import android.app.Application
import android.view.View
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import app.ui.widget.ImageSettings
import com.valsara.exifswissknife.R

/**
 * State of the main screen shared by its fragments: the long runs in progress, the progress
 * messages, and the tips that are shown once.
 */
class MainViewModel(app: Application) : AndroidViewModel(app) {
    private val runCount = MutableLiveData(0)
    private val messages = MutableLiveData<String>()

    /** Set once the activity is finishing, so the start screen doesn't load again. */
    var busy = false

    fun getRunCount(): LiveData<Int> = runCount

    fun getMessages(): LiveData<String> = messages

    fun beginLongRun() {
        runCount.value = runCount.value!! + 1
    }

    fun endLongRun() {
        runCount.value = runCount.value!! - 1
    }

    fun postMessage(message: String) {
        messages.postValue(message)
    }

    fun showSelectAllTip(view: View) = showTip(view, "tipSelectAll", R.string.tipSelectAll)

    fun onMapMoved(view: View) = showTip(view, "tipMoveMarker", R.string.tipMoveMarker)

    fun createCarouselTip() = createTip("tipCarousel", R.string.tipCarousel)

    fun createAddPathTip() = createTip("tipAddPath", R.string.tipAddPath)

    private fun showTip(view: View, key: String, @StringRes text: Int) {
        createTip(key, text)?.let {
            it.prepare(view)
            it.show(view, ImageSettings.Gravity.TOP)
        }
    }

    /** The tip the first time it is asked for, then null. */
    private fun createTip(key: String, @StringRes text: Int): ImageSettings? {
        val prefs = PreferenceManager.getDefaultSharedPreferences(getApplication())
        if (prefs.getBoolean(key, false)) return null
        prefs.edit().putBoolean(key, true).apply()
        return ImageSettings(getApplication<Application>().getString(text))
    }
}
