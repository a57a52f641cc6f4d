/*
 * Holding the object's lock keeps concurrent writers from interleaving lines or racing the
 * rotation.
 */
package app.dalrelin

import android.content.Context

import java.io.File
import java.time.OffsetDateTime

/**
 * Appends timestamped single-line entries to filesdir/press.log, rotating it to
 * press.log.1 once it grows past about 1 MB.
 */
object PhoneLog {
    fun write(context: Context, line: String) {
        synchronized(this) {
            try {
                val f = File(context.filesDir, "press.log")
                // The size is checked before appending, so the file can pass the limit by one
                // entry before rotation.
                if (f.length() > 1_000_000) f.renameTo(File(context.filesDir, "press.log.1"))
                val stamp = OffsetDateTime.now()
                // Cutting to 200 characters and turning CR and LF into spaces keeps each entry on
                // one line.
                val clean = line.take(200).replace(Regex("[\\r\\n]"), " ")
                f.appendText("$stamp $clean\n")
            } catch (e: Throwable) {
                // Logging failures are ignored.
            }
        }
    }
}
