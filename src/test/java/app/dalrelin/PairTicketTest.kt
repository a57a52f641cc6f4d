package app.dalrelin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PairTicketTest {
    private val code = "abcdEFGH1234_-xy"

    @Test fun validLinkGivesUpperCaseAddressAndScanOnlyForS1() {
        assertEquals(PairTicket(PC, code, false), PairTicket.parse("nearkey://pair?a=aa:bb:cc:dd:ee:01&c=$code"))
        assertEquals(PairTicket(PC, code, true), PairTicket.parse("nearkey://pair?a=$PC&c=$code&s=1"))
        assertEquals(false, PairTicket.parse("nearkey://pair?a=$PC&c=$code&s=yes")?.scan)
    }

    @Test fun malformedLinksGiveNull() {
        for (link in listOf(
            "https://pair?a=$PC&c=$code",
            "nearkey://unpair?a=$PC&c=$code",
            "nearkey://pair?a=AA:BB:CC:DD:EE&c=$code",
            "nearkey://pair?a=$PC&c=${code.drop(1)}",
            "nearkey://pair?c=$code",
            "nearkey://pair?a=$PC",
        )) assertNull(link, PairTicket.parse(link))
    }
}
