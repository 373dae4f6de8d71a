/*
 * Opens a file on disk in an installed app that can view it, showing a toast instead of throwing
 * when that is not possible. A view intent is built with a content URI from the app's FileProvider
 * on Android 7 and later, or a plain file URI on older versions. Its MIME type is the one passed
 * in, or else one looked up from the file extension.
 */
package com.valsara.exifswissknife.activity.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale

/**
 * The extension is taken from the last dot, so "a.tar.gz" gives "gz", and a name with no dot
 * gives an empty string.
 */
object FileOpener {
    private fun fileExtension(file: File): String = file.name.extractExtension()

    private fun String.extractExtension(): String {
        val dotPos = lastIndexOf('.')
        return if (dotPos >= 0) {
            // Lowercasing lets "PHOTO.JPG" map to "jpg", the form MimeTypeMap lookups expect.
            substring(dotPos + 1).lowercase(Locale.getDefault())
        } else {
            ""
        }
    }

    private fun createViewIntent(file: File, context: Context, mime: String?): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Without this grant the receiving app could not read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The authority is the package name plus ".provider". getUriForFile throws
            // IllegalArgumentException for a file outside the provider's configured paths, and the
            // generic catch below turns that into a toast.
            FileProvider.getUriForFile(context, "${context.packageName}.provider", file)
        } else {
            Uri.fromFile(file)
        }
        // If no MIME type is passed and the extension is unknown or empty, the type becomes null.
        intent.setDataAndType(uri, mime ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension(file)))
        return intent
    }

    fun openFile(path: String, context: Context, mime: String?) {
        val errorText = "Cannot start default application"
        try {
            val intent = createViewIntent(File(path), context, mime)
            // Checking for a handler first avoids the exception startActivity would throw when no
            // app matches.
            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivity(intent)
            } else {
                Toast.makeText(context, "Cannot find a default application", Toast.LENGTH_LONG).show()
            }
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "Cannot open default application", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Toast.makeText(context, errorText, Toast.LENGTH_LONG).show()
        }
    }
}
