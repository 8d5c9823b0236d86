package app.session

import config.Constants
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.tenjin.android.store.SessionStore
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class SessionTracker private constructor(
    context: Context,
    private val store: SessionStore
) : Application.ActivityLifecycleCallbacks {

    /**
     * Held weakly. The as? cast gives null when the application context is not an Application, and
     * then no callbacks are registered.
     */
    private val applicationRef = WeakReference(context.applicationContext as? Application)
    /**
     * A single thread runs every task in submission order, so session updates and saves never
     * interleave.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Counts activities that have started and not yet stopped, across the whole app.
     */
    private val activeCount = AtomicInteger(0)
    private var sessionData: SessionData

    init {
        // Loaded on the constructing thread, so sessionData is set before any callback or task can
        // use it.
        sessionData = loadSessionData()
        registerCallbacks()

        // Queued after loading, so a stored background stamp within the timeout resumes that
        // session.
        executor.execute {
            initSessionTask(this)
        }
    }

    fun getSessionMap(): Map<String, Any?> {
        return sessionData.toMap()
    }

    fun getSessionStringMap(): Map<String, String> {
      return sessionData.toStringMap()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityDestroyed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityStarted(activity: Activity) {
        // Only the first visible activity starts a session. Moving between activities keeps the
        // count above zero.
        if (activeCount.incrementAndGet() == 1) {
            executor.execute {
                startSessionTask(this)
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // Runs only when the last activity stops, which marks the app as backgrounded.
        if (activeCount.decrementAndGet() == 0) {
            executor.execute {
                pauseSessionTask(this)
            }
        }
    }

    /**
     * Fire-and-forget purchase record. Queued to executor → persists asynchronously.
     *
     * @param productId  Product identifier
     * @param currencyCode  Currency code of the purchase
     * @param revenue  Purchase revenue
     */
    fun recordPurchase(productId: String?, currencyCode: String?, revenue: Double) {
        executor.execute {
            recordPurchaseTask(this, productId, currencyCode, revenue)
        }
    }

    /**
     * Fire-and-forget ILRD revenue record. Queued to executor → persists asynchronously.
     *
     * @param network  Ad network name
     * @param revenueUSD  Revenue in USD
     */
    fun recordIlrdRevenue(network: String?, revenueUSD: Double) {
        executor.execute {
            recordRevenueTask(this, network, revenueUSD)
        }
    }

    /**
     * Resets the current session.
     * Fire-and-forget; safe from any thread (queued to executor).
     */
    fun resetSession() {
        executor.execute {
            resetSessionTask(this)
        }
    }

    /**
     * Persists the session data through the store. Does NOT dispatch through
     * the executor — the writes happen on the calling thread.
     */
    fun saveSession() {
        // Runs on whatever thread calls it. The executor tasks call it right after each change.
        store.save(sessionData.toJson())
    }

    private fun loadSessionData(): SessionData {
        // Never returns null, because empty or unreadable stored data gives a fresh instance.
        return SessionData.parser.fromJson(store.load())
    }

    private fun registerCallbacks() {
        // Failures are ignored, and then only the init task and explicit calls update the session.
        try {
            applicationRef.get()?.registerActivityLifecycleCallbacks(this)
        } catch (_: Exception) {
            // Registration failures are ignored.
        }
    }

    companion object {
        /**
         * Volatile, so the unlocked first check in TrackerProvider sees a fully published
         * instance.
         */
        @Volatile
        private var instance: SessionTracker? = null

        /**
         * Read when each task runs, so a change applies to the next start the executor processes.
         */
        var sessionTimeoutMs: Long = Constants.DEFAULT_SESSION_TIMEOUT_MS

        private val factory = TrackerProvider()

        fun getInstance(): SessionTracker? = instance

        fun setInstance(tracker: SessionTracker?) {
            instance = tracker
        }

        @JvmStatic
        fun getOrCreate(context: Context, datasource: SessionStore): SessionTracker {
            return factory.getOrCreate(context, datasource)
        }

        /** Init task: start or resume the session loaded at construction. */
        private fun initSessionTask(tracker: SessionTracker) {
            tracker.sessionData.startSession(sessionTimeoutMs)
            tracker.saveSession()
        }

        /** Start task: open or extend the current session. */
        private fun startSessionTask(tracker: SessionTracker) {
            tracker.sessionData.startSession(sessionTimeoutMs)
            tracker.saveSession()
        }

        /** Pause task: stamp the background boundary on the session data. */
        private fun pauseSessionTask(tracker: SessionTracker) {
            tracker.sessionData.markBackground()
            tracker.saveSession()
        }

        /** Purchase-record task: bump counters for this IAP. */
        private fun recordPurchaseTask(tracker: SessionTracker, productId: String?, currencyCode: String?, revenue: Double) {
            tracker.sessionData.recordPurchase(productId, currencyCode, revenue)
            tracker.saveSession()
        }

        /** Revenue-record task: bump counters for this ILRD revenue event. */
        private fun recordRevenueTask(tracker: SessionTracker, network: String?, revenueUSD: Double) {
            tracker.sessionData.recordIlrdRevenue(network, revenueUSD)
            tracker.saveSession()
        }

        /** Reset task: create a fresh session state, start it and persist it. */
        private fun resetSessionTask(tracker: SessionTracker) {
            // A new object replaces all counters, totals and dates, not just the open session.
            tracker.sessionData = SessionData()
            tracker.sessionData.startSession(sessionTimeoutMs)
            tracker.saveSession()
        }
    }

    internal class TrackerProvider {
        fun getOrCreate(context: Context, datasource: SessionStore): SessionTracker {
            val existing = getInstance()
            if (existing != null) return existing

            // Double-checked: the lock is taken only when no instance exists, and the second check
            // stops two threads from both creating one.
            synchronized(this) {
                val existingSync = getInstance()
                if (existingSync != null) return existingSync

                val created = SessionTracker(context, datasource)
                setInstance(created)
                return created
            }
        }
    }
}
