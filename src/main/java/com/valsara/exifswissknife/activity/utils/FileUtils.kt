package com.valsara.exifswissknife.activity.utils

import android.content.Context
import app.storage.StorageFile
import java.io.File

/** The app's temporary copies of media files, which exiftool writes before they are copied back. */
object FileUtils {
    fun getTempFolder(context: Context) = File(context.cacheDir, "temp")

    /** Removes the temporary copies left by earlier runs. */
    fun deleteTempFiles(context: Context) {
        app.exiftool.FileUtils.INSTANCE.deleteRecursively(getTempFolder(context))
    }

    /** Writes a temporary copy back over the file at [outputPath]; false when that fails. */
    fun copyTempToOutput(context: Context, temp: File, outputPath: String): Boolean = try {
        StorageFile(outputPath).openOutputStream(context)?.use { output ->
            temp.inputStream().use { it.copyTo(output) }
            true
        } ?: false
    } catch (e: Exception) {
        false
    }
}
