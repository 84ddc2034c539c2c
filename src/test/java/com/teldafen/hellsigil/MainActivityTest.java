/*
 * Robolectric tests for MainActivity as the host of the game's WebView. They check the launcher
 * entry, the missing action bar, the start page, the four page bridges and the system-bar insets
 * applied as padding. They call the WebViewClient directly to test what shouldInterceptRequest
 * serves from the assets and which URLs shouldOverrideUrlLoading lets through. Lifecycle tests
 * check that pause, resume and activity results reach the page and the bridges, and that the
 * WebView is torn down on destroy. Others cover the privacy-policy link and the test-only bridge.
 */
package com.teldafen.hellsigil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameHost.class)
public class MainActivityTest {
    /**
     * The page is served under /game/ on the appassets.androidplatform.net origin, the default
     * domain of androidx WebViewAssetLoader.
     */
    private static final String GAME = "https://appassets.androidplatform.net/game/";

    /**
     * Asserts that MainActivity is the first launcher activity in this package, has no action bar
     * and loads index.html with all four bridges. System-bar insets of 48 at the top and 24 at the
     * bottom must become the root's padding.
     */
    @Test public void startsEdgeToEdgeAndLoadsTheGamePageWithItsBridges() {
        MainActivity activity = GameHost.start().get();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(activity.getPackageName());
        assertEquals(MainActivity.class.getName(), activity.getPackageManager()
            .queryIntentActivities(launcher, 0).get(0).activityInfo.name);
        assertNull(activity.getActionBar());
        WebView view = GameHost.webView(activity);
        assertEquals(GAME + "index.html", shadowOf(view).getLastLoadedUrl());
        for (String name : new String[] {"HellSigilCloud", "HellSigilAds", "HellSigilLinks", "HellSigilUpdates"}) {
            assertNotNull(name, GameHost.bridge(activity, name));
        }
        // The WebView's parent is the root that takes the padding, not the content FrameLayout.
        View root = (View) view.getParent();
        ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 48, 0, 24)).build());
        assertEquals(48, root.getPaddingTop());
        assertEquals(24, root.getPaddingBottom());
    }

    @Test public void servesTheGamePageFromTheAssets() throws IOException {
        WebResourceResponse page = serve(GameHost.start().get(), GAME + "index.html");
        assertEquals("text/html", page.getMimeType());
        assertEquals("UTF-8", page.getEncoding());
        // Checking for window.HellCloud confirms the body served is the real game page.
        assertTrue(body(page).contains("window.HellCloud"));
    }

    /**
     * btn.png has a packed variant, so it is served as image/webp with the body "webp" and no text
     * encoding. bgm-battle.wav is served as audio/ogg. plain.png has no variant and comes back as
     * image/png with its own body.
     */
    @Test public void servesTheOptimizedVariantWhenPresentAndTheOriginalOtherwise() throws IOException {
        MainActivity activity = GameHost.start().get();
        WebResourceResponse packed = serve(activity, GAME + "assets/ui/btn.png");
        assertEquals("image/webp", packed.getMimeType());
        assertNull(packed.getEncoding());
        assertEquals("webp", body(packed));
        assertEquals("audio/ogg", serve(activity, GAME + "audio/bgm-battle.wav").getMimeType());
        WebResourceResponse original = serve(activity, GAME + "assets/ui/plain.png");
        assertEquals("image/png", original.getMimeType());
        assertEquals("png", body(original));
    }

    /**
     * Unknown types, missing files, other hosts, plain http and paths outside /game/ must all get
     * a 404 response rather than a null that lets the WebView fetch them.
     */
    @Test public void answersUnknownTypesMissingFilesAndOtherOriginsWith404() {
        MainActivity activity = GameHost.start().get();
        for (String url : new String[] {GAME + "notes.txt", GAME + "styles.css.map", GAME + "app.js",
            "https://example.com/game/index.html", "http://appassets.androidplatform.net/game/index.html",
            "https://appassets.androidplatform.net/index.html"}) {
            assertEquals(url, 404, serve(activity, url).getStatusCode());
        }
    }

    @Test public void letsOnlyTheGamePageLoad() {
        MainActivity activity = GameHost.start().get();
        WebViewClient client = shadowOf(GameHost.webView(activity)).getWebViewClient();
        // False means the WebView may load the URL; only the game's index.html is allowed.
        assertFalse(client.shouldOverrideUrlLoading(GameHost.webView(activity), request(GAME + "index.html")));
        assertTrue(client.shouldOverrideUrlLoading(GameHost.webView(activity), request(GAME + "other.html")));
        assertTrue(client.shouldOverrideUrlLoading(GameHost.webView(activity), request("https://example.com/")));
    }

    /**
     * Pause and resume reach the page as hell-sigil-pause and hell-sigil-resume events, and pause
     * also pauses the WebView. A failed update result shows the retry toast. A cancelled picker
     * result under the picker's code 7312 reaches the cloud bridge as "cancelled". After destroy,
     * the bridge raises nothing, and the WebView is destroyed and detached.
     */
    @Test public void passesLifecycleToThePageAndTheBridges() {
        ActivityController<MainActivity> controller = GameHost.start();
        MainActivity activity = controller.get();
        WebView view = GameHost.webView(activity);
        controller.pause();
        assertTrue(GameHost.lastScript().contains("'hell-sigil-pause'"));
        assertTrue(shadowOf(view).wasOnPauseCalled());
        controller.resume();
        assertTrue(GameHost.lastScript().contains("'hell-sigil-resume'"));

        activity.onActivityResult(AppUpdates.REQUEST, Activity.RESULT_FIRST_USER, null);
        assertEquals("업데이트가 완료되지 않았어요. 옵션에서 다시 시도해 주세요.", ShadowToast.getTextOfLatestToast());
        CloudSaves cloud = (CloudSaves) GameHost.bridge(activity, "HellSigilCloud");
        cloud.choose();
        GameHost.idle();
        activity.onActivityResult(7312, Activity.RESULT_CANCELED, null);
        assertTrue(GameHost.lastScript().contains("\"type\":\"cancelled\""));

        controller.pause().stop().destroy();
        // Scripts raised by the destroy steps are counted first, so only scripts raised by connect
        // itself could change the count.
        int raised = GameHost.scripts.size();
        cloud.connect();
        GameHost.idle();
        assertEquals(raised, GameHost.scripts.size());
        assertTrue(shadowOf(view).wasDestroyCalled());
        assertNull(view.getParent());
    }

    /**
     * With a browser able to resolve it, the link opens an ACTION_VIEW intent for the policy page.
     * Once activity checking makes that intent unresolvable, a toast asking the user to install a
     * browser is shown instead.
     */
    @Test public void opensThePrivacyPolicyOrToastsWhenNothingCan() {
        MainActivity activity = GameHost.start().get();
        MainActivity.PolicyLinks links = (MainActivity.PolicyLinks) GameHost.bridge(activity, "HellSigilLinks");
        links.openPrivacyPolicy();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://privacy-policy.example/privacy"), opened.getData());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        links.openPrivacyPolicy();
        assertEquals("웹 브라우저를 설치한 후 다시 시도해 주세요.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A fresh start without FLAG_DEBUGGABLE registers no HellSigilTest bridge. Setting the flag on
     * the shared application info before the second start makes it present and enabled.
     */
    @Test public void addsTheTestBridgeOnlyWhenDebuggable() {
        assertNull(GameHost.bridge(GameHost.start().get(), "HellSigilTest"));
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        MainActivity.TestBridge bridge =
            (MainActivity.TestBridge) GameHost.bridge(GameHost.start().get(), "HellSigilTest");
        assertTrue(bridge.enabled());
    }

    private static WebResourceResponse serve(MainActivity activity, String url) {
        WebView view = GameHost.webView(activity);
        // Calls the client's interceptor directly, bypassing any network, so the response is
        // exactly what the app builds.
        return shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request(url));
    }

    private static String body(WebResourceResponse response) throws IOException {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * A main-frame GET with a user gesture and no headers, so only the URL varies between calls.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
