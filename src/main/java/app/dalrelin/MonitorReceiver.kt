/*
 * Each accepted broadcast replaces the single stored entry, so readers of KEY only ever see the
 * newest payload as {"at": millis, "result": object}.
 */
package app.dalrelin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import org.json.JSONObject

/**
 * Stores the latest JSON "result" extra it receives, together with the time it arrived,
 * in the "nearkey" preferences under [KEY]. Oversized or malformed payloads are ignored.
 */
class MonitorReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val result = intent.getStringExtra("result") ?: return
        // Length counts UTF-16 characters, so a 16,001-character extra is dropped before any
        // parsing.
        if (result.length > 16_000) return
        // Only a JSON object parses; an array or bare value throws and the broadcast is dropped.
        val parsed = runCatching { JSONObject(result) }.getOrNull() ?: return
        val entry = JSONObject()
            .put("at", System.currentTimeMillis())
            .put("result", parsed)
        context.getSharedPreferences("nearkey", Context.MODE_PRIVATE)
            .edit().putString(KEY, entry.toString()).apply()
    }

    companion object {
        const val KEY = "monitor"
    }
}
