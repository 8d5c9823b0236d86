/*
 * Registers in Robolectric a vending package at the lowest bindable version, plus its referrer
 * service and bind action. It then binds that service to one that ignores the request and always
 * returns the given values.
 */
package com.android.vending;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.robolectric.shadows.ShadowPackageManager;

/**
 * Stand-in for the Play Store, a host program that isn't here: under Robolectric it installs the
 * package and the referrer service that the install referrer client binds to, and answers with the
 * referrer and the two times that its caller gives it.
 */
public final class PlayStoreStandIn {

    private static final String PACKAGE = "com.android.vending";
    private static final String SERVICE = "com.google.android.finsky.externalreferrer.GetInstallReferrerService";
    private static final String ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
    /** The lowest versionCode that the client binds to. */
    private static final int MIN_VERSION_CODE = 80837300;

    private PlayStoreStandIn() {
    }

    public static void install(Application application, String referrer, long clickTimeSeconds, long installBeginTimeSeconds) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = PACKAGE;
        packageInfo.setLongVersionCode(MIN_VERSION_CODE);
        ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
        packageManager.installPackage(packageInfo);

        ComponentName service = new ComponentName(PACKAGE, SERVICE);
        packageManager.addServiceIfNotPresent(service);
        packageManager.addIntentFilterForService(service, new IntentFilter(ACTION));

        shadowOf(application).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle answer = new Bundle();
                answer.putString("install_referrer", referrer);
                answer.putLong("referrer_click_timestamp_seconds", clickTimeSeconds);
                answer.putLong("install_begin_timestamp_seconds", installBeginTimeSeconds);
                return answer;
            }
        });
    }
}
