/*
 * Maintains a single BLE GATT link from the phone to a paired PC and passes request frames out and
 * response frames in. All mutable state is touched only on the private "ble" HandlerThread: public
 * methods and every Android callback post their work to it. connect() picks the path (scan for the
 * service, or connect directly to a stored address), and open() starts GATT. The callbacks then
 * run service discovery, subscribe to notifications, apply a bond gate, mark the link ready, drain
 * pending responses and request a larger MTU. GATT operations go through one queue so that only
 * one is in flight at a time, and each completion callback calls next() to release the following
 * one.
 */
package app.dalrelin

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelUuid
import android.os.SystemClock
import android.util.Log
import java.util.UUID

/**
 * Persisted choices (stored address, scan mode, pinned found address) live in private
 * SharedPreferences. Connection and backoff state lives in fields and is lost when the instance is
 * recreated.
 */
@SuppressLint("MissingPermission")
class BleLink(private val context: Context) {

    companion object {
        private const val TAG = "Nearkey"
        private const val PREFS = "nearkey"

        val SERVICE: UUID = UUID.fromString("8f3c0001-5b2e-4d6a-9c71-3e0d5a7b2f10")
        val REQUEST: UUID = UUID.fromString("8f3c0002-5b2e-4d6a-9c71-3e0d5a7b2f10")
        val RESPONSE: UUID = UUID.fromString("8f3c0003-5b2e-4d6a-9c71-3e0d5a7b2f10")
        private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        private const val PC_ADDRESS = "pc_address"
        private const val PC_SCAN = "pc_scan"
        private const val PC_FOUND = "pc_found"
        /**
         * One scan runs for 10 s. After 5 scans time out with no match, the pinned scan address is
         * forgotten. A bond prompt is not shown again within 60 s.
         */
        private const val SCAN_MS = 10_000L
        private const val FORGET_AFTER = 5
        private const val BOND_AGAIN_MS = 60_000L
    }

    /**
     * Takes one of "off", "searching", "connecting", "noPc" or "on". It is volatile because
     * callers read it from other threads while only report() writes it.
     */
    @Volatile var linkState = "off"; private set
    /**
     * Both hooks are invoked on the ble thread, so slow work inside them delays every GATT
     * callback.
     */
    @Volatile var onState: (String) -> Unit = {}
    @Volatile var onFrame: (ByteArray) -> Unit = {}

    private val thread = HandlerThread("ble").apply { start() }
    private val handler = Handler(thread.looper)
    private val adapter = context.getSystemService(BluetoothManager::class.java).adapter
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private var gatt: BluetoothGatt? = null
    private var request: BluetoothGattCharacteristic? = null
    private var response: BluetoothGattCharacteristic? = null
    // Serializes GATT ops (writes, descriptor writes, reads) per Android's rules.
    private val ops = ArrayDeque<() -> Boolean>()
    /**
     * True while a queued op has started and its completion callback has not yet called next().
     * enqueue() must not start another op during that time.
     */
    private var busy = false
    /**
     * Set while a drain of the response characteristic is queued or running. Extra notifications
     * that arrive meanwhile add no second read loop.
     */
    private var reading = false
    /**
     * Set only when requestMtu started, so onMtuChanged advances the queue only for the MTU
     * request it belongs to.
     */
    private var mtuPending = false
    /**
     * Remembered so that a new connection, and foreground() while ready, apply the latest
     * foreground choice.
     */
    private var priority = BluetoothGatt.CONNECTION_PRIORITY_HIGH
    private var started = false

    // Backoff and scan state.
    private var retryMs = 0L
    private var scanning = false
    private var missedScans = 0
    private var failedConnects = 0

    /**
     * Logs only the transitions into and out of "on". When the link goes down, the log includes
     * the remote GATT status, or "local" if none was recorded.
     */
    private fun report(s: String) {
        if (s == "on" && linkState != "on") {
            PhoneLog.write(context, "link on")
        }
        if (s != "on" && linkState == "on") {
            PhoneLog.write(context, "link off status=${if (lastStatus < 0) "local" else lastStatus}")
        }
        // Reset on every report so a status is printed at most once and never carries over to a
        // later, local drop.
        lastStatus = -1
        linkState = s
        onState(s)
    }

