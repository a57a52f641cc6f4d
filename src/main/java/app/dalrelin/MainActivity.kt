/*
 * The launcher screen. It makes the process's one BleLink from the application context, shows its
 * state and the stored PC address, and hands nearkey://pair links to pairWith().
 */
package app.dalrelin

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

class MainActivity : Activity() {

    companion object {
        /** The one BleLink of the process; start() is harmless to call again. */
        internal var link: BleLink? = null
    }

    private lateinit var ble: BleLink
    private lateinit var text: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        text = TextView(this)
        setContentView(text)
        ble = link ?: BleLink(applicationContext).also { link = it }
        // onState runs on the ble thread; the view is updated on the UI thread.
        ble.onState = { runOnUiThread { show() } }
        ble.start()
        requestPermissions(
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), 1)
        open(intent)
        show()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        open(intent)
    }

    override fun onResume() {
        super.onResume()
        ble.foreground(true)
    }

    override fun onPause() {
        ble.foreground(false)
        super.onPause()
    }

    /** A malformed link parses to null and changes nothing. */
    private fun open(intent: Intent?) {
        if (intent?.action != Intent.ACTION_VIEW) return
        PairTicket.parse(intent.dataString)?.let { ble.pairWith(it.address, it.scan) }
    }

    private fun show() {
        text.text = "${ble.linkState}\n${ble.pcAddress ?: ""}"
    }
}
