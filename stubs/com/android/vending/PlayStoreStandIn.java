// Stand-in for the Google Play Store app, which is not on these machines: under Robolectric it makes
// the store appear to the real Install Referrer library as on a device, and answers with the
// referrer values that it is given. Not installed means no Play Store.
package com.android.vending;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

public class PlayStoreStandIn extends IGetInstallReferrerService.Stub {
    private static final String PACKAGE = "com.android.vending";
    private static final String ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
    public static final ComponentName SERVICE = new ComponentName(PACKAGE,
            "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
    /** The oldest store version that serves install referrers. */
    private static final int MIN_VERSION_CODE = 80837300;

    private final Bundle details = new Bundle();

    public PlayStoreStandIn(String installReferrer, long referrerClickTimestampSeconds,
                            long installBeginTimestampSeconds, boolean googlePlayInstantParam) {
        details.putString("install_referrer", installReferrer);
        details.putLong("referrer_click_timestamp_seconds", referrerClickTimestampSeconds);
        details.putLong("install_begin_timestamp_seconds", installBeginTimestampSeconds);
        details.putBoolean("google_play_instant", googlePlayInstantParam);
    }

    /** Answers the library's read of the referrer details. */
    @Override
    public Bundle c(Bundle request) throws RemoteException {
        return new Bundle(details);
    }

    /** Installs the store in the application's package manager and binds its service to this. */
    public void install(Application application) {
        PackageInfo store = new PackageInfo();
        store.packageName = PACKAGE;
        store.setLongVersionCode(MIN_VERSION_CODE);
        shadowOf(application.getPackageManager()).installPackage(store);

        Intent bind = new Intent(ACTION).setComponent(SERVICE);
        ResolveInfo resolve = new ResolveInfo();
        resolve.serviceInfo = new ServiceInfo();
        resolve.serviceInfo.packageName = PACKAGE;
        resolve.serviceInfo.name = SERVICE.getClassName();
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(bind, resolve);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind, SERVICE, this);
    }
}