    /** Queues a write on the BLE thread.
     *  Returns false when the link is not ready. */
    fun send(bytes: ByteArray): Boolean {
        // ready is volatile, so this check may run on the caller's thread without posting.
        if (!ready) return false
        handler.post {
            enqueue {
                val g = gatt ?: return@enqueue false
                val r = request ?: return@enqueue false
                g.writeCharacteristic(r, bytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) ==
                    BluetoothStatusCodes.SUCCESS
            }
        }
        // True means only that the write was queued. If the link drops first, the op finds gatt or
        // request null, returns false, and the bytes are silently skipped.
        return true
    }

    /**
     * Returns whether the task was posted, not whether the priority request succeeded.
     */
    fun foreground(on: Boolean): Boolean = handler.post {
        priority = if (on) BluetoothGatt.CONNECTION_PRIORITY_HIGH
                           else BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER
        if (ready) gatt?.requestConnectionPriority(priority)
    }

    /**
     * The started flag makes repeated calls harmless: the receiver is registered once and
     * connect() runs once.
     */
    fun start(): Boolean = handler.post {
        if (started) return@post
        started = true

        // Bluetooth toggled off/on: reset backoff and kick a connect.
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                when (i.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                    // After Bluetooth returns, the backoff restarts at zero and a connect runs
                    // only if no GATT object is still held.
                    BluetoothAdapter.STATE_ON -> handler.post { retryMs = 0; if (gatt == null) connect() }
                    // Scanning stops and the link is closed at once rather than waiting for a
                    // disconnect callback.
                    BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_OFF -> handler.post {
                        stopScan(); gatt?.let { drop(it) }
                    }
                }
            }
        }, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null, handler,
            Context.RECEIVER_NOT_EXPORTED)

        connect()
    }

    /** Start a connection attempt or stay idle if BT is off. */
    private fun connect() {
        // Nothing is retried here, so the STATE_ON receiver is the only route back from "off".
        if (!adapter.isEnabled) { report("off"); return }
        val address = prefs.getString(PC_ADDRESS, null)
        when {
            prefs.getBoolean(PC_SCAN, false) -> {
                // Unpinned: scan for service, pair via discovered address.
                scan()
            }
            address != null -> {
                // Pinned: direct connect by address.
                report("connecting")
                open(adapter.getRemoteDevice(address))
            }
            else -> {
                // No PC: idle.
                report("noPc")
            }
        }
    }

    private fun open(device: BluetoothDevice) {
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        // If connectGatt returns no object, the next attempt follows the current backoff delay.
        if (gatt == null) { retryLater() }
    }

    private fun scan() {
        // Prevents a second startScan from overlapping one that is already running.
        if (scanning) return
        val scanner = adapter.bluetoothLeScanner ?: run { retryLater(); return }
        report("searching")
        scanning = true
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE)).build()
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanner.startScan(listOf(filter), settings, scanCallback)
        // Timeout: no PC found, back off.
        handler.postDelayed(scanTimeout, SCAN_MS)
    }

    private fun stopScan() {
        handler.removeCallbacks(scanTimeout)
        if (scanning) {
            scanning = false
            adapter.bluetoothLeScanner?.stopScan(scanCallback)
        }
    }

    /**
     * Runs only if scanning is still active, so a result that already stopped the scan cancels its
     * effect. With FORGET_AFTER = 5, the fifth timeout in a row clears PC_FOUND, and from then on
     * any advertiser of SERVICE is accepted.
     */
    private val scanTimeout = Runnable {
        if (scanning) {
            stopScan()
            missedScans++
            // 5 missed scans: forget the address to rescan in case it changed.
            if (missedScans >= FORGET_AFTER) {
                missedScans = 0
                prefs.edit().remove(PC_FOUND).apply()
            }
            retryLater()
        }
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            handler.post {
                if (!scanning) return@post
                val remembered = prefs.getString(PC_FOUND, null)
                // With a pinned PC_FOUND address, other devices advertising the service are
                // ignored and the scan continues until a match or the timeout.
                if (remembered == null || result.device.address == remembered) {
                    missedScans = 0
                    stopScan()
                    if (prefs.getBoolean(PC_SCAN, false)) {
                        // Complete scan-pairing.
                        report("connecting")
                        open(result.device)
                    } else {
                        // Remember the found address and connect to it.
                        prefs.edit().putString(PC_ADDRESS, result.device.address).apply()
                        connect()
                    }
                }
            }
        }

        override fun onScanFailed(errorCode: Int) {
            handler.post {
                scanning = false
                Log.w(TAG, "scan failed $errorCode")
                retryLater()
            }
        }
    }

    /**
     * The delay is read before it grows. From zero the sequence is 0, then 1000 (0 shl 1 is
     * coerced up), 2000, 4000, 8000, then held at 10000. The posted task does nothing if a
     * connection appeared in the meantime.
     */
    private fun retryLater() {
        handler.postDelayed({ if (gatt == null) connect() }, retryMs)
        retryMs = (retryMs shl 1).coerceIn(1000, 10000)
    }

    /**
     * Starts the op at once only when the queue is idle. Otherwise it waits for the current op's
     * callback.
     */
    private fun enqueue(op: () -> Boolean) { ops.addLast(op); if (!busy) next() }

    /**
     * An op that returns false failed to start and gets no callback, so it is discarded and the
     * loop tries the next one. This keeps the queue from stalling.
     */
    private fun next() {
        busy = false
        while (ops.isNotEmpty()) {
            if (ops.removeFirst().invoke()) { busy = true; return }
        }
    }

    private fun readAll() {
        // Coalesce notifications while a read loop is running.
        if (reading) return
        reading = true
        enqueue { readOne() }
    }

    /**
     * Clearing reading on every failure path lets a later notification start a new drain.
     */
    private fun readOne(): Boolean {
        val g = gatt ?: run { reading = false; return false }
        val r = response ?: run { reading = false; return false }
        val started = g.readCharacteristic(r)
        if (!started) reading = false
        return started
    }

    private val gattCallback = object : BluetoothGattCallback() {
        // All callbacks come from the system Binder thread and are posted here to stay
        // single-threaded with the rest of the state.
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            handler.post {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.d(TAG, "connected")
                    // Request the connection priority before discovery.
                    g.requestConnectionPriority(priority)
                    g.discoverServices()
                } else {
                    Log.i(TAG, "disconnected status=$status")
                    // Ignore stale callbacks from the old gatt.
                    if (g !== gatt) { g.close(); return@post }
                    // Stored before drop() so that report("off") logs the remote status.
                    lastStatus = status
                    drop(g)
                    retryLater()
                }
            }
        }

        // Any missing piece, or a failed discovery, ends in a disconnect, which comes back through
        // onConnectionStateChange and schedules a retry.
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            handler.post {
                Log.d(TAG, "discovered $status")
                val svc = g.getService(SERVICE)
                request = svc?.getCharacteristic(REQUEST)
                response = svc?.getCharacteristic(RESPONSE)
                val cccd = response?.getDescriptor(CCCD)
                if (status != BluetoothGatt.GATT_SUCCESS || request == null || response == null || cccd == null) {
                    g.disconnect(); return@post
                }
                // Subscribe to notifications.
                g.setCharacteristicNotification(response!!, true)
                enqueue {
                    g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) ==
                        BluetoothStatusCodes.SUCCESS
                }
            }
        }

        // The connection counts as ready only after the CCCD write succeeds and the OS reports the
        // device as bonded.
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            handler.post {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Entry gate: require OS-level bond.
                    if (g.device.bondState != BluetoothDevice.BOND_BONDED) {
                        if (prefs.getBoolean(PC_SCAN, false)) {
                            // Initiate pairing. Unbonded GATT is refused.
                            val now = SystemClock.elapsedRealtime()
                            // createBond is requested only for BOND_NONE, and at most once per 60
                            // s. For example, if it was asked at 100000 ms, an attempt at 130000
                            // skips the prompt and one at 161000 asks again. While pairing, the
                            // retry delay is raised to at least 3000 ms.
                            if (g.device.bondState == BluetoothDevice.BOND_NONE &&
                                (bondAskedAt == 0L || now - bondAskedAt > BOND_AGAIN_MS) &&
                                g.device.createBond()
                            ) {
                                bondAskedAt = now
                            }
                            // Back off at least 3 s while pairing.
                            retryMs = retryMs.coerceAtLeast(3000)
                        } else {
                            // Pinned path: stale address.
                            Log.w(TAG, "unbonded peer refused")
                            prefs.edit().remove(PC_ADDRESS).apply()
                        }
                        // next() runs here because the early return skips the shared next() at the
                        // end.
                        g.disconnect(); next(); return@post
                    }
                    // Clears the failure count and the backoff so a later drop retries
                    // immediately. The queued drain reads any frames the PC buffered while the
                    // link was down, before the MTU request runs.
                    ready = true
                    failedConnects = 0
                    retryMs = 0
                    report("on")
                    // Catch frames lost while disconnected.
                    readAll()
                    // Negotiate MTU after subscribing.
                    enqueue { g.requestMtu(517).also { mtuPending = it } }
                } else {
                    Log.i(TAG, "subscribe failed status=$status")
                    retryMs = retryMs.coerceAtLeast(1000)
                    g.disconnect()
                }
                // Releases the queue slot that the CCCD write held.
                next()
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            handler.post {
                Log.d(TAG, "mtu $mtu")
                if (mtuPending) { mtuPending = false; next() }
            }
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            handler.post { readAll() }
        }

        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            handler.post {
                // A successful, non-empty read is handed to onFrame. The next read is pushed to
                // the front of the queue, so the mailbox drains fully before any queued writes.
                if (status == BluetoothGatt.GATT_SUCCESS && value.isNotEmpty()) {
                    onFrame(value)
                    // Keep draining until an empty read.
                    ops.addFirst { readOne() }
                } else {
                    // A successful empty read ends the drain. A failed read also ends it and
                    // disconnects.
                    reading = false    // empty read means mailbox is drained
                    // A failed read forces a reconnect.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        Log.w(TAG, "read failed status=$status, reconnecting")
                        g.disconnect()
                    }
                }
                next()
            }
        }

        // A failed write triggers a reconnect. next() runs either way so the queue keeps moving
        // until drop() clears it.
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            handler.post {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.w(TAG, "write failed status=$status, reconnecting")
                    g.disconnect()
                }
                next()
            }
        }

        override fun onServiceChanged(g: BluetoothGatt) {
            // Disconnecting forces rediscovery on the next connection, since the cached
            // characteristics may no longer match.
            handler.post { g.disconnect() }  // cached handles stale
        }
    }

    /**
     * Volatile because send() reads it from caller threads.
     */
    @Volatile private var ready = false
    private var bondAskedAt = 0L   // elapsedRealtime; throttles dialog re-pops
    private var lastStatus = -1   // GATT status that closed the link;
                                  //   -1 = local disconnect

    private fun drop(g: BluetoothGatt) {
        // Resets all queue and read state so a new connection starts with an empty, idle queue.
        ready = false
        reading = false
        mtuPending = false
        ops.clear()
        busy = false
        g.close()
        // Only clears gatt if it is still this connection, so closing an old object cannot erase a
        // newer link.
        if (gatt === g) gatt = null
        report("off")
    }

    // --- Pairing state ---

    val pcAddress: String?
        get() = prefs.getString(PC_ADDRESS, null)

    /** Switch target. Stores the address and whether the PC is found by scanning
     *  (scan=true) or connected directly (scan=false). */
    fun pairWith(address: String, scan: Boolean): Boolean = handler.post {
        stopScan()
        prefs.edit()
            .putString(PC_ADDRESS, address)
            .putBoolean(PC_SCAN, scan)
            .remove(PC_FOUND)
            .apply()
        bondAskedAt = 0
        failedConnects = 0
        retryMs = 0
        gatt?.let { it.disconnect(); drop(it) }
        if (started) connect()
    }

    /** Pin current peer as expected device for scan mode. */
    fun pinPc(): Boolean = handler.post {
        // Applies only in scan mode: it pins the connected device's address so that later scans
        // accept only that device.
        if (prefs.getBoolean(PC_SCAN, false)) {
            gatt?.let { prefs.edit().putString(PC_FOUND, it.device.address).apply() }
        }
    }
}
