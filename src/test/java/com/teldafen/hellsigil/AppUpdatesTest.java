/*
 * Robolectric tests for the in-app update bridge that the page reaches as HellSigilUpdates, run
 * against Play Core's FakeAppUpdateManager, which is put in by reflection. Each test starts
 * MainActivity through GameHost and sets the version code the fake store offers. It then fires the
 * page-load callback, which starts a check and raises an offer dialog. It presses dialog buttons
 * and checks which Play flow or store intent follows. The tests cover a flexible install that
 * waits for the page to confirm it saved, the immediate fallback, throttled and day-long hidden
 * offers, and falling back to store links.
 */
package com.teldafen.hellsigil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameHost.class)
public class AppUpdatesTest {
    /**
     * The first half has the page answer "false" when asked to save, so no install starts and a
     * toast is shown instead. The second half shows that a later manual check can reach the same
     * save request again, and "true" lets the install go ahead.
     */
    @Test public void offersAnUpdateThenInstallsItOnceThePageHasSavedProgress() throws Exception {
        MainActivity activity = GameHost.start().get();
        AppUpdates updates = updates(activity);
        assertTrue(updates.enabled());
        assertEquals("1.0", updates.version());
        FakeAppUpdateManager store = fakeStore(activity);
        // Offers version code 2 with the fake's default update types, so the flexible flow is
        // allowed; the app itself reports version name "1.0".
        store.setUpdateAvailable(2);
        GameHost.pageLoaded(activity);
        GameHost.click(AlertDialog.BUTTON_POSITIVE);
        // The fake shows its confirmation dialog only for a flexible flow, so this proves the
        // flexible type was chosen.
        assertTrue(store.isConfirmationDialogVisible());
        store.userAcceptsUpdate();
        store.downloadStarts();
        store.downloadCompletes();
        // Lets the DOWNLOADED state, delivered to the listener registered in fakeStore, post the
        // install prompt that the next click accepts.
        GameHost.idle();
        GameHost.click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(GameHost.lastScript().contains("window.HellSigilPrepareUpdate()"));
        // Plays the page's reply by feeding "false" to the callback of the last evaluateJavascript
        // call, which was the HellSigilPrepareUpdate request.
        shadowOf(GameHost.webView(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        GameHost.idle();
        assertFalse(store.isInstallSplashScreenVisible());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("진행 상황을 저장하지 못해"));

        // A manual check after the failed save offers the install again.
        updates.check();
        GameHost.idle();
        GameHost.click(AlertDialog.BUTTON_POSITIVE);
        shadowOf(GameHost.webView(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        GameHost.idle();
        // The splash screen shows that completeUpdate ran only after the page answered "true".
        assertTrue(store.isInstallSplashScreenVisible());
    }

    @Test public void startsAnImmediateFlowWhenAFlexibleOneIsNotAllowed() throws Exception {
        MainActivity activity = GameHost.start().get();
        FakeAppUpdateManager store = fakeStore(activity);
        // Allows only the IMMEDIATE type, so accepting the offer must open the immediate flow
        // rather than the flexible one.
        store.setUpdateAvailable(2, AppUpdateType.IMMEDIATE);
        GameHost.pageLoaded(activity);
        GameHost.click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(store.isImmediateFlowVisible());
    }

    /**
     * A declined offer is not shown again by a quick pause and resume, even for the newer code 3.
     * A fresh start offering the declined code 2 stays hidden, yet a manual check shows it. Code 3
     * is offered on start within the same day. Once offered-at is moved back a full day, code 3 is
     * offered again.
     */
    @Test public void throttlesAutomaticChecksAndHidesADeclinedOfferForADay() throws Exception {
        ActivityController<MainActivity> controller = GameHost.start();
        FakeAppUpdateManager store = fakeStore(controller.get());
        store.setUpdateAvailable(2);
        GameHost.pageLoaded(controller.get());
        GameHost.click(AlertDialog.BUTTON_NEGATIVE);
        store.setUpdateAvailable(3);
        // Pausing and resuming would give the app a chance to check again; the next assertion
        // expects no visible dialog.
        controller.pause().resume();
        GameHost.idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // SharedPreferences last for the whole test, so the new activity still sees the decline
        // recorded above.
        MainActivity declined = offerOnStart(2);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        updates(declined).check();
        GameHost.idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        GameHost.click(AlertDialog.BUTTON_NEGATIVE);
        offerOnStart(3);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        GameHost.click(AlertDialog.BUTTON_NEGATIVE);
        // 24 * 60 * 60 * 1000 = 86,400,000 ms moves offered-at back exactly one day; commit writes
        // it before the next start reads it.
        declined.getSharedPreferences("app-updates", 0).edit()
            .putLong("offered-at", System.currentTimeMillis() - 24L * 60 * 60 * 1000).commit();
        offerOnStart(3);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /**
     * No fake store is installed here. The first click is expected to open the Play Store app by a
     * market URI. Once that can no longer resolve, the second click is expected to open the web
     * store page in a browser.
     */
    @Test public void opensTheStoreWhenPlayCannotBeAsked() {
        MainActivity activity = GameHost.start().get();
        GameHost.pageLoaded(activity);
        updates(activity).check();
        GameHost.idle();
        GameHost.click(AlertDialog.BUTTON_POSITIVE);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.teldafen.hellsigil"), market.getData());
        assertEquals("com.android.vending", market.getPackage());

        // With activity checking on, Robolectric throws for any intent no activity resolves, so
        // the market intent now fails.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=com.teldafen.hellsigil"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Registers a browser only for the https store URL, so that intent is the one left that
        // can start.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        updates(activity).check();
        GameHost.idle();
        GameHost.click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    /**
     * Fetches the bridge object the activity registered on its WebView under the page-facing name.
     */
    private static AppUpdates updates(MainActivity activity) {
        return (AppUpdates) GameHost.bridge(activity, "HellSigilUpdates");
    }

    /** Puts the library's own fake manager where the app keeps the real one. */
    private static FakeAppUpdateManager fakeStore(MainActivity activity) throws Exception {
        // Must run after the activity is set up, because it replaces state held by the
        // already-created bridge.
        FakeAppUpdateManager store = new FakeAppUpdateManager(activity);
        Field manager = AppUpdates.class.getDeclaredField("manager");
        Field listener = AppUpdates.class.getDeclaredField("listener");
        manager.setAccessible(true);
        listener.setAccessible(true);
        manager.set(updates(activity), store);
        // The fake reports install states only to listeners registered with it, so the app's own
        // listener is added to it again.
        store.registerListener((InstallStateUpdatedListener) listener.get(updates(activity)));
        return store;
    }

    /** Starts the app anew, with the store offering the given version, and loads the page. */
    private static MainActivity offerOnStart(int version) throws Exception {
        MainActivity activity = GameHost.start().get();
        // The offer is set before the page load because the load is what triggers the automatic
        // check.
        fakeStore(activity).setUpdateAvailable(version);
        GameHost.pageLoaded(activity);
        return activity;
    }
}
