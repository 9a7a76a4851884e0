// Does the part of the app that calls the helper (the app is not in this project). With -Dreferrer
// the Play Store stand-in holds -Dreferrer, -Dclick, -Dinstall and -Dinstant; without it there is
// no Play Store. Run it with the README's command.
package com.pelrobex.sagoguestpass;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.vending.PlayStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerExample {
    @Test
    public void run() {
        Application application = RuntimeEnvironment.getApplication();
        String referrer = System.getProperty("referrer");
        if (referrer != null) {
            new PlayStoreStandIn(referrer, Long.getLong("click", 0), Long.getLong("install", 0),
                    Boolean.getBoolean("instant")).install(application);
        }
        InstallReferrerHelper helper = new InstallReferrerHelper(application);
        helper.fetchInstallReferrer(new InstallReferrerHelper.InstallReferrerListener() {
            @Override
            public void onInstallReferrerReceived(String installReferrer, long referrerClickTimestampSeconds,
                                                  long installBeginTimestampSeconds, boolean googlePlayInstantParam) {
                System.out.println("referrer: " + installReferrer);
                System.out.println("clicked at: " + referrerClickTimestampSeconds);
                System.out.println("install began at: " + installBeginTimestampSeconds);
                System.out.println("instant: " + googlePlayInstantParam);
            }

            @Override
            public void onInstallReferrerError(String error) {
                System.out.println("error: " + error);
            }
        });
        // The library connects asynchronously: its callbacks come on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        helper.hasInstallReferrer((hasReferrer, referrerUrl) ->
                System.out.println("has install referrer: " + hasReferrer));
        shadowOf(Looper.getMainLooper()).idle();
        helper.dispose();
    }
}
