/*
 * The start command's host part, not run by `mvn test`:
 *   mvn -q test -Dtest=Launch [-Dlink='nearkey://pair?a=ADDRESS&c=CODE[&s=1]']
 * switches the stand-in radio on, launches MainActivity under Robolectric with the link as a VIEW
 * intent (MAIN without one) and prints what the screen shows.
 */
package app.dalrelin

import android.content.Intent
import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test fun launch() {
        shadowOf(adapter).setEnabled(true)
        val link = System.getProperty("link")
        val intent = if (link.isNullOrEmpty()) Intent(Intent.ACTION_MAIN)
                     else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        println(screen(launch(intent).get()))
        quitBle()
    }
}
