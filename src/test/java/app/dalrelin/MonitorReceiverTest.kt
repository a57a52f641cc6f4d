/*
 * Sends explicit broadcasts to MonitorReceiver. It then reads back the JSON that the receiver
 * keeps under MonitorReceiver.KEY in the "nearkey" preferences, which holds the result and the
 * time it was stored.
 */
package app.dalrelin

import android.content.Context
import android.content.Intent
import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MonitorReceiverTest {
    private fun broadcast(result: String) {
        app.sendBroadcast(Intent().setClassName("app.dalrelin", "app.dalrelin.MonitorReceiver").putExtra("result", result))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun stored() = JSONObject(
        app.getSharedPreferences("nearkey", Context.MODE_PRIVATE).getString(MonitorReceiver.KEY, null)!!)

    @Test fun broadcastIsStoredWithItsTimeNewestReplacingLast() {
        broadcast("""{"n": 1}""")
        broadcast("""{"n": 2}""")
        assertEquals(2, stored().getJSONObject("result").getInt("n"))
        assertTrue(stored().getLong("at") > 0)
    }

    /**
     * The second result holds a string of about 16,000 characters and the third is an array, not
     * an object, so neither replaces the stored n = 1.
     */
    @Test fun oversizedOrNonObjectResultIsIgnored() {
        broadcast("""{"n": 1}""")
        broadcast("""{"n": "${"x".repeat(16_000)}"}""")
        broadcast("[2]")
        assertEquals(1, stored().getJSONObject("result").getInt("n"))
    }
}
