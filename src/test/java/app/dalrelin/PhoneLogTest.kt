/*
 * Checks that PhoneLog.write keeps each entry to one line of at most 200 characters and rolls
 * press.log over past one megabyte.
 */
package app.dalrelin

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhoneLogTest {
    @Test fun entryIsOneLineCutTo200Characters() {
        PhoneLog.write(app, "a\r\nb" + "c".repeat(300))
        val line = logLines().single()
        // Each of \r and \n becomes a space, giving "a  b", and the cut leaves 4 + 196 = 200
        // characters.
        assertEquals("a  b" + "c".repeat(196), line.substringAfter(' '))
    }

    @Test fun fileMovesToPressLog1PastOneMegabyte() {
        File(app.filesDir, "press.log").writeText("x".repeat(1_000_001))
        PhoneLog.write(app, "next")
        assertTrue(File(app.filesDir, "press.log.1").length() > 1_000_000)
        // The oversized file moved to press.log.1 before the write, so press.log holds only the
        // new entry.
        assertEquals("next", logLines().single().substringAfter(' '))
    }
}
