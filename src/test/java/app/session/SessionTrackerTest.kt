/*
 * Drives the shared SessionTracker under Robolectric with real activity lifecycles and a real
 * SessionStore, checking renewal, reloading after the tracker is dropped, purchase and ad revenue
 * sums, and reset. Tracker work runs on its own executor, so every check polls through awaitUntil,
 * often on the saved JSON. After each test the singleton is cleared and the timeout restored,
 * because both are static and would otherwise leak into the next test.
 */
package app.session

import android.app.Activity
import android.app.Application
import com.tenjin.android.store.SessionStore
import config.Constants
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionTrackerTest {

    private val application: Application = RuntimeEnvironment.getApplication()
    private val store = SessionStore(application)

    @After
    fun dropTracker() {
        SessionTracker.setInstance(null)
        SessionTracker.sessionTimeoutMs = Constants.DEFAULT_SESSION_TIMEOUT_MS
    }

    @Test
    fun resumesWithinTheTimeoutAndOpensANewSessionPastIt() {
        val tracker = SessionTracker.getOrCreate(application, store)
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        // Its init task and the first activity start each open a session.
        awaitUntil { tracker.getSessionMap()["session_count"] == 2 }

        activity.pause().stop()
        // Stopping writes last_background_time into the saved JSON; waiting for it makes sure the
        // restart sees the pause.
        awaitUntil { store.load().orEmpty().contains("last_background_time") }
        activity.restart()
        // Coming back within the 30 s default clears the stamp and keeps the count at 2.
        awaitUntil { !store.load().orEmpty().contains("last_background_time") }
        assertEquals(2, tracker.getSessionMap()["session_count"])

        // A zero timeout makes any pause expire, so the next restart must open session 3.
        SessionTracker.sessionTimeoutMs = 0
        activity.stop()
        awaitUntil { store.load().orEmpty().contains("last_background_time") }
        activity.restart()
        // Polls the string map, which gives the count as text.
        awaitUntil { tracker.getSessionStringMap()["session_count"] == "3" }
        assertTrue(tracker.getSessionMap().containsKey("last_session_date"))
    }

    @Test
    fun carriesOnFromTheSavedSessionAfterTheTrackerIsDropped() {
        SessionTracker.getOrCreate(application, store).recordPurchase("gems", "usd", 1.5)
        // Waiting on the saved JSON makes sure the purchase is stored before the tracker is
        // dropped.
        awaitUntil { store.load().orEmpty().contains("\"iap_transaction_count\":1") }

        SessionTracker.setInstance(null)
        // A new store over the same preferences reads what the first one saved.
        val reloaded = SessionTracker.getOrCreate(application, SessionStore(application))

        // The count is 2 because the new tracker's init opens a session on top of the saved one.
        awaitUntil { reloaded.getSessionMap()["session_count"] == 2 }
        assertEquals(1, reloaded.getSessionMap()["iap_transaction_count"])
        assertEquals(listOf("gems"), reloaded.getSessionMap()["purchased_product_ids"])
    }

    @Test
    fun countsPurchasesByUpperCaseCurrencyAndProduct() {
        val tracker = SessionTracker.getOrCreate(application, store)
        tracker.recordPurchase("gems", "usd", 1.5)
        tracker.recordPurchase("gems", "USD", 2.0)
        tracker.recordPurchase("coins", "eur", 3.0)

        awaitUntil { tracker.getSessionMap()["iap_transaction_count"] == 3 }
        // usd and USD merge under USD as 1.5 + 2.0 = 3.5, and products are listed once each in the
        // order first bought.
        assertEquals(mapOf("USD" to 3.5, "EUR" to 3.0), tracker.getSessionMap()["iap_revenue_by_currency"])
        assertEquals(listOf("gems", "coins"), tracker.getSessionMap()["purchased_product_ids"])
    }

    @Test
    fun sumsAdRevenueInTotalAndByNetwork() {
        val tracker = SessionTracker.getOrCreate(application, store)
        tracker.recordIlrdRevenue("admob", 0.5)
        tracker.recordIlrdRevenue("unity", 0.25)
        tracker.recordIlrdRevenue("admob", 1.0)

        // 0.5 + 0.25 + 1.0 = 1.75 is exact in binary, so equality on doubles holds.
        awaitUntil { tracker.getSessionMap()["total_ilrd_revenue_usd"] == 1.75 }
        assertEquals(mapOf("admob" to 1.5, "unity" to 0.25), tracker.getSessionMap()["ilrd_revenue_by_network"])
    }

    @Test
    fun resetReplacesEveryFigureWithOneNewSession() {
        val tracker = SessionTracker.getOrCreate(application, store)
        Robolectric.buildActivity(Activity::class.java).setup()
        tracker.recordPurchase("gems", "usd", 1.5)
        tracker.recordIlrdRevenue("admob", 0.5)
        awaitUntil { tracker.getSessionMap()["total_ilrd_revenue_usd"] == 0.5 }
        // The init task and the activity start make two sessions before the reset.
        assertEquals(2, tracker.getSessionMap()["session_count"])

        tracker.resetSession()

        awaitUntil { tracker.getSessionMap()["session_count"] == 1 }
        val after = tracker.getSessionMap()
        assertEquals(0, after["iap_transaction_count"])
        assertEquals(0.0, after["total_ilrd_revenue_usd"])
        assertFalse(after.containsKey("iap_revenue_by_currency") || after.containsKey("ilrd_revenue_by_network"))
        assertTrue(after.containsKey("current_session_length"))
    }

    private fun awaitUntil(condition: () -> Boolean) {
        // The tracker's tasks run on its own executor, so their effect shows after a while.
        val deadline = System.currentTimeMillis() + 5000
        while (!condition()) {
            assertTrue("not reached in 5 s", System.currentTimeMillis() < deadline)
            Thread.sleep(10)
        }
    }
}
