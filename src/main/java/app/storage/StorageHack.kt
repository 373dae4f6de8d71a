package app.storage

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import app.singleton.SingletonHolder
import java.io.File
import java.util.TreeMap

/**
 * The device's storage volumes: their ids ("primary" for the phone's, the uuid for a card) and
 * folders. Before Android 11 a volume's folder is read through a hidden method.
 */
class StorageHack private constructor(context: Context) {
    private val paths = TreeMap<String, String>()

    init {
        val manager = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        for (volume in manager.storageVolumes) {
            val folder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) volume.directory
            else volume.javaClass.getMethod("getPathFile").invoke(volume) as File?
            val uuid = if (volume.isPrimary) "primary" else volume.uuid
            if (folder != null && uuid != null) paths[uuid] = folder.absolutePath
        }
        if ("primary" !in paths) paths["primary"] = Environment.getExternalStorageDirectory().absolutePath
    }

    companion object : SingletonHolder<StorageHack, Context>(::StorageHack) {
        @JvmStatic
        fun uuids(): Set<String> = instance!!.paths.keys

        @JvmStatic
        fun pathFor(uuid: String): String? = instance!!.paths[uuid]

        @JvmStatic
        fun volumeCount() = instance!!.paths.size
    }
}
