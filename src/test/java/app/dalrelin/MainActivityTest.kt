/*
 * Drives MainActivity through Host's launch and screen helpers. The tests cover the permission
 * request, the shown state when the radio is off and on, and pairing links given at launch and
 * through onNewIntent. They also cover a malformed link, and the connection priority following
 * pause and resume.
 */
package app.dalrelin

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.content.Intent
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before fun radioOn() {
        // MainActivity.link is a companion field shared by the process. Without clearing it,
        // onCreate would reuse the previous test's BleLink, whose ble thread has been quit.
        MainActivity.link = null
        shadowOf(adapter).setEnabled(true)
    }

    @After fun end() = quitBle()

    private fun view(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link))

    @Test fun startAsksForPermissionsAndShowsOffThenNoPc() {
        shadowOf(adapter).setEnabled(false)
        val screen = launch().get()
        // trim() is needed because show() writes the state, a newline and an empty second line
        // when no PC address is stored.
        assertEquals("off", screen(screen).trim())
        assertTrue(shadowOf(screen).lastRequestedPermission.requestedPermissions.toSet()
            .containsAll(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)))

        bluetooth(BluetoothAdapter.STATE_ON)
        assertEquals("noPc", screen(screen).trim())
    }

    @Test fun pairingLinkAtLaunchOrWhileRunningPairsThePc() {
        // resolveActivity checks that the manifest routes nearkey pair links to MainActivity.
        assertEquals(MainActivity::class.java.name,
            app.packageManager.resolveActivity(view("nearkey://pair?a=$PC&c=$PAIR_CODE"), 0)?.activityInfo?.name)
        val screen = launch(view("nearkey://pair?a=$PC&c=$PAIR_CODE"))
        assertEquals("connecting\n$PC", screen(screen.get()))

        // A second link while running replaces the PC, and s=1 makes it search instead of connect.
        screen.newIntent(view("nearkey://pair?a=$OTHER&c=$PAIR_CODE&s=1"))
        idle()
        assertEquals("searching\n$OTHER", screen(screen.get()))
    }

    @Test fun malformedLinkChangesNothing() {
        val screen = launch(view("nearkey://pair?a=$PC&c=short"))
        assertEquals("noPc", screen(screen.get()).trim())
        assertNull(MainActivity.link!!.pcAddress)
    }

    @Test fun pausingAndResumingTheScreenSetTheConnectionPriority() {
        val pc = Pc()
        val screen = launch(view("nearkey://pair?a=$PC&c=$PAIR_CODE"))
        pc.accept()
        screen.pause()
        idle()
        // Pausing calls foreground(false), which the test expects to lower the priority to low
        // power; resuming raises it back to high.
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER, shadowOf(pc.gatt).connectionPriority)
        screen.resume()
        idle()
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_HIGH, shadowOf(pc.gatt).connectionPriority)
    }
}
