/*
 * Hosts the game as a web page inside a full-screen WebView, answering every resource request from
 * the app's bundled assets under one fixed https origin, or with a 404. onCreate builds the view,
 * attaches the JavaScript bridges for cloud saves, rewarded ads, policy links and app updates, and
 * loads the game's index page. Each finished page load starts ads and update checks. Lifecycle
 * callbacks pass pause, resume, activity results and destruction on to the bridges and raise
 * matching window events in the page, all sharing the single WebView created here.
 */
package com.teldafen.hellsigil;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;

public final class MainActivity extends Activity {
    private static final String GAME_HOST = "appassets.androidplatform.net";
    private static final String GAME_PATH = "/game/";

    private WebView gameView;
    private CloudSaves cloudSaves;
    private RewardAds rewardAds;
    private AppUpdates appUpdates;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(0x15, 0x10, 0x1b));
        WindowCompat.enableEdgeToEdge(getWindow());
        WindowCompat.getInsetsController(getWindow(), root).setAppearanceLightStatusBars(false);
        WindowCompat.getInsetsController(getWindow(), root).setAppearanceLightNavigationBars(false);
        // Pads the root by the combined system bar, display cutout and keyboard insets so the
        // WebView stays clear of them under edge-to-edge; returning CONSUMED stops the insets from
        // reaching child views.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout()
                | WindowInsetsCompat.Type.ime());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        setContentView(root);
        gameView = new WebView(this);
        gameView.setBackgroundColor(Color.rgb(0x15, 0x10, 0x1b));
        WebSettings settings = gameView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File and content access are off because every game file arrives through the intercepted
        // asset origin instead.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setUseWideViewPort(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        cloudSaves = new CloudSaves(this, gameView);
        // Each bridge object is exposed to page scripts under the given global name; its
        // @JavascriptInterface methods are called off the main thread.
        gameView.addJavascriptInterface(cloudSaves, "HellSigilCloud");
        rewardAds = new RewardAds(this, gameView);
        gameView.addJavascriptInterface(rewardAds, "HellSigilAds");
        gameView.addJavascriptInterface(new PolicyLinks(), "HellSigilLinks");
        appUpdates = new AppUpdates(this, gameView);
        gameView.addJavascriptInterface(appUpdates, "HellSigilUpdates");
        // The test bridge is added only in debuggable builds, so page code can probe
        // window.HellSigilTest to tell those builds apart.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            gameView.addJavascriptInterface(new TestBridge(), "HellSigilTest");
        gameView.setWebViewClient(new WebViewClient() {
            // Runs after every page load, not just the first; rewardAds.start() ignores calls
            // after its first.
            @Override public void onPageFinished(WebView view, String url) {
                rewardAds.start();
                appUpdates.pageReady();
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels navigation, so the game's index page is the only URL the
                // WebView may navigate to.
                return !("https://" + GAME_HOST + GAME_PATH + "index.html")
                    .equals(request.getUrl().toString());
            }
            @Override public WebResourceResponse shouldInterceptRequest(
                WebView view, WebResourceRequest request) {
                // Called for every resource; openGameAsset never returns null, so no request falls
                // through to the network.
                return openGameAsset(request.getUrl());
            }
        });
        root.addView(gameView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ViewCompat.requestApplyInsets(root);
        gameView.loadUrl("https://" + GAME_HOST + GAME_PATH + "index.html");
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (cloudSaves != null) cloudSaves.onActivityResult(request, result, data);
        if (appUpdates != null) appUpdates.onActivityResult(request, result);
    }

    private WebResourceResponse openGameAsset(Uri uri) {
        String path = uri.getPath();
        if (!"https".equals(uri.getScheme()) || !GAME_HOST.equals(uri.getHost())
            || path == null || !path.startsWith(GAME_PATH)) return missingAsset();
        String relative = path.substring(GAME_PATH.length());
        String type = GameAssets.mime(relative);
        if (type == null) return missingAsset();
        // Prefer the optimized variant of the asset, falling back to the original
        String packed = GameAssets.optimized(relative);
        // When GameAssets.optimized names a different file, that file is served with its own MIME
        // type and no charset; if it cannot be opened, the IOException is swallowed and the
        // original asset is tried next.
        if (!relative.equals(packed)) try {
            return new WebResourceResponse(GameAssets.mime(packed), null, getAssets().open(packed));
        } catch (IOException ignored) {}
        try {
            // A charset is given only for text types and JSON; binary assets pass null.
            String encoding = type.startsWith("text/") || type.equals("application/json") ? "UTF-8" : null;
            return new WebResourceResponse(type, encoding, getAssets().open(relative));
        } catch (IOException ignored) {
            return missingAsset();
        }
    }

    /**
     * An empty body with status 404, so the page sees a failed load.
     */
    private WebResourceResponse missingAsset() {
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not found",
            Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    public static final class TestBridge {
        @JavascriptInterface public boolean enabled() { return true; }
    }

    /**
     * Non-static so it can reach the activity; the bridge call arrives off the UI thread, so the
     * browser launch is posted there and skipped if the activity is finishing or destroyed.
     */
    public final class PolicyLinks {
        @JavascriptInterface public void openPrivacyPolicy() {
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                try {
                    startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://privacy-policy.example/privacy")));
                } catch (ActivityNotFoundException e) {
                    // Shown when no app can open the link, asking the user to install a web
                    // browser and try again.
                    Toast.makeText(MainActivity.this,
                        "웹 브라우저를 설치한 후 다시 시도해 주세요.", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override protected void onPause() {
        appUpdates.pause();
        // The page is told to pause before the WebView itself is paused, while its scripts can
        // still run; onResume reverses the order, resuming the WebView before raising the resume
        // event.
        gameView.evaluateJavascript("window.dispatchEvent(new Event('hell-sigil-pause'))", null);
        gameView.onPause();
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        gameView.onResume();
        gameView.evaluateJavascript("window.dispatchEvent(new Event('hell-sigil-resume'))", null);
        appUpdates.resume();
    }

    @Override protected void onDestroy() {
        // Bridges are torn down before the WebView; RewardAds marks itself destroyed so its later
        // callbacks stop signalling the page.
        appUpdates.destroy();
        cloudSaves.destroy();
        rewardAds.destroy();
        ((FrameLayout) gameView.getParent()).removeView(gameView);
        gameView.destroy();
        super.onDestroy();
    }
}
