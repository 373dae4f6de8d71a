package com.valsara.exifswissknife

import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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

    /** The values exiftool reads from a file, one per line. */
    fun read(file: File, vararg tags: String) = AppHost.exiftool("-s3", *tags, file.path).trim()
}
