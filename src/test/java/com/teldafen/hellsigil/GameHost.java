package com.teldafen.hellsigil;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: starts MainActivity as the launcher does and, as the WebView's shadow, records
 * every script the app hands the page.
 */
@Implements(WebView.class)
public class GameHost extends ShadowWebView {
    static final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
    }

    static ActivityController<MainActivity> start() {
        scripts.clear();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static WebView webView(MainActivity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        return (WebView) ((FrameLayout) content.getChildAt(0)).getChildAt(0);
    }

    static Object bridge(MainActivity activity, String name) {
        return shadowOf(webView(activity)).getJavascriptInterface(name);
    }

    /** Finishes the page load as the WebView would, then runs what it set off. */
    static void pageLoaded(MainActivity activity) {
        WebView view = webView(activity);
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        idle();
    }

    /** Presses a button of the dialog shown last and runs what it set off. */
    static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    static String lastScript() {
        return scripts.get(scripts.size() - 1);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The details of the hell-sigil-ad events raised so far, in order. */
    static List<String> adEvents() {
        List<String> details = new ArrayList<>();
        for (String script : scripts) {
            int at = script.indexOf("{detail:'");
            if (script.contains("'hell-sigil-ad'") && at >= 0) {
                details.add(script.substring(at + 9, script.indexOf('\'', at + 9)));
            }
        }
        return details;
    }
}
