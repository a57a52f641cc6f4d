/*
 * Checks PairTicket.parse: a lowercase address comes back upper-cased, and scan is true only for
 * s=1. A link gives null for a wrong scheme or host, a five-octet address, a code one character
 * short of the 16-character PAIR_CODE, or a missing a or c.
 */
package app.dalrelin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PairTicketTest {
    @Test fun validLinkGivesUpperCaseAddressAndScanOnlyForS1() {
        assertEquals(PairTicket(PC, PAIR_CODE, false), PairTicket.parse("nearkey://pair?a=aa:bb:cc:dd:ee:01&c=$PAIR_CODE"))
        assertEquals(PairTicket(PC, PAIR_CODE, true), PairTicket.parse("nearkey://pair?a=$PC&c=$PAIR_CODE&s=1"))
        assertEquals(false, PairTicket.parse("nearkey://pair?a=$PC&c=$PAIR_CODE&s=yes")?.scan)
    }

    @Test fun malformedLinksGiveNull() {
        for (link in listOf(
            "https://pair?a=$PC&c=$PAIR_CODE",
            "nearkey://unpair?a=$PC&c=$PAIR_CODE",
            "nearkey://pair?a=AA:BB:CC:DD:EE&c=$PAIR_CODE",
            "nearkey://pair?a=$PC&c=${PAIR_CODE.drop(1)}",
            "nearkey://pair?c=$PAIR_CODE",
            "nearkey://pair?a=$PC",
        )) assertNull(link, PairTicket.parse(link))
    }
}
