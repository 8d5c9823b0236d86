/*
 * An immutable value: the constructor sets three public final fields once, and readers take them
 * directly.
 */
package app.installreferrer;

/**
 * What the install referrer service answers: the referrer and its two timestamps, in seconds.
 */
public class InstallReferrerDetails {

    public final String referrer;
    public final long installBeginTime;
    public final long clickTime;

    /**
     * Arguments come in field order, with install begin time before click time.
     */
    public InstallReferrerDetails(String referrer, long installBeginTime, long clickTime) {
        this.referrer = referrer;
        this.installBeginTime = installBeginTime;
        this.clickTime = clickTime;
    }
}
