/*
 * Drives rewarded video ads for the page: it gathers user-messaging consent, initializes the ads
 * SDK lazily, loads and shows one ad per request, and reports results as hell-sigil-ad window
 * events whose detail is earned, closed, unavailable, privacy-updated or privacy-error. Each
 * show() takes a new request id, and callbacks act only while current() confirms that id is still
 * active, so late callbacks from an abandoned or timed-out request are ignored. destroy() bumps
 * the id and clears pending work.
 */
package com.teldafen.hellsigil;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.util.Arrays;

public final class RewardAds {
    private final Activity activity;
    private final WebView webView;
    /**
     * Main-thread handler that holds the 45-second show timeout.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ConsentInformation consent;
    private final boolean adsEnabled;
    private boolean started;
    private boolean initialized;
    private boolean busy;
    private boolean consentBusy;
    private boolean destroyed;
    /**
     * Volatile because isPrivacyOptionsRequired reads it on the JavaScript bridge thread.
     */
    private volatile boolean privacyRequired;
    /**
     * Id of the latest show request; a callback carrying an older id no longer passes current().
     */
    private int request;
    private Runnable timeout;

    RewardAds(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        adsEnabled = activity.getResources().getBoolean(R.bool.ads_enabled);
        consent = UserMessagingPlatform.getConsentInformation(activity);
    }

    /**
     * The started flag lets only the first live call do work. A non-empty comma-separated test
     * device id string is registered before consent is refreshed with no follow-up action.
     */
    void start() {
        if (started || !alive() || !adsEnabled) return;
        started = true;
        String ids = activity.getString(R.string.ad_test_device_ids);
        if (!ids.isEmpty()) MobileAds.setRequestConfiguration(new RequestConfiguration.Builder()
            .setTestDeviceIds(Arrays.asList(ids.split(","))).build());
        updateConsent(() -> {});
    }

    private boolean alive() {
        return !destroyed && !activity.isFinishing() && !activity.isDestroyed();
    }

    @JavascriptInterface public boolean isAvailable() { return adsEnabled; }

    @JavascriptInterface public boolean isPrivacyOptionsRequired() { return privacyRequired; }

    private void privacyChanged() {
        privacyRequired = consent.getPrivacyOptionsRequirementStatus()
            == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
        signal("privacy-updated");
    }

    /**
     * consentBusy stays true until one of the two callbacks runs, and show() reports unavailable
     * meanwhile. If the activity dies before the info update returns, the form step, the flag
     * reset and done are all skipped.
     */
    private void updateConsent(Runnable done) {
        consentBusy = true;
        consent.requestConsentInfoUpdate(activity,
            new ConsentRequestParameters.Builder().build(), () -> {
                if (!alive()) return;
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, form -> {
                    consentBusy = false;
                    privacyChanged();
                    done.run();
                });
            }, error -> {
                consentBusy = false;
                privacyChanged();
                done.run();
            });
    }

    @JavascriptInterface public void showPrivacyOptions() {
        activity.runOnUiThread(() -> {
            // Opens the form only when consent says privacy options are required and no ad or
            // consent flow is running; otherwise the call is dropped silently.
            if (!alive() || busy || consentBusy || !privacyRequired) return;
            consentBusy = true;
            UserMessagingPlatform.showPrivacyOptionsForm(activity, error -> {
                consentBusy = false;
                privacyChanged();
                if (error != null) signal("privacy-error");
            });
        });
    }

    @JavascriptInterface public void show() {
        activity.runOnUiThread(() -> {
            if (!alive() || busy) return;
            if (!adsEnabled) {
                signal("unavailable");
                return;
            }
            if (consentBusy) {
                signal("unavailable");
                return;
            }
            // Example: the third call gets id 3; if nothing finishes within 45000 ms the timeout
            // finishes request 3 as unavailable, clearing busy, so a later load callback for 3
            // fails current() and is ignored.
            busy = true;
            int id = ++request;
            timeout = () -> finish(id, "unavailable");
            handler.postDelayed(timeout, 45000);
            // If consent already allows ads, loading starts at once; otherwise consent is
            // refreshed, possibly showing the form, and checked again when done.
            if (consent.canRequestAds()) {
                initializeAndLoad(id);
                return;
            }
            updateConsent(() -> {
                if (!current(id)) return;
                if (consent.canRequestAds()) initializeAndLoad(id);
                else finish(id, "unavailable");
            });
        });
    }

    private boolean current(int id) { return alive() && busy && request == id; }

    private void initializeAndLoad(int id) {
        if (!current(id) || !consent.canRequestAds()) return;
        // Initialization is requested until its first completion sets initialized; the callback is
        // posted to the UI thread so the flag and load run there.
        if (initialized) load(id);
        else MobileAds.initialize(activity, status -> activity.runOnUiThread(() -> {
            initialized = true;
            if (current(id)) load(id);
        }));
    }

    private void load(int id) {
        if (!current(id) || !consent.canRequestAds()) {
            finish(id, "unavailable");
            return;
        }
        RewardedAd.load(activity, activity.getString(R.string.rewarded_ad_unit_id),
            new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                @Override public void onAdLoaded(RewardedAd ad) {
                    if (!current(id)) return;
                    // Once loaded the timeout is cancelled, so watching the ad has no time limit;
                    // the request then ends only when the ad is dismissed or fails to show.
                    if (timeout != null) handler.removeCallbacks(timeout);
                    ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override public void onAdDismissedFullScreenContent() {
                            finish(id, "closed");
                        }
                        @Override public void onAdFailedToShowFullScreenContent(AdError error) {
                            finish(id, "unavailable");
                        }
                    });
                    // A one-element array so the lambda can change it; it limits earned to one
                    // signal per shown ad.
                    boolean[] rewarded = {false};
                    ad.show(activity, reward -> {
                        if (!current(id) || rewarded[0]) return;
                        rewarded[0] = true;
                        signal("earned");
                    });
                }
                @Override public void onAdFailedToLoad(LoadAdError error) {
                    finish(id, "unavailable");
                }
            });
    }

    /**
     * Only the active request can finish, so each request emits at most one final outcome and
     * clears busy for the next show().
     */
    private void finish(int id, String outcome) {
        if (!current(id)) return;
        if (timeout != null) handler.removeCallbacks(timeout);
        busy = false;
        signal(outcome);
    }

    private void signal(String outcome) {
        if (!alive()) return;
        // The page listens for hell-sigil-ad and reads the outcome from event.detail.
        webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('hell-sigil-ad',"
            + "{detail:'" + outcome + "'}))", null);
    }

    void destroy() {
        destroyed = true;
        // Bumping the id makes every in-flight request fail current(), and removing all handler
        // messages drops the pending timeout.
        request++;
        handler.removeCallbacksAndMessages(null);
    }
}
