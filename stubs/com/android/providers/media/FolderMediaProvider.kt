// Stand-in for the system media store (the "media" authority of MediaProvider): it answers the
// app's MediaStore queries with the image, video and audio files found under one folder.
//
// URIs: content://media/<volume>/<images|video|audio>/media[/<id>]. The "external" volume holds
// every matching file under the folder, recursively; any other volume is empty. A file's id is its
// position (from 1) in the path-sorted list of all served files. Columns: _id and _data (the
// absolute path). Selections are not supported; rows come in id order. Read only.
// A host registers it with Robolectric.setupContentProvider(FolderMediaProvider::class.java, "media").
package com.android.providers.media

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import java.util.Locale

class FolderMediaProvider : ContentProvider() {
    companion object {
        /** The folder served; when null, the system property media.folder names it, if set. */
        @JvmStatic
        var folder: File? = null

        private val COLUMNS = arrayOf("_id", "_data")

        private val MIME_TYPES = mapOf(
            "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "gif" to "image/gif",
            "webp" to "image/webp", "bmp" to "image/bmp", "heic" to "image/heic", "heif" to "image/heif",
            "dng" to "image/x-adobe-dng", "tif" to "image/tiff", "tiff" to "image/tiff",
            "mp4" to "video/mp4", "m4v" to "video/x-m4v", "mov" to "video/quicktime", "3gp" to "video/3gpp",
            "mkv" to "video/x-matroska", "webm" to "video/webm", "avi" to "video/avi",
            "mp3" to "audio/mpeg", "m4a" to "audio/mp4", "aac" to "audio/aac", "wav" to "audio/x-wav",
            "ogg" to "audio/ogg", "oga" to "audio/ogg", "flac" to "audio/flac", "amr" to "audio/amr",
            "opus" to "audio/ogg",
        )

        private val KINDS = mapOf("images" to "image", "video" to "video", "audio" to "audio")

        private fun mimeOf(file: File): String? = MIME_TYPES[file.extension.lowercase(Locale.ROOT)]
    }

    /** What a URI names: a kind of media ("image", "video", "audio") on a volume, maybe one item. */
    private class Target(val kind: String, val volume: String, val id: Long?)

    private fun parse(uri: Uri): Target {
        val segments = uri.pathSegments
        val kind = KINDS[segments.getOrNull(1)]
        val id = if (segments.size == 4) segments[3].toLongOrNull() else null
        if (kind == null || segments.size !in 3..4 || segments[2] != "media" || (segments.size == 4 && id == null)) {
            throw IllegalArgumentException("Unknown URI: $uri")
        }
        return Target(kind, segments[0], id)
    }

    /** The served files that a target names, with their ids. */
    private fun rows(target: Target): List<Pair<Long, File>> {
        if (target.volume != "external") return emptyList()
        val root = folder ?: System.getProperty("media.folder")?.let(::File) ?: return emptyList()
        return root.walkTopDown().filter { it.isFile && mimeOf(it) != null }.sortedBy { it.path }
            .mapIndexed { index, file -> index + 1L to file }
            .filter { (id, file) -> mimeOf(file)!!.startsWith(target.kind + "/") && (target.id == null || target.id == id) }
            .toList()
    }

    override fun onCreate(): Boolean = true

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?,
    ): Cursor {
        if (selection != null) throw UnsupportedOperationException("selections are not supported")
        val columns = projection ?: COLUMNS
        for (column in columns) require(column in COLUMNS) { "Invalid column $column" }
        val cursor = MatrixCursor(columns)
        for ((id, file) in rows(parse(uri))) {
            cursor.addRow(columns.map { if (it == "_id") id else file.absolutePath })
        }
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (mode != "r") throw FileNotFoundException("read only: mode $mode for $uri")
        val target = parse(uri)
        val file = if (target.id == null) null else rows(target).singleOrNull()?.second
        return ParcelFileDescriptor.open(file ?: throw FileNotFoundException("No item for $uri"), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String? {
        val target = parse(uri)
        if (target.id == null) return "vnd.android.cursor.dir/${target.kind}"
        return rows(target).singleOrNull()?.let { mimeOf(it.second) }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("read only")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("read only")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("read only")
}
