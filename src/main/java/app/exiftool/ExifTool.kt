/*
 * Locates an exiftool executable in the background, checks that it reports a version, and then
 * lets callers run commands through one long-lived exiftool process. Creating the singleton starts
 * the search on an IO coroutine, which tries the PATH folders, then the app's files directory,
 * then a shell lookup, each step recording its find in a shared path field. The result is
 * published as a status code in LiveData plus an error message. run refuses to work until
 * validation has succeeded, and run and release are synchronized, so each command is sent and its
 * reply read one at a time.
 */
package app.exiftool

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import app.singleton.SingletonHolder
import com.valsara.exifswissknife.R
import java.io.BufferedReader
import java.io.File
import java.io.Writer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Class keeping track of the exiftool status within the app.
 */
class ExifTool private constructor(context: Context) {

    private val status = MutableLiveData(0)
    private var process: Process? = null
    private var input: Writer? = null
    private var output: BufferedReader? = null

    /** -1 when exiftool failed validation, 0 while it is being checked, 1 when it is ready. */
    val resultCodeLiveData: LiveData<Int> get() = status

    /** Why exiftool can't be used, once the status is -1. */
    var message: String? = null
        private set

    fun path() = exifPath ?: "exiftool"

    fun version() = exifVersion

    /**
     * Runs one exiftool command (one argument per item) in the long-lived exiftool process and
     * returns the lines it printed, errors and warnings included.
     */
    @Synchronized
    fun run(args: Array<String>): List<String> {
        check(validated) { message ?: "exiftool is not validated" }
        if (process == null) {
            // With -stay_open True and -@ -, exiftool keeps reading argument lines from standard
            // input, so one process serves every later call; stderr is merged so warnings arrive
            // in the same stream.
            val started = ProcessBuilder(path(), "-stay_open", "True", "-@", "-").redirectErrorStream(true).start()
            process = started
            input = started.outputStream.bufferedWriter()
            output = started.inputStream.bufferedReader()
        }
        val writer = input!!
        // Each line is one argument, so embedded newlines become spaces to keep an argument from
        // splitting in two.
        for (arg in args) writer.write(arg.replace('\n', ' ') + "\n")
        writer.write("-execute\n")
        writer.flush()
        val lines = ArrayList<String>()
        while (true) {
            // exiftool prints {ready} once a command's output is complete. End of stream means the
            // process has ended, so it is released and the lines read so far are returned.
            val line = output!!.readLine()
            if (line == null) {
                release()
                break
            }
            if (line == "{ready}") break
            lines += line
        }
        return lines
    }

    /** Ends the exiftool process; the next [run] starts another. */
    @Synchronized
    fun release() {
        val running = process ?: return
        try {
            // Asks exiftool to leave its stay-open loop before the process is destroyed; a failed
            // write, as on an already closed pipe, is ignored.
            input?.apply { write("-stay_open\nFalse\n"); flush() }
        } catch (ignored: Exception) {
        }
        running.destroy()
        process = null
        input = null
        output = null
    }

    companion object : SingletonHolder<ExifTool, Context>(::ExifTool) {

        @Volatile
        private var exifPath: String? = null
        @Volatile
        private var exifVersion = "0.0"
        @Volatile
        private var validated = false

        override fun onCreated(context: Context) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val arch = Build.SUPPORTED_ABIS.firstOrNull() ?: System.getProperty("os.arch") ?: ""
            val exifTool = instance!!
            GlobalScope.launch(Dispatchers.IO) {
                onSingletonCreated(exifTool, prefs.getBoolean("preferNative", true), arch, context,
                    prefs.getBoolean("goIntoAppSubfolders", false), prefs)
            }
        }

        /** Looks for exiftool in the folders of PATH. */
        private fun findExifInPath(context: Context): String? {
            // Takes the first PATH entry that holds an executable regular file named exiftool, or
            // null. It returns null in every case, so the caller's chain moves on to the next
            // lookup.
            exifPath = System.getenv("PATH")?.split(File.pathSeparator)
                ?.map { File(it, "exiftool") }?.firstOrNull { it.isFile && it.canExecute() }?.absolutePath
            return null
        }

