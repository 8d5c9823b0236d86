/*
 * Keeps per-install session and revenue counters that Gson writes to JSON under the SerializedName
 * keys and that SessionParser rebuilds. startSession opens a session, or, when the app returns
 * before the timeout since markBackground, adds the gap to paused time and keeps the old session
 * open; a gap at or past the timeout closes the old session through endSession first. A session's
 * length is background time minus start minus paused time. Purchase and ILRD calls add to running
 * totals, and toMap and toStringMap build reporting snapshots. Every method that reads or writes
 * state locks on the instance, and since JVM monitors are reentrant, nested calls such as
 * totalSessionLength into currentSessionLength do not deadlock.
 */
package app.session

import com.google.gson.annotations.SerializedName
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Thread safety: all mutating access goes through the synchronized(this) helpers.
 */
class SessionData {

    /**
     * Only startSession increases this, once per newly opened session; a resume within the timeout
     * leaves it unchanged.
     */
    @SerializedName("session_count")
    @Volatile private var sessionCount: Int = 0

    @SerializedName("total_session_time")
    @Volatile private var totalSessionTime: Long = 0L       // milliseconds

    @SerializedName("current_session_start_time")
    @Volatile private var currentSessionStartTime: Long? = null

    /**
     * Non-null means the open session is backgrounded; startSession and endSession clear it.
     */
    @SerializedName("last_background_time")
    @Volatile private var lastBackgroundTime: Long? = null

    /**
     * Sum of the background gaps that were merged back into the open session; they are subtracted
     * from its length.
     */
    @SerializedName("current_session_paused_time")
    @Volatile private var currentSessionPausedTime: Long = 0L

    @SerializedName("last_session_length")
    @Volatile private var lastSessionLength: Long = 0L

    @SerializedName("iap_transaction_count")
    @Volatile private var iapTransactionCount: Int = 0

    /**
     * Keyed by the upper-cased currency code, so "usd" and "USD" add to one entry.
     */
    @SerializedName("iap_revenue_by_currency")
    private val iapRevenueByCurrency: MutableMap<String, Double> = mutableMapOf()

    @SerializedName("total_ilrd_revenue_usd")
    @Volatile private var totalIlrdRevenueUsd: Double = 0.0

    @SerializedName("ilrd_revenue_by_network")
    private val ilrdRevenueByNetwork: MutableMap<String, Double> = mutableMapOf()

    @SerializedName("purchased_product_ids")
    private val purchasedProductIds: MutableSet<String> = mutableSetOf()

    @SerializedName("first_session_date")
    @Volatile private var firstSessionDate: Long? = null

    @SerializedName("last_session_date")
    @Volatile private var lastSessionDate: Long? = null

    /**
     * Computes session length, updates counters, then resets session state.
     * Caller is responsible for persisting to disk.
     */
    fun endSession(): Unit = synchronized(this) {
        // Without both a start and a background stamp there is no finished span to measure, so
        // nothing is changed.
        val start = currentSessionStartTime ?: return
        val bgTime = lastBackgroundTime ?: return
        // Example: start 1000, background 61000, paused 5000 gives 55000 ms; maxOf keeps a clock
        // moved backwards from giving a negative length.
        val sessionLength = maxOf(0L, bgTime - start - currentSessionPausedTime)
        totalSessionTime += sessionLength
        lastSessionLength = sessionLength
        lastSessionDate = bgTime
        currentSessionStartTime = null
        lastBackgroundTime = null
        currentSessionPausedTime = 0
    }

    /** Formats a timestamp as an ISO-8601 UTC string. */
    fun formatTimestamp(timestamp: Long): String {
        // A new formatter on each call means no SimpleDateFormat instance, which is not
        // thread-safe, is shared between threads.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        return dateFormat.format(Date(timestamp))
    }

    /** Average session length in ms. Public-thread-safe. */
    fun averageSessionLength(): Long = synchronized(this) {
        // The dividend includes the running session. Example: count 2, stored total 100000 and
        // 20000 running gives 60000.
        if (sessionCount == 0) 0L else totalSessionLength() / sessionCount
    }

    /** Current in-progress session length in ms. Public-thread-safe. */
    fun currentSessionLength(): Long = synchronized(this) {
        val start = currentSessionStartTime ?: return 0L
        // A backgrounded session is measured up to its background stamp; an active one is measured
        // up to now.
        val end = lastBackgroundTime ?: System.currentTimeMillis()
        maxOf(0L, end - start - currentSessionPausedTime)
    }

    /** Total (accumulated + current-session) length in ms. Public-thread-safe. */
    fun totalSessionLength(): Long = synchronized(this) {
        totalSessionTime + currentSessionLength()
    }

    /**
     * Marks the app as backgrounded.
     *
     * Caller is responsible for persisting (`saveSession`) afterward.
     */
    fun markBackground() = synchronized(this) {
        lastBackgroundTime = System.currentTimeMillis()
    }

