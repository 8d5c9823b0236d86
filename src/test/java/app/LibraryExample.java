/*
 * Drives the library in two parts. First it makes the shared SessionTracker over a SessionStore,
 * sends an activity to the background, records three purchases and one ad revenue, waits, and
 * prints the session map. Then PlayStoreStandIn installs a service that answers a fixed referrer
 * and two times. PlayReferrerFetcher is asked for the referrer, the main looper is run so the
 * binding can connect, and a latch waits for whichever callback comes first.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import app.installreferrer.PlayReferrerFetcher;
import app.session.SessionTracker;
import com.android.vending.PlayStoreStandIn;
import com.tenjin.android.store.SessionStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The library as a host app uses it, under Robolectric: prints what it reports and asserts nothing.
 * Outside surefire's test patterns, so it runs only by name (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        SessionTracker tracker = SessionTracker.getOrCreate(application, new SessionStore(application));
        // Setting up, pausing and stopping the activity puts the app in the background, as when a
        // user leaves it.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        tracker.recordPurchase("gems", "usd", 4.99);
        tracker.recordPurchase("coins", "EUR", 1.99);
        tracker.recordPurchase("bonus", "", 0.99);
        tracker.recordIlrdRevenue("admob", 0.02);
        // The tracker's tasks run on its own executor.
        Thread.sleep(500);
        System.out.println("session: " + tracker.getSessionMap());

        PlayStoreStandIn.install(application, "utm_source=example&utm_medium=banner", 1700000000L, 1700000060L);
        CountDownLatch answered = new CountDownLatch(1);
        new PlayReferrerFetcher(application).requestReferrer(new PlayReferrerFetcher.ReferrerCallback() {
            @Override
            public void onReferrerUnavailable() {
                System.out.println("referrer unavailable");
                answered.countDown();
            }

            @Override
            public void onReferrerReceived(String referrer, long clickTime, long installBeginTime) {
                System.out.println("referrer: " + referrer + ", click time: " + clickTime + ", install begin time: " + installBeginTime);
                answered.countDown();
            }
        });
        // Robolectric holds the service connection on the main looper until it is idled; without
        // this step only the fetcher's timeout would answer.
        shadowOf(Looper.getMainLooper()).idle();
        // The await result is ignored, so after five seconds the example ends whether or not a
        // callback came.
        answered.await(5, TimeUnit.SECONDS);
    }
}
