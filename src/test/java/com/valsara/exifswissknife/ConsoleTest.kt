/*
 * Tests the console screen in two ways: by driving the app with taps and typed text, and by
 * calling the console view model directly to check how a command line is split into arguments.
 * Both ways read the file back with exiftool to see what was written.
 */
package com.valsara.exifswissknife

import com.valsara.exifswissknife.activity.fragment.console.ConsoleViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 9: the console. */
class ConsoleTest : AppTest() {
    /**
     * The timeout is in milliseconds, so a command that never ends after back fails the test
     * instead of hanging it.
     */
    @Test(timeout = 60_000)
    fun readsAndWrites() {
        val a = photo("A/a.jpg", "-Artist=Bob")
        start()
        AppHost.grantFolder(a.parentFile)
        steps("tap:a.jpg", "tap:Console", "type:consoleInput=-Artist", "image:1", "tap:Run")
        assertTrue(screen(), Regex("Artist +: Bob").containsMatchIn(screen()))
        steps("type:consoleInput=-Artist=Ann", "image:1", "tap:Run")
        assertTrue(screen(), "1 image files updated" in screen())
        assertEquals("Ann", read(a, "-Artist"))
        // Back while a command runs: the command ends, then the gallery shows again.
        AppHost.perform("tap:Run")
        AppHost.perform("back")
        settle()
        assertTrue(screen(), "a.jpg" in screen() && "Run" !in screen())
    }

    @Test
    fun tokenizerRules() {
        val a = photo("A/a.jpg")
        AppHost.launch(folder.root)
        AppHost.grantFolder(a.parentFile)
        val console = ConsoleViewModel(AppHost.activity.application)
        // Runs the command on the file path in single quotes, expects execute to answer null,
        // drains the output, then returns the Artist that exiftool reads back.
        fun artist(command: String): String {
            assertNull(console.execute("$command '${a.path}'"))
            console.collectOutput()
            return read(a, "-Artist")
        }
        assertEquals("Ann Lee", artist("\"-Artist=Ann Lee\""))
        assertEquals("Ann \"Al\" Lee", artist("\"-Artist=Ann \\\"Al\\\" Lee\""))
        // Quotes that start after the equals sign, inside an unquoted word, are kept in the stored
        // value.
        assertEquals("\"Ann Lee\"", artist("-Artist=\"Ann Lee\""))
        assertEquals("Bo Li", artist("-Artist=Bo\\ Li"))
        // A space on either side of the equals sign still gives the value, as this line and the
        // next expect.
        assertEquals("Cy", artist("-Artist= Cy"))
        assertEquals("Di", artist("-Artist =Di"))
        assertEquals("", artist("-Artist="))
        // A blank command answers an empty string rather than null, and leaves no output behind.
        assertEquals("", console.execute("  "))
        assertEquals("", console.collectOutput())
    }
}
