/*
 * Tests the metadata screen: its tag list by group, editing and saving, leaving during a save,
 * erasing one group, the rules of the value validator and the editor's warning. open makes a photo
 * with the given exiftool tag arguments, grants its folder and goes to its metadata screen. Each
 * screen test starts there and checks the file with exiftool afterwards.
 */
package com.valsara.exifswissknife

import android.content.Context
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.valsara.exifswissknife.activity.exifedit.ExifDialogEditor
import com.valsara.exifswissknife.activity.exifedit.TagValueValidator
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** Jobs 4, 5 and 6: the metadata screen shows, edits and saves tags, and erases a group. */
class ExifTest : AppTest() {
    private fun open(vararg tags: String): File {
        val a = photo("A/a.jpg", *tags)
        start()
        AppHost.grantFolder(a.parentFile)
        steps("tap:a.jpg", "tap:Metadata")
        return a
    }

    @Test
    fun showsTheTagsByGroup() {
        open("-Artist=Bob")
        val lines = screen().lines()
        // Each group shows as a heading line, then its Erase button, then tag name and value
        // lines.
        assertEquals(listOf("EXIF:IFD0", "Erase", "Artist", "Bob"), lines.subList(lines.indexOf("EXIF:IFD0"), lines.indexOf("EXIF:IFD0") + 4))
    }

    @Test
    fun editsAndSaves() {
        val a = open("-Artist=Bob", "-DateTimeOriginal=2020:05:06 07:08:09")
        // pick changes only the year, so month, day and time stay as they were.
        steps("tap:Artist", "type:tagText=Ann", "tap:OK", "tap:Date/Time Original", "pick:year=2021", "tap:OK", "menu:Save")
        assertEquals("Saved", AppHost.toast())
        assertEquals("Ann\n2021:05:06 07:08:09", read(a, "-Artist", "-DateTimeOriginal"))
        assertTrue(screen(), "Ann" in screen())
    }

    @Test
    fun leavingDuringASave() {
        val a = open("-Artist=Bob")
        steps("tap:Artist", "type:tagText=Ann", "tap:OK")
        // The save starts while exiftool is held, so the screen is gone before it ends; the write
        // must still happen and no long run may stay open.
        leaveWhileExiftoolWorks("menu:Save")
        assertEquals("Ann", read(a, "-Artist"))
        assertEquals(0, longRuns())
    }

    @Test
    fun erasesAGroup() {
        val a = open("-Artist=Bob", "-XMP:Title=Sea")
        steps("scroll")
        // Counts the Erase buttons above the XMP:XMP-dc heading and adds one, so the tap hits that
        // group's button; scroll first brings it into view.
        val erase = screen().lines().takeWhile { it != "XMP:XMP-dc" }.count { it == "Erase" } + 1
        steps("tap:Erase#$erase", "tap:Continue")
        // read trims its output, so with Title erased only Bob is left; the added newline gives
        // the expected form.
        assertEquals("\nBob", read(a, "-XMP:Title", "-Artist").let { "\n" + it })
    }

    @Test
    fun validatorRules() {
        val context: Context = AppHost.app
        fun valid(tag: String, vararg values: String) = values.map { TagValueValidator.INSTANCE.isValidTagValue(context, tag, it) }
        // Dates are year:month:day; the year 1899, month 13 and day 32 all fail.
        assertEquals(listOf(true, false, false, false), valid("EXIF:GPSDateStamp", "2020:05:06", "1899:05:06", "2020:13:06", "2020:05:32"))
        // Hour 24, minute 60 and a zone suffix all fail.
        assertEquals(listOf(true, false, false, false), valid("EXIF:GPSTimeStamp", "23:59:59", "24:00:00", "12:60:00", "12:00:00Z"))
        assertEquals(listOf(true, true, false, false), valid("EXIF:DateTimeOriginal", "2020:05:06 07:08:09", "2020:05:06 07:08:09+02:00", "2020:05:06 07:08:60", "2020:05:06T07:08:09"))
        // For this tag, 255 passes while 256 and negatives fail.
        assertEquals(listOf(true, false, false), valid("EXIF:ApplicationNotes", "255", "256", "-1"))
        assertEquals(listOf(true, false), valid("EXIF:ChromaticAberrationCorrParams", "-65535", "65536"))
        // A number may carry a unit, while negatives and letters fail.
        assertEquals(listOf(true, true, false, false), valid("EXIF:ActiveArea", "123456789", "12 mm", "-1", "a"))
        assertEquals(listOf(true, true, false), valid("EXIF:AnalogBalance", "1.5", "1/250", "-1.5"))
        // 1e39 is beyond the range of a float.
        assertEquals(listOf(true, false), valid("EXIF:ProfileToneCurve", "-3.5", "1e39"))
        // Latitude above 90 degrees fails, as does longitude above 180 on the next line.
        assertEquals(listOf(true, false), valid("EXIF:GPSLatitude", "12 deg 34' 56.78\"", "91 deg 0' 0.00\""))
        assertEquals(listOf(true, false), valid("EXIF:GPSLongitude", "179 deg 0' 0.00\"", "181 deg 0' 0.00\""))
        // Only known names pass for this tag.
        assertEquals(listOf(true, false), valid("EXIF:ColorSpace", "sRGB", "Foo"))
        // A tag the validator does not know accepts only the empty value.
        assertEquals(listOf(true, false), valid("EXIF:Nothing", "", "1"))
    }

    @Test
    fun editorWarnsOfAnInvalidValue() {
        // A bare activity is enough to host the dialog, without the main screen.
        AppHost.activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // "none" shows that the callback has not run yet.
        var result: String? = "none"
        ExifDialogEditor.showEditor(AppHost.activity, "EXIF:ApplicationNotes", "1") { result = it }
        steps("type:tagText=300", "tap:OK")
        assertTrue(screen(), "Invalid value" in screen())
        // No returns to the editor, and a valid value then reaches the callback.
        steps("tap:No", "type:tagText=200", "tap:OK")
        assertEquals("200", result)
        ExifDialogEditor.showEditor(AppHost.activity, "EXIF:ApplicationNotes", "1") { result = it }
        // Clear tag passes the empty string, and the dialog has closed afterwards.
        steps("tap:Clear tag")
        assertEquals("", result)
        assertFalse(AppHost.activity.findViewById<EditText>(R.id.tagText) != null)
    }
}
