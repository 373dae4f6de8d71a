package app.media.model

import android.graphics.Bitmap
import android.net.Uri
import java.io.File
import java.lang.ref.SoftReference

class MediaBean(
    val type: Int,
    val path: String,
    val contentUri: Uri,
) : Comparable<MediaBean> {

    /**
     * Identity is the path alone: type, contentUri and selection state play no part in
     * equality, hashing or ordering.
     */
    override fun equals(other: Any?) = this === other || other is MediaBean && path == other.path

    override fun hashCode() = path.hashCode()

    override fun compareTo(other: MediaBean) = path.compareTo(other.path)

    val fileName: String = File(path).name
    var isSelected = false

    // Soft reference so cached thumbnails can be reclaimed under memory pressure
    private var thumbnail = SoftReference<Bitmap?>(null)
    fun getThumbnail() = thumbnail.get()
    fun setThumbnail(bmp: Bitmap) {
        thumbnail = SoftReference(bmp)
    }

}