    /** Returns whether the product id was newly added, or null when no product id was given. */
    fun recordPurchase(productId: String?, currencyCode: String?, revenue: Double): Boolean? = synchronized(this) {
        iapTransactionCount++
        if (!currencyCode.isNullOrEmpty()) {
            val code = currencyCode.uppercase(Locale.US)
            // Revenue is added even when it is zero or negative; without a currency it only raises
            // the transaction count.
            iapRevenueByCurrency[code] = (iapRevenueByCurrency[code] ?: 0.0) + revenue
        }
        if (!productId.isNullOrEmpty()) {
            // Returns true only the first time an id is seen, because the set ignores duplicates.
            purchasedProductIds.add(productId)
        } else {
            null
        }
    }

    /** Returns null when no network was given. */
    fun recordIlrdRevenue(network: String?, revenueUSD: Double): Unit? = synchronized(this) {
        // The overall total grows even when the network is missing, so the per-network entries can
        // sum to less.
        totalIlrdRevenueUsd += revenueUSD
        if (!network.isNullOrEmpty()) {
            ilrdRevenueByNetwork[network] = (ilrdRevenueByNetwork[network] ?: 0.0) + revenueUSD
            Unit
        } else {
            null
        }
    }

    fun startSession(timeoutMs: Long): Unit = synchronized(this) {
        val now = System.currentTimeMillis()

        lastBackgroundTime?.let { last ->
            val timeSinceLast = now - last
            // Example with a timeout of 30000: background at 100000 and return at 120000 adds
            // 20000 to paused time; return at 140000 ends that session and opens a new one.
            if (timeSinceLast < timeoutMs) {
                // Within timeout: merge with the still-open session.
                currentSessionPausedTime += timeSinceLast
                lastBackgroundTime = null
                return
            } else {
                // Outside timeout: close the previous session before opening new.
                endSession()
            }
        }

        // Reached for a first launch, after an expired gap, or when no background stamp exists.
        currentSessionStartTime = now
        sessionCount += 1
        lastBackgroundTime = null
        currentSessionPausedTime = 0

        // Set once and never overwritten, so it keeps the earliest session start.
        if (firstSessionDate == null) {
            firstSessionDate = now
        }
    }

    fun toMap(): Map<String, Any?> = synchronized(this) {
        val out = mutableMapOf<String, Any?>(
            "session_count" to sessionCount,
            "total_session_time" to totalSessionTime,
            "average_session_length" to averageSessionLength(),
            "last_session_length" to lastSessionLength,
            "iap_transaction_count" to iapTransactionCount,
            "total_ilrd_revenue_usd" to totalIlrdRevenueUsd,
        )
        // Dates appear only once set, as UTC strings; total_session_time here is the stored total
        // without the running session.
        firstSessionDate?.let { out["first_session_date"] = formatTimestamp(it) }
        lastSessionDate?.let { out["last_session_date"] = formatTimestamp(it) }
        if (currentSessionStartTime != null) {
            out["current_session_length"] = currentSessionLength()
        }
        if (iapRevenueByCurrency.isNotEmpty()) {
            out["iap_revenue_by_currency"] = iapRevenueByCurrency.toMap()
        }
        if (ilrdRevenueByNetwork.isNotEmpty()) {
            out["ilrd_revenue_by_network"] = ilrdRevenueByNetwork.toMap()
        }
        if (purchasedProductIds.isNotEmpty()) {
            out["purchased_product_ids"] = purchasedProductIds.toList()
        }
        return out
    }

    fun toJson(): String = synchronized(this) {
        Gson().toJson(this)
    }

    companion object {
        /**
         * The parser holds no state, so one shared instance serves every load.
         */
        val parser = SessionParser()
    }

    fun toStringMap(): Map<String, String> = synchronized(this) {
        val out = mutableMapOf(
            "session_count" to sessionCount.toString(),
            "total_session_time" to totalSessionLength().toString(),
            "average_session_length" to averageSessionLength().toString(),
            "last_session_length" to lastSessionLength.toString(),
            "iap_transaction_count" to iapTransactionCount.toString(),
            "total_ilrd_revenue_usd" to totalIlrdRevenueUsd.toString(),
        )
        firstSessionDate?.let { out["first_session_date"] = formatTimestamp(it) }
        lastSessionDate?.let { out["last_session_date"] = formatTimestamp(it) }
        if (currentSessionStartTime != null) {
            out["current_session_length"] = currentSessionLength().toString()
        }
        return out
    }

    class SessionParser {
        fun fromJson(value: String?): SessionData {
            // A missing or empty stored value yields a fresh instance with all counters at zero.
            if (value == null || value.isEmpty()) {
                return SessionData()
            }
            return try {
                Gson().fromJson(value, SessionData::class.java)
            } catch (e: Exception) {
                SessionData()
            }
        }
    }
}
