/*
 * Exercises BleLink under Robolectric through direct and scan pairing, reading, writing,
 * reconnects and radio changes, with a Pc object standing in for the computer. Each test builds a
 * fresh BleLink over an enabled adapter and ends its ble thread afterwards. Host's idle() moves
 * the clock and runs both the main and ble loopers. The usual order is start, then pairWith, then
 * idle so the ble thread acts, then advertise when scanning, then accept.
 */
package app.dalrelin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BleLinkTest {
    private lateinit var link: BleLink

    @Before fun radioOn() {
        shadowOf(adapter).setEnabled(true)
        link = BleLink(app)
    }

    /**
     * Ending the ble thread matters because idle() calls single() on the live ble loopers, and a
     * leftover thread from an earlier test would make it throw.
     */
    @After fun end() = quitBle()

    private fun pairAndAccept(pc: Pc, scan: Boolean = false) {
        link.start()
        link.pairWith(pc.device.address, scan)
        idle()
        // In scan mode the link sits in "searching" until a scan result arrives, so no connection
        // exists for accept() until the PC advertises.
        if (scan) advertise(pc.device.address)
        pc.accept()
    }

    @Test fun directLinkComesOnAndDrainsFramesBufferedWhileDown() {
        val pc = Pc()
        // The mailbox feeds reads: the first frame is loaded now, each delivered frame loads the
        // next, and an empty value marks the PC as drained, so the expected frames are [1] and
        // then [2, 3].
        val mailbox = ArrayDeque(listOf(byteArrayOf(1), byteArrayOf(2, 3)))
        pc.response.value = mailbox.removeFirst()
        val frames = mutableListOf<List<Byte>>()
        link.onFrame = { frames += it.toList(); pc.response.value = mailbox.removeFirstOrNull() ?: ByteArray(0) }
        link.start()
        link.pairWith(PC, false)
        idle()
        // The connection has been opened, but the PC has not accepted it yet.
        assertEquals("connecting", link.linkState)

        pc.accept()
        assertEquals("on", link.linkState)
        assertEquals(listOf(listOf<Byte>(1), listOf<Byte>(2, 3)), frames)
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_HIGH, shadowOf(pc.gatt).connectionPriority)
    }

    @Test fun unbondedDirectPeerIsRefusedAndForgotten() {
        pairAndAccept(Pc(bonded = false))
        assertEquals("noPc", link.linkState)
        assertNull(link.pcAddress)
    }

    /**
     * Without the CCCD the link cannot turn notifications on, so the test expects the first
     * connection closed and a second one opened.
     */
    @Test fun missingCccdDisconnectsAndRetries() {
        val pc = Pc()
        pc.response.descriptors.clear()
        pairAndAccept(pc)
        assertTrue(shadowOf(shadowOf(pc.device).bluetoothGatts.first()).isClosed)
        assertEquals("connecting", link.linkState)
        assertEquals(2, shadowOf(pc.device).bluetoothGatts.size)
    }

    @Test fun scanPairingAsksForABondAndRetriesAfterThreeSeconds() {
        val pc = Pc(bonded = false)
        // The shadow's createBond reports success, and accept() then finds the device bonded.
        shadowOf(pc.device).setCreatedBond(true)
        link.start()
        link.pairWith(PC, true)
        idle()
        assertEquals("searching", link.linkState)
        advertise(PC)
        assertEquals("connecting", link.linkState)

        pc.accept()
        assertEquals(BluetoothDevice.BOND_BONDED, pc.device.bondState)
        // The wait of 2999 ms plus 1 ms pins the retry to exactly three seconds after the bond.
        idle(2999)
        assertFalse(scanning)
        idle(1)
        assertEquals("searching", link.linkState)
        advertise(PC)
        pc.accept()
        assertEquals("on", link.linkState)
    }

    /**
     * After pinPc, an advertisement from OTHER is ignored while searching. In total, five 10 s
     * scans plus backoffs of 1, 2, 4, 8 and 10 s make 75 s, after which OTHER is taken.
     */
    @Test fun pinnedPcIgnoresOthersUntilFiveScansTimeOut() {
        val pc = Pc()
        pairAndAccept(pc, scan = true)
        link.pinPc()
        shadowOf(pc.gatt).notifyDisconnection(PC)
        idle()
        assertEquals("searching", link.linkState)
        advertise(OTHER)
        assertEquals("searching", link.linkState)

        // Each scan runs 10 s; the retries after it back off 1, 2, 4, 8, then 10 s.
        for (delay in listOf(1000L, 2000L, 4000L, 8000L, 10000L)) {
            idle(10_000)
            assertFalse(scanning)
            // Checking at delay - 1 and again one millisecond later pins each backoff to the exact
            // millisecond.
            idle(delay - 1)
            assertFalse(scanning)
            idle(1)
            assertTrue(scanning)
        }
        advertise(OTHER)
        assertEquals("connecting", link.linkState)
    }

    @Test fun sendWritesToRequestOnlyWhileOnAndNotificationsStartReads() {
        val pc = Pc()
        // Before the link is on, send refuses and returns false.
        assertFalse(link.send(byteArrayOf(9)))
        pairAndAccept(pc)
        assertTrue(link.send(byteArrayOf(4, 5)))
        // The write happens on the ble thread, so it reaches the gatt only after idle.
        idle()
        assertArrayEquals(byteArrayOf(4, 5), shadowOf(pc.gatt).latestWrittenBytes)

        val frames = mutableListOf<List<Byte>>()
        link.onFrame = { frames += it.toList(); pc.response.value = ByteArray(0) }
        pc.response.value = byteArrayOf(6)
        // The notification carries no bytes. The frame [6] can only come from a read that the
        // notification starts, and onFrame empties the mailbox so that reading stops.
        shadowOf(pc.gatt).gattCallback.onCharacteristicChanged(pc.gatt, pc.response, byteArrayOf())
        idle()
        assertEquals(listOf(listOf<Byte>(6)), frames)
    }

    @Test fun failedWriteReconnects() {
        val pc = Pc()
        pairAndAccept(pc)
        shadowOf(pc.gatt).gattCallback.onCharacteristicWrite(pc.gatt, pc.request, BluetoothGatt.GATT_FAILURE)
        idle()
        assertEquals("connecting", link.linkState)
        assertEquals(2, shadowOf(pc.device).bluetoothGatts.size)
    }

    @Test fun bluetoothOffClosesTheLinkAndOnReconnects() {
        val pc = Pc()
        pairAndAccept(pc)
        bluetooth(BluetoothAdapter.STATE_OFF)
        assertEquals("off", link.linkState)
        assertTrue(shadowOf(pc.gatt).isClosed)

        bluetooth(BluetoothAdapter.STATE_ON)
        assertEquals("connecting", link.linkState)
        assertEquals(2, shadowOf(pc.device).bluetoothGatts.size)
        // substringAfter(' ') drops the text before the first space of each log line, leaving only
        // the messages.
        assertEquals(listOf("link on", "link off status=local"), logLines().map { it.substringAfter(' ') })
    }
}
