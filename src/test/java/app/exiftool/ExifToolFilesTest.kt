/*
 * Exercises exiftool's file helpers on the test's temporary folder. Archives built in memory by
 * zip are fed to FileUtils.unzip: a null result means success, and a string result says what
 * stopped it. The tests then read back the files that were written. The parser tests feed sample
 * exiftool output lines and expect the message after the Error: or Warning: prefix, or null.
 */
package app.exiftool

import com.valsara.exifswissknife.AppTest
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** FileUtils (unzip, delete, chmod) and ExifOutputParser, which install and read exiftool. */
class ExifToolFilesTest : AppTest() {
    /** A zip of [entries], name to content; a name ending in "/" is a folder. */
    private fun zip(vararg entries: Pair<String, String>) = ByteArrayInputStream(ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            for ((name, text) in entries) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
                zip.closeEntry()
            }
        }
    }.toByteArray())

    private val files = FileUtils.INSTANCE

    @Test
    fun unzipWritesEntriesAndReplacesFilesOnlyWithDeleteFirst() {
        val dest = File(folder.root, "exiftool")
        // This is a lambda because each unzip consumes its stream, so every call needs a new
        // archive.
        val archive = { zip("exiftool" to "#!perl v2", "lib/" to "", "lib/Image/" to "", "lib/Image/ExifTool.pm" to "package v2") }
        // A null result means every entry was written.
        assertNull(files.unzip(archive(), dest, false))
        assertEquals("#!perl v2", File(dest, "exiftool").readText())
        assertEquals("package v2", File(dest, "lib/Image/ExifTool.pm").readText())

        File(dest, "exiftool").writeText("v1")
        // Without deleteFirst, an existing file is kept, so the hand-written v1 survives; with
        // deleteFirst, the archive's copy replaces it.
        assertNull(files.unzip(archive(), dest, false))
        assertEquals("v1", File(dest, "exiftool").readText())
        assertNull(files.unzip(archive(), dest, true))
        assertEquals("#!perl v2", File(dest, "exiftool").readText())
    }

    @Test
    fun unzipReportsWhatStopsIt() {
        val dest = File(folder.root, "dest")
        // An entry that would land outside the destination is refused by name, and nothing is
        // written beside the destination.
        assertEquals("Invalid zip entry ../evil", files.unzip(zip("../evil" to "x"), dest, false))
        assertFalse(File(folder.root, "evil").exists())
        // A sibling folder whose name starts like the destination is outside it too.
        assertEquals("Invalid zip entry ../destination/x", files.unzip(zip("../destination/x" to "x"), dest, false))

        val deep = File(folder.root, "missing/dest")
        // With its parent folder absent, the destination cannot be created, and unzip says so.
        assertEquals("Cannot create directory $deep", files.unzip(zip("a" to "a"), deep, false))
        // An entry inside a folder that has no entry of its own fails as a general error for the
        // destination.
        assertEquals("Error unzipping into $dest", files.unzip(zip("no-folder-entry/a" to "a"), dest, false))
    }

    @Test
    fun deleteRecursivelyAndMakeExecutable() {
        val dir = File(folder.root, "tool/lib/Image").apply { mkdirs() }
        File(dir, "ExifTool.pm").writeText("x")
        assertTrue(files.deleteRecursively(File(folder.root, "tool")))
        assertFalse(File(folder.root, "tool").exists())
        // Deleting a folder that is already gone still counts as success.
        assertTrue(files.deleteRecursively(File(folder.root, "tool")))

        val script = folder.newFile("exiftool")
        assertTrue(files.makeExecutable(script))
        assertTrue(script.canExecute())
        // A file that does not exist cannot be made executable.
        assertFalse(files.makeExecutable(File(folder.root, "absent")))
    }

    @Test
    fun parserTakesTheMessagesOfErrorAndWarningLines() {
        val parser = ExifOutputParser.INSTANCE
        assertEquals("File not found - a.jpg", parser.parseError("Error: File not found - a.jpg"))
        // parseError keeps only lines that start with "Error: ", so warnings and status lines give
        // null.
        assertNull(parser.parseError("Warning: Bad IFD0 directory"))
        assertNull(parser.parseError("  1 image files updated"))

        assertEquals("Bad IFD0 directory", parser.parseWarning("Warning: Bad IFD0 directory"))
        // A leading [minor] tag is dropped from warnings, whether its first letter is lower or
        // upper case.
        assertEquals("Suspicious MakerNotes offset", parser.parseWarning("Warning: [minor] Suspicious MakerNotes offset"))
        assertEquals("Suspicious MakerNotes offset", parser.parseWarning("Warning: [Minor] Suspicious MakerNotes offset"))
        assertNull(parser.parseWarning("Error: File not found - a.jpg"))
    }
}
