package app.exiftool

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Class keeping track of the exiftool status within the app.
 */
class ExifTool private constructor(context: Context) {

    companion object {

        private suspend fun onSingletonCreated(exifTool : ExifTool, preferNative : Boolean, arch : String, context : Context, goIntoAppSubfolders : Boolean, sharedPreferences: SharedPreferences) {
            // The first non-null lookup result is used as the error message. An empty string,
            // meaning every lookup returned null, signals success. Lookups run only for native
            // preference or x86 architectures.
            val errors = when {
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
                val errorMessage = errors
                if (errorMessage == "") {
                    try {
                        val version = readVersion()
                        // A version of "0.0" is treated as a failed command. Status -1 marks
                        // failure and 1 marks success.
                        if (version == "0.0") {
                            statusLiveData(exifTool).postValue(-1)
                            val m = context.getString(R.string.errExiftoolCommand)
                            setError(exifTool, m)
                        } else {
                            markValidated(true)
                            statusLiveData(exifTool).postValue(1)
                            // The version is stored only after validation succeeds.
                            sharedPreferences.edit().putString("prefExifVersion", version).apply()
                        }
                    } catch (ex : Exception) {
                        statusLiveData(exifTool).postValue(-1)
                        // Uses localizedMessage, then message, then fixed text.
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
