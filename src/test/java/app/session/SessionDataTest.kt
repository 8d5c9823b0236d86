/*
 * Tests SessionData's own rules with no Android runtime: resuming or renewing against the timeout,
 * clamping a negative length, fresh data for unreadable stored JSON, and blank fields left out of
 * breakdowns. storedSession builds a state through the same parser that reads saved JSON.
 */
package app.session

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionDataTest {

    private val now = System.currentTimeMillis()

    private fun storedSession(startTime: Long, backgroundTime: Long) = SessionData.parser.fromJson(
        """{"session_count":1,"current_session_start_time":$startTime,"last_background_time":$backgroundTime}"""
    )

    @Test
    fun resumesWithinTheTimeoutLeavingThePauseOutAndStartsANewSessionAtIt() {
        // Started 60 s ago and backgrounded 10 s ago, the 10 s pause is under the 30 s timeout.
        // The count stays 1, and the length is 60 s minus the pause, 50 s, with a 100 ms margin
        // for run time.
        val resumed = storedSession(now - 60000, now - 10000)
        resumed.startSession(30000)
        assertEquals(1, resumed.toMap()["session_count"])
        assertTrue(resumed.currentSessionLength() in 50000L..50100L)

        // Backgrounded 30 s ago equals the 30 s timeout, which already counts as expired. A new
        // session opens, and the closed one ran 30 s, from its start up to the pause, with the
        // pause time as its date.
        val renewed = storedSession(now - 60000, now - 30000)
        renewed.startSession(30000)
        val map = renewed.toMap()
        assertEquals(2, map["session_count"])
        assertEquals(30000L, map["total_session_time"])
        assertEquals(30000L, map["last_session_length"])
        assertEquals(renewed.formatTimestamp(now - 30000), map["last_session_date"])
    }

    @Test
    fun neverCountsANegativeSessionLength() {
        // A background stamp before the start, as after a clock change.
        val data = storedSession(now, now - 100000)
        data.startSession(30000)

        assertEquals(0L, data.toMap()["total_session_time"])
        assertEquals(0L, data.toMap()["last_session_length"])
    }

    @Test
    fun givesFreshDataForMissingEmptyOrUnreadableJson() {
        val fresh = SessionData().toMap()
        for (stored in listOf(null, "", "{not json")) {
            assertEquals(fresh, SessionData.parser.fromJson(stored).toMap())
        }
    }

    @Test
    fun countsAPurchaseOrAdRevenueWithoutCurrencyProductOrNetworkOnlyInTotals() {
        val data = SessionData()
        assertNull(data.recordPurchase("", "", 2.0))
        assertNull(data.recordIlrdRevenue("", 1.0))

        val map = data.toMap()
        assertEquals(1, map["iap_transaction_count"])
        assertEquals(1.0, map["total_ilrd_revenue_usd"])
        for (key in listOf("iap_revenue_by_currency", "purchased_product_ids", "ilrd_revenue_by_network")) {
            assertFalse(map.containsKey(key))
        }
    }
}
