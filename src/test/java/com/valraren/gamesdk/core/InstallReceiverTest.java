/*
 * What the SDK learns about the install: the Play Store's referrer broadcast (InstallReceiver) and
 * the advertising id (AdsIdTask, started by the SDK's init) end up in the SDK's preferences.
 */
package com.valraren.gamesdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.valraren.gamesdk.helper.SplayPrefHelper;
import com.valraren.testing.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallReceiverTest {
    /**
     * Sends the install-referrer broadcast to this app's own package and then runs the main
     * looper. The receiver has therefore written the preferences before they are read back.
     */
    private static SplayPrefHelper referred(String referrer) {
        GameRun.app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(GameRun.app().getPackageName()).putExtra("referrer", referrer));
        // Without this step the broadcast would still be queued, and the preferences would show
        // the values from before it.
        GameRun.idle();
        return SplayPrefHelper.Companion.getInstance(GameRun.app());
    }

    @Test
    public void referrerBroadcastStoresReferralAndAgency() {
        GameRun.newProcess();
        // The referrer arrives URL-encoded: %3D decodes to = and %26 to &. The decoded query is
        // stored as the referrer, and its utm_source value, agency42, becomes the agency id.
        SplayPrefHelper prefs = referred("utm_source%3Dagency42%26utm_medium%3Dcpc");
        assertEquals("utm_source=agency42&utm_medium=cpc", prefs.getReferrer());
        assertEquals("agency42", prefs.getAgencyId());
    }

    @Test
    public void malformedReferralStoresNothingAndMissingSourceKeepsDefaultAgency() {
        GameRun.newProcess();
        // "gclid" has no = sign, and the whole referrer is then rejected, so the stored referrer
        // stays empty.
        SplayPrefHelper prefs = referred("utm_medium%3Dcpc%26gclid");
        assertEquals("", prefs.getReferrer());
        // A well-formed referrer without utm_source is stored, but the agency id keeps its empty
        // default.
        prefs = referred("utm_medium%3Dcpc");
        assertEquals("utm_medium=cpc", prefs.getReferrer());
        assertEquals("", prefs.getAgencyId());
    }

    @Test
    public void sdkInitStoresTheAdvertisingId() {
        GameRun.launchGame();
        SplayPrefHelper prefs = SplayGameSDK.Companion.getInstance().getPreferenceHelper();
        // The advertising id is fetched asynchronously after init, so the test idles until the
        // preference equals STANDIN_ADVERTISING_ID instead of checking once.
        assertTrue(GameRun.idleUntil(() -> AdvertisingIdClient.STANDIN_ADVERTISING_ID.equals(prefs.getGoogleAdvertising())));
    }
}
