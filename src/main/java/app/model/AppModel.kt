package app.model

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.exiftool.ExifOutputParser
import app.exiftool.ExifToolKt.getExifTool
import app.livedata.TransientLiveData
import app.media.model.MediaBean
import app.media.model.MediaFolder
import app.singleton.SingletonHolder
import com.valsara.exifswissknife.activity.utils.FileUtils
import com.valsara.exifswissknife.application.PreferencesAccessKt.getAppPreferences
import java.io.File
import java.util.TreeMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The media of the device as a folder tree, and the reads and writes of their tags through
 * exiftool.
 */
class AppModel private constructor(val context: Context) {

    companion object : SingletonHolder<AppModel, Context>(::AppModel) {
        // One line of "exiftool -s -G0:1": "[EXIF:IFD0]   Artist   : Bob" or "[Composite] ...".
        private val TAG_LINE = Regex("""^\[([^\]]+)]\s+(\S+)\s*: (.*)$""")
    }

    private val selectedFolderData = MutableLiveData<MediaFolder?>()
    private val errors = TransientLiveData<Exception>()
    private var scanJob: Job? = null

    /** Set while a scan is being replaced by a new one, so the old one stops between rows. */
    @Volatile
    var isScanCancelled = false
        private set

    /** The root of the scanned folder tree; null while a scan runs. */
    fun getSelectedFolder(): LiveData<MediaFolder?> = selectedFolderData

    /** Errors for the main screen, each delivered once. */
    fun getErrors(): LiveData<Exception> = errors

    /** Scans the media store again into the folder tree, then posts its root. */
    fun load() {
        isScanCancelled = true
        selectedFolderData.value = null
        val previous = scanJob
        scanJob = GlobalScope.launch(Dispatchers.IO) {
            previous?.join()
            isScanCancelled = false
            try {
                val medias = MediaScanner(this@AppModel, context.contentResolver).collect()
                MediaFolder.clearFolders()
                for (media in medias) MediaFolder.addMedia(media)
                if (!isScanCancelled) selectedFolderData.postValue(MediaFolder.rootFolder)
            } catch (e: Exception) {
                postError(e)
            }
        }
    }

    private fun postError(e: Exception) {
        GlobalScope.launch(Dispatchers.Main) { errors.value = e }
    }

    fun getFolder(path: String): MediaFolder =
        MediaFolder.getFolder(path) ?: throw IllegalArgumentException("No folder $path")

    /**
     * Reads the given tags of a file (all of them when the list is empty), keyed by their groups
     * and name as exiftool prints them ("EXIF:IFD0:Artist", "Composite:GPSLatitude"). Values are
     * numbers where exiftool has them when [asDecimal] is set. Null when exiftool could not read
     * the file; the error goes to the main screen.
     */
    fun readTags(path: String, tags: List<String>, asDecimal: Boolean = false): Map<String, String>? {
        val args = arrayListOf("-s", "-a", "-G0:1")
        if (asDecimal) args += "-n"
        tags.mapTo(args) { "-$it" }
        args += path
        val values = TreeMap<String, String>()
        for (line in getExifTool(context).run(args.toTypedArray())) {
            ExifOutputParser.INSTANCE.parseError(line)?.let {
                postError(Exception("$path: $it"))
                return null
            }
            TAG_LINE.matchEntire(line)?.let { values[it.groupValues[1] + ":" + it.groupValues[2]] = it.groupValues[3] }
        }
        return values
    }

    /**
     * Writes the tags of a media (an empty value deletes the tag), keeping exiftool's backup of
     * the file unless the overwrite setting is on. Errors and warnings are appended to [messages];
     * true when exiftool reported no error.
     */
    fun writeTags(media: MediaBean, tags: Map<String, String>, messages: StringBuilder): Boolean {
        val args = ArrayList<String>()
        if (getAppPreferences(context).isOverwriteEnabled) args += "-overwrite_original"
        tags.mapTo(args) { "-${it.key}=${it.value}" }
        args += media.path
        var written = true
        for (line in getExifTool(context).run(args.toTypedArray())) {
            val error = ExifOutputParser.INSTANCE.parseError(line)
            if (error != null) written = false
            (error ?: ExifOutputParser.INSTANCE.parseWarning(line))?.let {
                messages.append(media.fileName).append(": ").append(it).append('\n')
            }
        }
        return written
    }

    /** Copies a file into the app's temp folder, where [FileUtils.deleteTempFiles] removes it. */
    fun createTempCopy(path: String): File {
        val source = File(path)
        val folder = FileUtils.getTempFolder(context).apply { mkdirs() }
        return File.createTempFile("copy", "." + source.extension, folder).also { source.copyTo(it, true) }
    }
}
