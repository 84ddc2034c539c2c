/*
 * Robolectric tests for the HellSigilAds bridge, which shows rewarded ads after a consent step.
 * Each test starts MainActivity, usually loads the page and then calls the bridge. It compares the
 * details of 'hell-sigil-ad' events the page received, which GameHost.adEvents extracts from the
 * recorded scripts. Some tests repoint resource ids for ads_enabled or the ad unit id, and @After
 * puts them back. Others go offline or advance the clock to reach the failure paths.
 */
package com.teldafen.hellsigil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameHost.class)
public class RewardAdsTest {
    private final int adsEnabled = R.bool.ads_enabled;
    private final int unitId = R.string.rewarded_ad_unit_id;

    @After public void restoreResources() {
        R.bool.ads_enabled = adsEnabled;
        R.string.rewarded_ad_unit_id = unitId;
    }

    /**
     * After consent from the page load, one show must raise "earned" exactly once and end with
     * "closed".
     */
    @Test public void showsAnAdAfterConsentAndReportsTheRewardOnceThenTheClose() {
        MainActivity activity = GameHost.start().get();
        GameHost.pageLoaded(activity);
        RewardAds ads = ads(activity);
        assertTrue(ads.isAvailable());
        ads.show();
        GameHost.idle();
        List<String> events = GameHost.adEvents();
        assertEquals(1, Collections.frequency(events, "earned"));
        assertEquals("closed", events.get(events.size() - 1));
    }

    /**
     * Privacy options are needed only after the page load has run consent. Showing them leaves two
     * "privacy-updated" events, and with no network the last event is "privacy-error".
     */
    @Test public void showsPrivacyOptionsOnceConsentIsKnown() {
        MainActivity activity = GameHost.start().get();
        RewardAds ads = ads(activity);
        assertFalse(ads.isPrivacyOptionsRequired());
        GameHost.pageLoaded(activity);
        assertTrue(ads.isPrivacyOptionsRequired());
        ads.showPrivacyOptions();
        GameHost.idle();
        assertEquals(List.of("privacy-updated", "privacy-updated"), GameHost.adEvents());

        offline();
        ads.showPrivacyOptions();
        GameHost.idle();
        assertEquals("privacy-error", last());
    }

    @Test public void isUnavailableWhenAdsAreDisabled() {
        // Points ads_enabled at a framework boolean that the next line checks is false.
        R.bool.ads_enabled = android.R.bool.config_perDisplayFocusEnabled;
        assertFalse(RuntimeEnvironment.getApplication().getResources().getBoolean(R.bool.ads_enabled));
        MainActivity activity = GameHost.start().get();
        GameHost.pageLoaded(activity);
        assertFalse(ads(activity).isAvailable());
        ads(activity).show();
        GameHost.idle();
        // The event list holds only "unavailable", so no consent event is raised when ads are off.
        assertEquals(List.of("unavailable"), GameHost.adEvents());
    }

    @Test public void isUnavailableWhileConsentIsBusyOrWhenItCannotBeHad() {
        MainActivity activity = GameHost.start().get();
        WebView view = GameHost.webView(activity);
        // The page load is fired without idling, so consent is still running when show is called
        // and must report "unavailable" at once.
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        ads(activity).show();
        assertEquals(List.of("unavailable"), GameHost.adEvents());
        GameHost.idle();

        MainActivity offline = GameHost.start().get();
        // Clearing the stored consent and going offline means consent cannot be obtained, so show
        // ends in "unavailable".
        RuntimeEnvironment.getApplication().getSharedPreferences("ump-consent", 0).edit().clear().commit();
        offline();
        ads(offline).show();
        GameHost.idle();
        assertEquals(List.of("privacy-updated", "unavailable"), GameHost.adEvents());
    }

    @Test public void isUnavailableWhenTheAdFailsToLoad() {
        // Repoints the ad unit id at another string resource; the test expects the ad load to fail
        // and report "unavailable".
        R.string.rewarded_ad_unit_id = R.string.ad_test_device_ids;
        MainActivity activity = GameHost.start().get();
        GameHost.pageLoaded(activity);
        ads(activity).show();
        GameHost.idle();
        assertEquals("unavailable", last());
    }

    @Test public void givesUpAfterFortyFiveSeconds() {
        MainActivity activity = GameHost.start().get();
        GameHost.pageLoaded(activity);
        ads(activity).show();
        // Moving the clock 45 seconds past the request before idling makes the bridge give up, so
        // no "earned" or "closed" follows.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(45));
        GameHost.idle();
        assertEquals(List.of("privacy-updated", "unavailable"), GameHost.adEvents());
    }

    private static RewardAds ads(MainActivity activity) {
        return (RewardAds) GameHost.bridge(activity, "HellSigilAds");
    }

    private static String last() {
        // Fails if no ad event has been raised yet.
        List<String> events = GameHost.adEvents();
        return events.get(events.size() - 1);
    }

    private static void offline() {
        // A null active network makes the app see no connection.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
            .setActiveNetworkInfo(null);
    }
}
