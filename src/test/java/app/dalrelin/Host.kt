/*
 * Test helpers. Robolectric is the host: its Bluetooth shadows stand in for the phone's radio and
 * for the PC, and BleLink's "ble" thread is run from here.
 */
package app.dalrelin

import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanSettings
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import java.util.UUID
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

const val PC = "AA:BB:CC:DD:EE:01"
const val OTHER = "AA:BB:CC:DD:EE:02"
const val PAIR_CODE = "abcdEFGH1234_-xy"

val app: Application get() = RuntimeEnvironment.getApplication()
val adapter: BluetoothAdapter get() = app.getSystemService(BluetoothManager::class.java).adapter

private fun bleLoopers() = ShadowLooper.getAllLoopers().filter { it.thread.name == "ble" && it.thread.isAlive }

/** Moves the clock on by [ms] and runs what is due on the main thread and the ble thread. */
fun idle(ms: Long = 0) {
    shadowOf(Looper.getMainLooper()).idle()
    shadowOf(bleLoopers().single()).idleFor(Duration.ofMillis(ms))
    shadowOf(Looper.getMainLooper()).idle()
}

/** Ends the test's ble thread, so that it cannot act in a later test. */
fun quitBle() = bleLoopers().forEach { it.quit(); it.thread.join(1000) }

/** The radio turns to [state] and the system says so. */
fun bluetooth(state: Int) {
    shadowOf(adapter).setEnabled(state == BluetoothAdapter.STATE_ON)
    app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
    idle()
}

val scanning: Boolean get() = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isNotEmpty()

/** A device at [address] advertises SERVICE to the running scan. */
fun advertise(address: String) {
    shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList().forEach {
        it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(adapter.getRemoteDevice(address), null, 0, 0))
    }
    idle()
}

fun logLines(): List<String> = File(app.filesDir, "press.log").readLines()

/** Launches MainActivity with [intent], as the host does, and lets it run. */
fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java))
        .setup().also { idle() }

fun screen(activity: Activity): String =
    (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView).text.toString()

/** The PC: SERVICE with REQUEST to write, RESPONSE to read and be notified on, and its CCCD. */
class Pc(address: String = PC, bonded: Boolean = true) {
    val device: BluetoothDevice = adapter.getRemoteDevice(address).also {
        shadowOf(it).setBondState(if (bonded) BluetoothDevice.BOND_BONDED else BluetoothDevice.BOND_NONE)
    }
    val request = BluetoothGattCharacteristic(BleLink.REQUEST,
        BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
    /** The PC's mailbox: its value is what the next read returns, empty when drained. */
    val response = BluetoothGattCharacteristic(BleLink.RESPONSE,
        BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_READ).apply {
        addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
            BluetoothGattDescriptor.PERMISSION_WRITE))
        value = ByteArray(0)
    }
    val service = BluetoothGattService(BleLink.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(request)
        addCharacteristic(response)
    }
    /** The newest connection the phone opened to this PC. */
    val gatt: BluetoothGatt get() = shadowOf(device).bluetoothGatts.last()

    /** Accepts the newest connection and lets the link run through discovery and the bond gate. */
    fun accept() {
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).notifyConnection(device.address)
        idle()
    }
}
