/*
 * Tests that the splash and the main screen each show an error, and close on request, when
 * exiftool cannot be run. The main screen is built directly, so the test waits for exiftool's
 * result code to turn -1 before reading the screen.
 */
package com.valsara.exifswissknife

import app.exiftool.ExifToolKt.getExifTool
import com.valsara.exifswissknife.activity.SplashActivity
import com.valsara.exifswissknife.activity.main.MainDrawerActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** Job 1 without exiftool: pom.xml runs this test with a PATH where exiftool isn't. */
class ExiftoolMissingTest : AppTest() {
    @Test
    fun splashShowsTheErrorAndCloses() {
        // Without exiftool, launch stops at the splash rather than going on to the main screen.
        val splash = AppHost.launch(folder.root)
        assertTrue(splash is SplashActivity)
        assertTrue(screen(), "exiftool error" in screen() && "exiftool could not be run (exiftool)" in screen())
        AppHost.step("tap:Close the app")
        assertTrue(splash.isFinishing)
    }

    @Test
    fun startScreenShowsTheError() {
        val main = Robolectric.buildActivity(MainDrawerActivity::class.java).setup().get()
        AppHost.activity = main
        AppHost.waitFor { getExifTool(main).resultCodeLiveData.value == -1 }
        assertTrue(screen(), "exiftool is not available." in screen() && main.getString(R.string.errExiftoolCommand) in screen())
        AppHost.step("tap:Exit")
        assertTrue(main.isFinishing)
    }
}
