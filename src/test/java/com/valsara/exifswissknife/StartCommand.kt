package com.valsara.exifswissknife

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.media.ThumbnailUtils
import com.valsara.exifswissknife.activity.main.MainDrawerActivity
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: runs the app from its launcher activity on the media of the folder
 * -Dmedia.folder, then the user's steps -Dsteps (separated by ";", see [AppHost.step]). Prints
 * the texts of the screen after each step (and what the app asks other apps to do) and writes the
 * last screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp")
class StartCommand {
    @After
    fun reset() = AppHost.reset()

    @Test
    fun run() {
        val folder = File(System.getProperty("media.folder") ?: error("Name the media folder: -Dmedia.folder=FOLDER"))
        // The native graphics start on the main thread, before the app decodes thumbnails in the
        // background.
        val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        bitmap.copyPixelsToBuffer(ByteBuffer.allocate(64))
        Canvas(bitmap).drawBitmap(Bitmap.createBitmap(bitmap, 0, 0, 4, 4, Matrix().apply { setRotate(90f) }, true), 0f, 0f, null)
        ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
            .let { ThumbnailUtils.extractThumbnail(BitmapFactory.decodeByteArray(it, 0, it.size), 2, 2) }
        AppHost.launch(folder.absoluteFile)
        show("start")
        val galleryShown = AppHost.activity is MainDrawerActivity
        for (step in System.getProperty("steps", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            AppHost.step(step)
            show(step)
        }
        AppHost.writeScreen(File("target/screen.png"))
        println("screen: target/screen.png")
        assertTrue("The gallery did not show", galleryShown)
    }

    private fun show(step: String) {
        println("=== screen after $step ===\n" + AppHost.screenText())
        AppHost.started.forEach { println("started: ${it.action} ${it.dataString ?: ""} ${it.extras?.keySet()?.associateWith { key -> it.extras!!.get(key) } ?: ""}") }
        AppHost.started.clear()
        AppHost.toast()?.let { println("toast: $it") }
    }
}