        /**
         * Looks for an exiftool installed in the app's files (in its subfolders too when asked),
         * which replaces the one of PATH unless the native one is preferred.
         */
        private fun findExifInDirectory(context: Context, preferNative: Boolean, goIntoAppSubfolders: Boolean): String? {
            if (exifPath != null && preferNative) return null
            // Depth 1 covers filesDir and its direct children only; with subfolders allowed, the
            // whole tree is walked.
            val files = context.filesDir.walkTopDown().maxDepth(if (goIntoAppSubfolders) Int.MAX_VALUE else 1)
            files.firstOrNull { it.isFile && it.name == "exiftool" }?.let {
                FileUtils.INSTANCE.makeExecutable(it)
                exifPath = it.absolutePath
            }
            return null
        }

        /** Last resort: asks the shell where exiftool is; the error message when it is nowhere. */
        private fun findExifViaCommand(context: Context, preferNative: Boolean): String? {
            if (exifPath == null && preferNative) {
                exifPath = runCommand("/bin/sh", "-c", "command -v exiftool")?.takeIf { it.isNotBlank() }
            }
            // A non-null return is the error message; null lets the caller's chain fall through to
            // the empty success value.
            return if (exifPath == null) context.getString(R.string.errExiftoolCommand) else null
        }

        /** The version exiftool prints, or "0.0" when the command fails. */
        private fun readVersion(): String {
            val path = exifPath ?: return "0.0"
            exifVersion = runCommand(path, "-ver")?.takeIf { it.isNotBlank() } ?: "0.0"
            return exifVersion
        }

        private fun runCommand(vararg command: String): String? = try {
            val process = ProcessBuilder(*command).redirectErrorStream(true).start()
            val text = process.inputStream.bufferedReader().readText().trim()
            // Output is read to the end before waitFor. A nonzero exit or any launch failure gives
            // null.
            if (process.waitFor() == 0) text else null
        } catch (e: Exception) {
            null
        }

        private fun markValidated(value: Boolean) {
            validated = value
        }

        private fun statusLiveData(exifTool: ExifTool) = exifTool.status

        private fun setError(exifTool: ExifTool, message: String) {
            exifTool.message = message
        }

        private suspend fun onSingletonCreated(exifTool : ExifTool, preferNative : Boolean, arch : String, context : Context, goIntoAppSubfolders : Boolean, sharedPreferences: SharedPreferences) {
            val errorMessage = when {
                // Without a preference for native binaries, only x86 devices are searched. For
                // example, arch arm64-v8a with preferNative false goes straight to the
                // unsupported-architecture message.
                preferNative || arch.contains("x86") -> {
                    findExifInPath(context)
                        ?: findExifInDirectory(context, preferNative, goIntoAppSubfolders)
                        ?: findExifViaCommand(context, preferNative)
                        // Defaulting to empty string for success
                        ?: ""
                }
                else -> {
                    context.getString(R.string.architecture_not_supported)
                }
            }

            withContext(Dispatchers.Main) {
                if (errorMessage == "") {
                    try {
                        val version = readVersion()
                        // A path that can't report a version is treated like having no exiftool at
                        // all.
                        if (version == "0.0") {
                            statusLiveData(exifTool).postValue(-1)
                            setError(exifTool, context.getString(R.string.errExiftoolCommand))
                        } else {
                            markValidated(true)
                            statusLiveData(exifTool).postValue(1)
                            sharedPreferences.edit().putString("prefExifVersion", version).apply()
                        }
                    } catch (ex : Exception) {
                        statusLiveData(exifTool).postValue(-1)
                        val msg = if (ex.localizedMessage != null) {
                            ex.localizedMessage
                        } else {
                            ex.message
                        } ?: "Unexpected error during validation of the exiftool installation."

                        setError(exifTool, msg)
                    }
                } else {
                    statusLiveData(exifTool).postValue(-1)
                    setError(exifTool, errorMessage)
                }
            }
        }
    }
}
