/*
 * Fetches the Play Store install referrer and reports it, or its absence, through a
 * ReferrerCallback. requestReferrer stores the callback, arms a 5000 ms timeout on the shared
 * scheduler and calls connect. connect builds a client through the ClientFactory and hands it a
 * dynamic proxy of InstallReferrerStateListener, whose calls land in invoke. The setup result
 * moves to callbackExecutor, where handleResponseCode reads and reports the referrer, retries
 * after a pause, or reports it unavailable. The client, the connected flag and the timeout task
 * are shared between these threads and checked under lock.
 */
package app.installreferrer;

import reflection.ReflectionUtils;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Play install referrer connector.
 *
 * The InstallReferrerClient is created and driven through reflection, and its
 * InstallReferrerStateListener is implemented by this class as a dynamic proxy.
 */
public class PlayReferrerFetcher implements InvocationHandler {

    /**
     * Builds the referrer client as a plain Object, so the rest of the class only reaches it
     * through reflection.
     */
    public interface ClientFactory {
        Object create(Context context);
    }

    /**
     * Receives the outcome of a request; onReferrerUnavailable can come from the timeout, from
     * exhausted retries or from an error response code.
     */
    public interface ReferrerCallback {
        void onReferrerUnavailable();
        void onReferrerReceived(String referrer, long clickTime, long installBeginTime);
    }

    private static final String TAG = "Tenjin";
    private static final int MAX_RETRY_TIME = 3;
    private static final int RETRY_TIME_OUT = 1000;
    private static final int CONNECTION_TIME_OUT = 5000;

    /**
     * Static, so every instance shares one timer thread and one default callback thread, and their
     * tasks run one at a time.
     */
    public static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public final ClientFactory clientFactory;
    public final ExecutorService callbackExecutor;
    public final Context appContext;
    /**
     * Guards client, connected and timeoutTask across the caller, scheduler and callback threads.
     */
    public final Object lock;

    /**
     * Null whenever no connection is open; invoke reads null as the timeout having already ended
     * the attempt.
     */
    public Object client;
    /**
     * Set only after a referrer has been delivered; from then on connect and retry do nothing.
     */
    public boolean connected;
    public ReferrerCallback callback;
    public volatile ScheduledFuture<?> timeoutTask;
    /**
     * Never reset, so it counts retries over the life of this instance, not per request.
     */
    public int retryCount = 0;

    public PlayReferrerFetcher(Context context) {
        this(context, new DefaultClientFactory(), executor);
    }

    public PlayReferrerFetcher(Context context, ClientFactory clientFactory, ExecutorService callbackExecutor) {
        // Keeps the application context rather than the caller's, so a short-lived context is not
        // held by the pending timeout or the executors.
        this.appContext = context.getApplicationContext();
        this.lock = new Object();
        this.connected = false;
        this.clientFactory = clientFactory;
        this.callbackExecutor = callbackExecutor;
    }

    /**
     * Returns false on a null callback; otherwise returns whether startConnection was invoked, not
     * whether a referrer arrived.
     */
    public boolean requestReferrer(ReferrerCallback callback) {
        if (callback == null) {
            Log.e(TAG, "getInstallReferrer callback is null");
            return false;
        }
        this.callback = callback;
        // Armed before connecting, so a failed connect still ends in onReferrerUnavailable: if
        // createClient returns null, connect returns false and 5000 ms later the timeout calls the
        // callback and disconnect finds no client.
        scheduleTimeout();
        return connect();
    }

    public static class DefaultClientFactory implements ClientFactory {
        @Override
        public Object create(Context context) {
            // Same as InstallReferrerClient.newBuilder(context).build(); any exception thrown here
            // is caught and logged by createClient.
            Object builder = ReflectionUtils.invokeStaticMethod(
                    "com.android.installreferrer.api.InstallReferrerClient",
                    "newBuilder",
                    new Class[] {Context.class},
                    context);
            return ReflectionUtils.invokeMethod(builder, "build", null);
        }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        if (method == null) {
            return null;
        }

        String methodName = method.getName();
        if (methodName == null) {
            return null;
        }

