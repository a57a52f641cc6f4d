/*
 * Validates every part of a pairing link in one pass and builds a ticket only when scheme, host,
 * address and code all match.
 */
package app.dalrelin

import android.net.Uri

/**
 * Pairing ticket read from a nearkey://pair link: "a" is the device address, "c" the
 * pairing code and "s=1" requests a scan. Anything malformed yields null.
 */
data class PairTicket(val address: String, val code: String, val scan: Boolean) {
    companion object {
        private val ADDRESS = Regex("[0-9A-F]{2}(:[0-9A-F]{2}){5}")
        private val CODE = Regex("[A-Za-z0-9_-]{16,64}")

        fun parse(text: String?): PairTicket? {
            if (text == null) return null
            val uri = Uri.parse(text)
            if (uri.scheme != "nearkey" || uri.host != "pair") return null
            // Uppercasing first lets aa:bb:cc:dd:ee:ff pass ADDRESS and be stored as
            // AA:BB:CC:DD:EE:FF.
            val address = uri.getQueryParameter("a")?.uppercase() ?: return null
            val code = uri.getQueryParameter("c") ?: return null
            if (!ADDRESS.matches(address) || !CODE.matches(code)) return null
            // A missing s, or any value other than exactly 1, gives scan false.
            return PairTicket(address, code, uri.getQueryParameter("s") == "1")
        }
    }
}
