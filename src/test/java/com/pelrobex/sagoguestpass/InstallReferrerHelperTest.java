/*
 * Robolectric tests that drive InstallReferrerHelper against the Install Referrer library, with
 * PlayStoreStandIn installed into the application to play the Play Store, or left out to play its
 * absence. setUp builds a fresh helper for each test. Each test starts a fetch or a has-check,
 * then idles the main looper so the library's asynchronous connection callbacks run before the
 * assertions. Heard and has() turn callbacks into strings so whole call sequences compare at once,
 * and bound() reads the service connections Robolectric still holds, showing whether the helper
 * has unbound.
 */
package com.pelrobex.sagoguestpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.PlayStoreStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerHelperTest {
    private Application application;
    private InstallReferrerHelper helper;

    /** Writes down each callback that one listener hears. */
    private static class Heard implements InstallReferrerHelper.InstallReferrerListener {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onInstallReferrerReceived(String installReferrer, long referrerClickTimestampSeconds,
                                              long installBeginTimestampSeconds, boolean googlePlayInstantParam) {
            calls.add(installReferrer + " " + referrerClickTimestampSeconds + " "
                    + installBeginTimestampSeconds + " " + googlePlayInstantParam);
        }

        @Override
        public void onInstallReferrerError(String error) {
            calls.add(error);
        }
    }

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        helper = new InstallReferrerHelper(application);
    }

    /**
     * Runs every queued main-looper task; without it no callback has arrived yet when the
     * assertions run.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An empty returned list means the listener heard nothing after the looper went idle.
     */
    private List<String> fetch() {
        Heard heard = new Heard();
        helper.fetchInstallReferrer(heard);
        idle();
        return heard.calls;
    }

    private void installStore(String referrer) {
        new PlayStoreStandIn(referrer, 1, 2, false).install(application);
    }

    /**
     * Asserts exactly one answer arrives, formatted "hasReferrer referrerUrl", so a negative with
     * no URL reads "false null".
     */
    private String has() {
        List<String> results = new ArrayList<>();
        helper.hasInstallReferrer((hasReferrer, referrerUrl) -> results.add(hasReferrer + " " + referrerUrl));
        idle();
        assertEquals(1, results.size());
        return results.get(0);
    }

    private List<ServiceConnection> bound() {
        return shadowOf(application).getBoundServiceConnections();
    }

    @Test
    public void fetchDeliversTheStoreDetailsAndEndsTheConnection() {
        new PlayStoreStandIn("utm_source=guest_pass", 1765000000, 1765000300, true).install(application);
        assertEquals(List.of("utm_source=guest_pass 1765000000 1765000300 true"), fetch());
        // The connection is expected to be released after delivery, and the second fetch must
        // connect again and deliver the same values.
        assertTrue(bound().isEmpty());
        assertEquals(List.of("utm_source=guest_pass 1765000000 1765000300 true"), fetch());
    }

    @Test
    public void hasTellsARealReferrerFromAnEmptyOrUnsetOne() {
        installStore("utm_source=guest_pass");
        assertEquals("true utm_source=guest_pass", has());
        // Each of these unset-looking referrers is expected to give false while the string itself
        // is still passed back unchanged.
        for (String unset : new String[] {"(not set)", "utm_source=(not%20set)", "%20 %20", ""}) {
            installStore(unset);
            assertEquals("false " + unset, has());
        }
    }

    @Test
    public void hasIsFalseWithNullOnAnError() {
        assertEquals("false null", has());
    }

    @Test
    public void disposeDropsThePendingResult() {
        installStore("utm_source=guest_pass");
        Heard heard = new Heard();
        helper.fetchInstallReferrer(heard);
        // Disposing before the looper runs means the pending connection callbacks must reach no
        // listener and leave no binding behind.
        helper.dispose();
        idle();
        assertEquals(List.of(), heard.calls);
        assertTrue(bound().isEmpty());
    }

    @Test
    public void connectionFailuresReachTheListener() {
        assertEquals(List.of("Install Referrer API not supported on this device"), fetch());

        installStore("utm_source=guest_pass");
        // A throwing bindService is expected to surface as a connection-failed message carrying
        // the library's numeric code.
        shadowOf(application).setThrowInBindService(new SecurityException("refused"));
        assertEquals(List.of("Install Referrer connection failed: 4"), fetch());

        shadowOf(application).setThrowInBindService(null);
        shadowOf(application).declareComponentUnbindable(PlayStoreStandIn.SERVICE);
        assertEquals(List.of("Install Referrer service unavailable"), fetch());
    }

    @Test
    public void failedReadsReachTheListener() {
        new PlayStoreStandIn("utm_source=guest_pass", 1, 2, false) {
            @Override
            public Bundle c(Bundle request) throws RemoteException {
                throw new RemoteException("store crashed");
            }
        }.install(application);
        assertEquals(List.of("RemoteException: store crashed"), fetch());

        new PlayStoreStandIn("utm_source=guest_pass", 1, 2, false) {
            @Override
            public Bundle c(Bundle request) {
                return null;
            }
        }.install(application);
        // A null answer is only pinned by its "Exception: " prefix, since the rest of the message
        // is not fixed by this test.
        List<String> calls = fetch();
        assertEquals(1, calls.size());
        assertTrue(calls.get(0), calls.get(0).startsWith("Exception: "));
    }

    @Test
    public void aSecondFetchWhilePendingMovesTheResultAndADisconnectBuildsANewClient() {
        installStore("utm_source=guest_pass");
        Heard first = new Heard();
        Heard second = new Heard();
        helper.fetchInstallReferrer(first);
        helper.fetchInstallReferrer(second);
        // Both fetches share one binding, and only the listener registered last hears the result.
        assertEquals(1, bound().size());
        idle();
        assertEquals(List.of(), first.calls);
        assertEquals(List.of("utm_source=guest_pass 1 2 false"), second.calls);

        // The store goes away while a fetch is pending: the next fetch binds a new client.
        helper.fetchInstallReferrer(first);
        // Calling the recorded connection directly plays the store dropping, so the next fetch
        // must bind a second connection.
        bound().get(0).onServiceDisconnected(PlayStoreStandIn.SERVICE);
        helper.fetchInstallReferrer(second);
        assertEquals(2, bound().size());
    }
}
