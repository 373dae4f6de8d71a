/*
 * Turns a typed command line into an argument array and runs it through the ExifTool instance.
 * execute tokenizes the line and stores the arguments. For writing commands, it replaces trailing
 * existing file paths with temp copies, records them in tempFiles, and reports the first original
 * folder that lacks write access. collectOutput must follow a successful execute: it runs the
 * tool, joins the output lines, copies each temp file back to its original, then clears the state.
 * CommandCharIterator lets the tokenizer push one char back.
 */
package com.valsara.exifswissknife.activity.fragment.console

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.exiftool.ExifToolKt.getExifTool
import app.model.AppModelKt.appModel
import app.storage.StorageManagerKt.getStorageManager
import com.valsara.exifswissknife.activity.utils.FileUtils
import java.io.File
import java.util.TreeMap

class ConsoleViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Null until execute tokenizes non-empty input; collectOutput sets it back to null.
     */
    private var args : Array<String>? = null
    /**
     * Maps the index in args of each path that was swapped for a temp copy to that original path.
     * Being a TreeMap, it is iterated in ascending index order.
     */
    private val tempFiles = TreeMap<Int,String>()

    /**
     * Splits on chars at or below space, then joins leading option tokens with their values.
     * Example: "-Artist= Bob a.jpg" gives ["-Artist=", "Bob", "a.jpg"]. At i=0, 0<1 and "Bob" has
     * no dash, so the tokens become ["-Artist=Bob", "a.jpg"]. That token contains '=', so i moves
     * to 1, and "a.jpg" ends the loop.
     */
    private fun tokenize(sequence: CommandCharIterator) : Array<String>? {
        val tokens = mutableListOf<String>()
        while(sequence.hasNext()) {
            val c = sequence.nextChar()
            if (c<=' ') {
                continue
            } else {
                sequence.pushBack(c)
                tokens.add(readToken(sequence))
            }
        }
        var i = 0
        // The i<size-2 checks keep the last token from ever being absorbed. So "-Artist= Bob" with
        // nothing after it stays as two tokens.
        while (i<tokens.size && tokens[i].startsWith("-")) {
            val t = tokens[i]
            if (t.endsWith("=")) {
                if (i<tokens.size-2) {
                    if (!tokens[i+1].startsWith("-")) {
                        tokens[i] = "$t${tokens[i + 1]}"
                        tokens.removeAt(i + 1)
                    } else {
                        i++
                    }
                } else {
                    break
                }
            } else if (t.contains('=')){
                i++
            } else if (i<tokens.size-2) {
                if (tokens[i + 1].startsWith("=")) {
                    tokens[i] = "$t${tokens[i + 1]}"
                    tokens.removeAt(i + 1)
                } else {
                    i++
                }
            } else {
                break
            }
        }
        if (tokens.isEmpty()) return null
        // Strips one pair of enclosing quotes, which readToken kept. For example, 'it\'s' comes
        // out as it's.
        tokens.forEachIndexed { i, it ->
            if (it.length >= 2 &&
                ((it.startsWith("'") && it.endsWith("'")) ||
                (it.startsWith("\"") && it.endsWith("\"")))) {
                    tokens[i] = it.substring(1, it.length - 1)
            }
        }
        return tokens.toTypedArray()
    }

    /**
     * Reads up to the next whitespace char. A quoted segment is copied whole, including spaces and
     * quotes. Outside quotes, a backslash keeps the next char and is itself dropped, and a
     * trailing backslash is dropped.
     */
    private fun readToken(sequence: CommandCharIterator): String {
        val output = StringBuilder()
        while (sequence.hasNext()) {
            val c = sequence.nextChar()
            when (c) {
                in Char.MIN_VALUE..' ' -> {
                    break
                }
                '\'', '"' -> {
                    output.append(readQuoted(c, sequence))
                }
                '\\' -> {
                    if (sequence.hasNext()) output.append(sequence.nextChar())
                }
                else -> {
                    output.append(c)
                }
            }
        }
        return output.toString()
    }

    /**
     * Returns the text from the opening quote through the matching closing quote. An unterminated
     * quote reads to the end of input. A backslash at the very end is kept as is.
     */
    private fun readQuoted(startSymbol: Char, sequence: CharIterator): String {
        val output = StringBuilder().apply {
            append(startSymbol)
        }
        while (sequence.hasNext()) {
            val c = sequence.nextChar()
            // An escaped char, the quote char among them, is kept and does not end the text.
            if (c == '\\' && sequence.hasNext()) {
                output.append(sequence.nextChar())
                continue
            }
            output.append(c)
            if (c == startSymbol) break
        }
        return output.toString()
    }

    /**
     * Returns "" when there are no pending args. In the error message, it[entry.key] is the temp
     * copy's path, because execute replaced that argument.
     */
    fun collectOutput(): String {
        return args?.let {
            val exifTool = getExifTool(getApplication<Application>())
            val output = exifTool.run(args!!.clone())
            val s = StringBuilder().apply {
                output.forEach {
                    append(it)
                    append('\n')
                }
            }
            tempFiles.forEach { entry ->
                if (!FileUtils.copyTempToOutput(getApplication(), File(it[entry.key]), entry.value)) {
                    s.append('\n')
                    s.append("Error writing back temporary file ")
                    s.append(it[entry.key])
                }
            }
            // Cleared so that a later call without a new execute returns "".
            args = null
            tempFiles.clear()
            s.toString()
        } ?: ""
    }

    /**
     * Returns "" when there are no tokens, null when ready to run, or else a folder path that
     * needs write access.
     */
    fun execute(command: String): String? {
        this.args = null
        tempFiles.clear()
        val args = tokenize(CommandCharIterator(command)) ?: return ""
        this.args = args
        // Commands with no '=' and no -TagsFromFile (case-insensitive) run directly on the
        // original paths, with no temp copies.
        if (args.none {
                it.equals("-TagsFromFile", true) || it.contains('=')
            }) return null
        val app = getApplication<Application>()
        // Scans from the end and stops at the first argument that is not an existing file. For
        // "-Artist=Bob a.jpg b.jpg", indices 2 and 1 are copied. A failed copy leaves that
        // argument unchanged, and the scan goes on.
        for (i in args.indices.reversed()) {
            val path = args[i]
            if (!File(path).exists()) break
            val temp: File? = try {
                appModel(app).createTempCopy(path)
            } catch (e: Exception) {
                null
            }
            temp?.let {
                tempFiles[i] = path
                args[i] = it.absolutePath
            }
        }
        val storage = getStorageManager(app)
        // Returns the first original folder without write access so the caller can request it;
        // args stay set.
        for (file in tempFiles.values) {
            val parent = File(file).parent!!
            if (!storage.hasWriteAccess(parent)) {
                return parent
            }
        }
        return null
    }

    /**
     * Holds at most one pushed-back char, which nextChar returns before reading the source again.
     * A second pushBack before that read throws.
     */
    private class CommandCharIterator(sequence: CharSequence): CharIterator() {
        private val source = sequence.iterator()
        private var pushedBack : Char? = null

        override fun nextChar(): Char {
            if (pushedBack == null) {
                return source.nextChar()
            } else {
                val c = pushedBack!!
                pushedBack = null
                return c
            }
        }

        fun pushBack(c: Char) {
            if (pushedBack!=null) throw IllegalArgumentException("Char already present")
            pushedBack = c
        }

        override fun hasNext(): Boolean {
            return pushedBack!=null || source.hasNext()
        }

    }

}
