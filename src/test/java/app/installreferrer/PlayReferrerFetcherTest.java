/*
 * Checks each answer PlayReferrerFetcher can give under Robolectric. It covers the referrer from
 * PlayStoreStandIn, unavailable with no Play Store, refusal of a null callback, unavailable after
 * the timeout when the binding is held back, and unavailable after a disconnected service is
 * retried. Each test records the first callback into a future and waits on it with a bound, so a
 * missing answer fails by timeout instead of hanging.
 */
package app.installreferrer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.vending.PlayStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PlayReferrerFetcherTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private final RecordingCallback callback = new RecordingCallback();

    @Test
    public void deliversThePlayStoreReferrerWithEachTimeInItsPlace() throws Exception {
        // Click is 1700000100 and install begin is 1700000200, so swapping the two would change
        // the expected string.
        PlayStoreStandIn.install(application, "utm_source=news", 1700000100L, 1700000200L);

        assertTrue(new PlayReferrerFetcher(application).requestReferrer(callback));
        // Idling the main looper lets the pending service binding connect and answer.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("received utm_source=news click 1700000100 install 1700000200", callback.await(2));
    }

    @Test
    public void answersUnavailableWithoutAPlayStore() throws Exception {
        // Returns true for a non-null callback even with no Play Store installed; the unavailable
        // answer arrives later through the callback.
        assertTrue(new PlayReferrerFetcher(application).requestReferrer(callback));

        assertEquals("unavailable", callback.await(2));
    }

    @Test
    public void refusesANullCallback() {
        assertFalse(new PlayReferrerFetcher(application).requestReferrer(null));
    }

    @Test
    public void answersUnavailableWhenThePlayStoreNeverAnswers() throws Exception {
        PlayStoreStandIn.install(application, "utm_source=news", 1L, 2L);

        // The main looper is not idled, so the binding never answers and the timeout does.
        assertTrue(new PlayReferrerFetcher(application).requestReferrer(callback));

        // The eight-second wait must outlast the fetcher's own timeout.
        assertEquals("unavailable", callback.await(8));
    }

    @Test
    public void retriesADisconnectedServiceThreeTimesAndThenAnswersUnavailable() throws Exception {
        AtomicInteger connections = new AtomicInteger();
        // The factory returns a bare object with startConnection and endConnection; its setup
        // always reports SERVICE_DISCONNECTED and counts each connect.
        PlayReferrerFetcher.ClientFactory disconnectedService = context -> new Object() {
            public void startConnection(InstallReferrerStateListener listener) {
                connections.incrementAndGet();
                listener.onInstallReferrerSetupFinished(InstallReferrerResponse.SERVICE_DISCONNECTED);
            }

            public void endConnection() {
            }
        };

        new PlayReferrerFetcher(application, disconnectedService, PlayReferrerFetcher.executor).requestReferrer(callback);

        // One retry a second after each answer: the first connect and 3 retries, then no more.
        assertEquals("unavailable", callback.await(8));
        assertEquals(4, connections.get());
    }

    private static final class RecordingCallback implements PlayReferrerFetcher.ReferrerCallback {
        /**
         * Only the first complete takes effect, so a later second callback can't change the
         * recorded result.
         */
        final CompletableFuture<String> result = new CompletableFuture<>();

        @Override
        public void onReferrerUnavailable() {
            result.complete("unavailable");
        }

        @Override
        public void onReferrerReceived(String referrer, long clickTime, long installBeginTime) {
            result.complete("received " + referrer + " click " + clickTime + " install " + installBeginTime);
        }

        String await(int seconds) throws Exception {
            return result.get(seconds, TimeUnit.SECONDS);
        }
    }
}
