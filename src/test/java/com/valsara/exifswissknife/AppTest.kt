package com.valsara.exifswissknife

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import app.exiftool.ExifToolKt.getExifTool
import com.valsara.exifswissknife.activity.main.MainDrawerActivity
import com.valsara.exifswissknife.activity.main.MainViewModel
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A test of the app running on the media of a folder of its own, which it makes. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h800dp")
abstract class AppTest {
    @get:Rule
    val folder = TemporaryFolder()

    @After
    fun resetApp() = AppHost.reset()

    fun photo(path: String, vararg tags: String): File = AppHost.photo(File(folder.root, path), *tags)

    /** Starts the app on the folder's media, and answers the question about ads. */
    fun start() {
        AppHost.launch(folder.root)
        AppHost.step("tap:Yes")
    }

    fun steps(vararg steps: String) = steps.forEach(AppHost::step)

    fun screen() = AppHost.screenText()

    /** The long runs of the main screen that have not ended. */
    fun longRuns() = ViewModelProvider(AppHost.activity as FragmentActivity).get(MainViewModel::class.java).getRunCount().value

    /** Waits until the app is done with what it was doing. */
    fun settle() = AppHost.settle(AppHost.activity as FragmentActivity)

    /** Does [step], then leaves the screen on top while exiftool is still busy, and waits. */
    fun leaveWhileExiftoolWorks(step: String) {
        val main = AppHost.activity as MainDrawerActivity
        synchronized(getExifTool(AppHost.app)) {
            AppHost.perform(step)
            main.supportFragmentManager.executePendingTransactions()
            val screen = main.supportFragmentManager.findFragmentById(R.id.fragment)!!
            shadowOf(Looper.getMainLooper()).idle()
            main.popOrFinish()
            AppHost.waitFor { screen.context == null }
        }
        settle()
    }

    /** The values exiftool reads from a file, one per line. */
    fun read(file: File, vararg tags: String) = AppHost.exiftool("-s3", *tags, file.path).trim()
}