        // Proxy passes null args for methods without parameters, so this keeps the length checks
        // below from failing.
        if (args == null) {
            args = new Object[0];
        }

        if (methodName.equals("onInstallReferrerSetupFinished")) {
            // The service answered, so the connection timeout no longer applies, whatever the
            // payload. Under the lock, so either this answer or the timeout goes on, never both.
            synchronized (lock) {
                cancelTimeout();
                if (client == null) {
                    // The timeout came first and ended the connection.
                    return null;
                }
            }
            if (args.length != 1) {
                Log.d(TAG, "InstallReferrer onInstallReferrerSetupFinished responseCode no result");
                return null;
            }
            // The listener's int response code arrives boxed by the proxy.
            if (!(args[0] instanceof Integer)) {
                Log.d(TAG, "InstallReferrer onInstallReferrerSetupFinished responseCode not int");
                return null;
            }
            final Integer responseCode = (Integer) args[0];
            // The answer comes back on a thread this class does not control, so the handling,
            // which may sleep or make further client calls, moves to callbackExecutor.
            callbackExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    handleResponseCode(responseCode);
                }
            });
        } else if (methodName.equals("onInstallReferrerServiceDisconnected")) {
            // Only logged; a dropped service is handled when a later setup result arrives with
            // SERVICE_DISCONNECTED.
            Log.d(TAG, "InstallReferrer onInstallReferrerServiceDisconnected");
        }
        return null;
    }

    public final void handleResponseCode(int responseCode) {
        // On the main thread the work is posted again to callbackExecutor, because retry sleeps
        // and reportReferrer calls the client.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callbackExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    handleResponseCode(responseCode);
                }
            });
            return;
        }

        Log.d(TAG, "installReferrer client response: " + responseCode);

        switch (responseCode) {
            // SERVICE_DISCONNECTED is the only code that leads to another connect.
            case InstallReferrerResponse.SERVICE_DISCONNECTED:
                retry();
                break;
            case InstallReferrerResponse.OK:
                reportReferrer();
                break;
            case InstallReferrerResponse.SERVICE_UNAVAILABLE:
            case InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
            case InstallReferrerResponse.DEVELOPER_ERROR:
                if (callback != null) {
                    callback.onReferrerUnavailable();
                }
                disconnect();
                break;
            // Unknown codes end the connection without telling the callback.
            default:
                disconnect();
                break;
        }
    }

    public final void scheduleTimeout() {
        cancelTimeout();
        // Runs on the scheduler thread after CONNECTION_TIME_OUT ms unless cancelTimeout gets
        // there first. It holds the lock, so it waits for a running connect and does nothing once
        // the service's answer has cancelled it.
        timeoutTask = scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (timeoutTask == null) {
                        return;
                    }
                    Log.w(TAG, "PlayStoreInstallReferrer connection timeout reached");
                    if (callback != null) {
                        callback.onReferrerUnavailable();
                    }
                    disconnect();
                }
            }
        }, CONNECTION_TIME_OUT, TimeUnit.MILLISECONDS);
    }

    /**
     * cancel(false) does not interrupt a timeout body that is already running; that body then
     * waits on the lock and returns once it finds timeoutTask null.
     */
    public final void cancelTimeout() {
        if (timeoutTask != null) {
            timeoutTask.cancel(false);
            timeoutTask = null;
        }
    }

    /**
     * Runs on the callbackExecutor thread, which stays blocked during the sleep, so other queued
     * callbacks wait behind it.
     */
    public final void retry() {
        synchronized (lock) {
            if (connected) {
                return;
            }
        }
        // The counter is raised before the check, so with MAX_RETRY_TIME 3 there are at most 4
        // connect calls: the first and 3 retries, logged as attempts 1 to 4. The timeout was
        // cancelled when the service answered, so the callback is told here.
        if (++retryCount > MAX_RETRY_TIME) {
            if (callback != null) {
                callback.onReferrerUnavailable();
            }
            disconnect();
            return;
        }
        try {
            // Each retry waits RETRY_TIME_OUT ms first, so giving up after 3 retries costs at
            // least 3000 ms of sleeping; an interrupt skips the reconnect.
            Thread.sleep(RETRY_TIME_OUT);
            connect();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The result arrives later through invoke; the returned boolean only says whether
     * startConnection was reached.
     */
    public boolean connect() {
        Log.d(TAG, "Attempting to retrieve Play Store referral info, attempt " + (retryCount + 1));
        synchronized (lock) {
            // Ends any client left from an earlier attempt, so a retry never keeps two connections
            // open.
            disconnect();
            // Once a referrer has been delivered, no new connection is made.
            if (connected) {
                return false;
            }
            if (appContext == null) {
                return false;
            }

            client = createClient(appContext);
            if (client == null) {
                return false;
            }

            Class listenerClass = getListenerClass();
            if (listenerClass == null) {
                return false;
            }

            Object listener = createProxy(listenerClass);
            if (listener == null) {
                return false;
            }

            // Runs while holding the lock, so the timeout task cannot end this attempt part way
            // through setup.
            return startConnection(listenerClass, listener);
        }
    }

    public final Object createClient(Context context) {
        try {
            return clientFactory.create(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public final Class getListenerClass() {
        return InstallReferrerStateListener.class;
    }

    /**
     * Uses the listener interface's own class loader, and every listener call is sent to invoke on
     * this object.
     */
    public final Object createProxy(Class listenerClass) {
        try {
            return Proxy.newProxyInstance(listenerClass.getClassLoader(),
                    new Class[] {listenerClass}, this);
        } catch (IllegalArgumentException | NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The listener's interface is given as the parameter type so the reflective lookup finds
     * startConnection(InstallReferrerStateListener).
     */
    public final boolean startConnection(Class listenerClass, Object listener) {
        try {
            ReflectionUtils.invokeMethod(
                    client,
                    "startConnection",
                    new Class[] {listenerClass},
                    listener);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public final void disconnect() {
        if (client == null) {
            return;
        }
        try {
            // Errors are only logged; client is cleared either way, so the next connect always
            // builds a fresh one.
            ReflectionUtils.invokeMethod(client, "endConnection", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        client = null;
    }

    public final void reportReferrer() {
        try {
            // Any failure in fetching, parsing or the callback itself falls to the catch below and
            // becomes a retry.
            InstallReferrerDetails referrerDetails = parseReferrerDetails(fetchReferrerResponse());
            if (callback != null) {
                callback.onReferrerReceived(referrerDetails.referrer, referrerDetails.clickTime, referrerDetails.installBeginTime);
            }
            Log.d(TAG, "installReferrer: " + referrerDetails.referrer);
            Log.d(TAG, "clickTime: " + referrerDetails.clickTime);
            Log.d(TAG, "installBeginTime: " + referrerDetails.installBeginTime);
            // Set only after the callback has run, so a later retry or connect sees that the
            // referrer was already delivered.
            synchronized (lock) {
                connected = true;
            }
            disconnect();
        } catch (Exception e) {
            retry();
        }
    }

    /**
     * Returns null when there is no client or the reflective call fails.
     */
    public final Object fetchReferrerResponse() {
        if (client == null) {
            return null;
        }
        try {
            return ReflectionUtils.invokeMethod(client, "getInstallReferrer", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null for a null response; a getter returning a non-Long or null timestamp throws
     * here, and the caller treats that as a reason to retry.
     */
    public final InstallReferrerDetails parseReferrerDetails(Object referrerResponse) {
        if (referrerResponse == null) {
            return null;
        }
        String referrer = (String) ReflectionUtils.invokeMethod(referrerResponse, "getInstallReferrer", null);
        long clickTime = ((Long) ReflectionUtils.invokeMethod(referrerResponse, "getReferrerClickTimestampSeconds", null)).longValue();
        long installTime = ((Long) ReflectionUtils.invokeMethod(referrerResponse, "getInstallBeginTimestampSeconds", null)).longValue();
        return new InstallReferrerDetails(referrer, installTime, clickTime);
    }
}
