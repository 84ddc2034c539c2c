/*
 * Drives in-app updates through the Play Core AppUpdateManager for an activity that hosts a
 * WebView, and exposes enabled, version and check to page script. The host activity is expected to
 * call pageReady, resume, pause, onActivityResult and destroy. A check runs only after both
 * pageReady and resume have set their flags. It queries update info and then does one of three
 * things: offers to install an update that has already downloaded, shows an offer dialog that
 * leads to begin and launch, or falls back to a dialog that opens the store. The checking,
 * flowOpen and dialog state stop checkNow from starting while a query is pending, a flow is open
 * or a dialog is showing.
 */
package com.teldafen.hellsigil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

public final class AppUpdates {
    /**
     * Request code passed to startUpdateFlowForResult; onActivityResult ignores results that carry
     * any other code.
     */
    static final int REQUEST = 7031;
    private final Activity activity;
    private final WebView view;
    private final AppUpdateManager manager;
    private final SharedPreferences preferences;
    private final InstallStateUpdatedListener listener;
    /**
     * The one dialog currently shown. show refuses to create another while this is non-null, and
     * its dismiss listener sets it back to null.
     */
    private AlertDialog dialog;
    private boolean resumed;
    private boolean ready;
    private boolean checking;
    private boolean flowOpen;
    private boolean downloaded;
    private boolean installing;
    private boolean destroyed;
    /**
     * Set when the user declines or cancels the install prompt; after that, offerInstall returns
     * early for automatic calls and only explicit ones show the prompt.
     */
    private boolean downloadDeferred;
    /**
     * Millisecond time at which the last query started, zero before the first; checkNow uses it to
     * limit automatic checks to one per 60 seconds.
     */
    private long lastCheck;

    AppUpdates(Activity activity, WebView view) {
        this.activity = activity;
        this.view = view;
        this.manager = AppUpdateManagerFactory.create(activity);
        this.preferences = activity.getSharedPreferences("app-updates", Context.MODE_PRIVATE);
        // On DOWNLOADED the listener records the download and prompts non-explicitly, so a
        // deferred prompt stays hidden; on FAILED it clears flowOpen so later checks are no longer
        // blocked.
        this.listener = state -> {
            if (!alive()) return;
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                downloaded = true;
                offerInstall(false);
            } else if (state.installStatus() == InstallStatus.FAILED) {
                flowOpen = false;
                toast("업데이트를 받지 못했어요. 옵션에서 다시 확인해 주세요.");
            }
        };
        // Stays registered until destroy unregisters it.
        manager.registerListener(listener);
    }

    @JavascriptInterface
    public boolean enabled() {
        // Updates run only under this exact package name; checkNow returns early otherwise, so a
        // build under another id never queries Play.
        return "com.teldafen.hellsigil".equals(activity.getPackageName());
    }

    @JavascriptInterface
    public String version() {
        try {
            // Any failure, including a missing package, gives script an empty string instead of an
            // exception.
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception error) {
            return "";
        }
    }

    @JavascriptInterface
    public void check() {
        // JavascriptInterface methods run on a WebView background thread, so the check is posted
        // to the UI thread, where the dialogs and shared flags are used.
        activity.runOnUiThread(() -> checkNow(true));
    }

    void pageReady() {
        ready = true;
        // ready is set before the call, so the check runs when resume has already happened, and
        // otherwise waits for resume.
        checkNow(false);
    }

    void resume() {
        resumed = true;
        checkNow(false);
    }

    void pause() {
        resumed = false;
    }

    private boolean alive() {
        return !destroyed && !activity.isFinishing() && !activity.isDestroyed();
    }

    private void toast(String message) {
        if (alive()) Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    private void checkNow(boolean explicit) {
        // Each guard leaves the call a no-op; in particular, nothing new starts while a dialog is
        // open or an update flow is active.
        if (!alive() || !resumed || !ready || !enabled() || checking || flowOpen || dialog != null) return;
        if (downloaded) {
            offerInstall(explicit);
            return;
        }
        long now = System.currentTimeMillis();
        // Example: lastCheck 1,000,000 and now 1,030,000 give a gap of 30,000 ms, which is under
        // 60,000, so an automatic check returns; explicit checks skip this throttle.
        if (!explicit && lastCheck > 0 && now - lastCheck < 60_000) return;
        checking = true;
        // Stamped when the query starts, not when it succeeds, so a failed query still throttles
        // the next automatic check.
        lastCheck = now;
        manager.getAppUpdateInfo()
                .addOnSuccessListener(info -> {
                    // Cleared first, so that a later return (for example after a pause while the
                    // query was pending) cannot leave checks blocked.
                    checking = false;
                    if (!alive() || !resumed) return;
                    // An update downloaded earlier is offered for installation right away.
                    if (info.installStatus() == InstallStatus.DOWNLOADED) {
                        downloaded = true;
                        offerInstall(explicit);
                    } else if (info.installStatus() == InstallStatus.DOWNLOADING
                            || info.installStatus() == InstallStatus.PENDING) {
                        if (explicit) {
                            toast("업데이트를 다운로드하고 있어요. 게임은 계속할 수 있습니다.");
                        }
                    } else if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                        // An update the app already started is continued as an immediate flow,
                        // with no prompt.
                        launch(info, AppUpdateType.IMMEDIATE);
                    } else if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                        int version = info.availableVersionCode();
                        // Explicit checks always show the offer. Automatic ones ask
                        // UpdateReminder.suppressed, passing the available version, the last
                        // offered version (0 if none) and the time of that offer.
                        if (explicit || !UpdateReminder.suppressed(version,
                                preferences.getInt("offered-version", 0), now,
                                preferences.getLong("offered-at", 0))) {
                            // Stored before show, so the reminder state advances even if show then
                            // declines because the activity paused or a dialog is already open.
                            preferences.edit().putInt("offered-version", version)
                                    .putLong("offered-at", now).apply();
                            show(new AlertDialog.Builder(activity)
                                    .setTitle("새 버전이 준비됐어요")
                                    .setMessage("개선된 전투와 최신 콘텐츠를 이용하려면 업데이트해 주세요. 지금 받거나 나중에 할 수 있습니다.")
                                    .setPositiveButton("업데이트", (d, w) -> begin())
                                    .setNegativeButton("나중에", null));
                        }
                    } else if (explicit) {
                        toast("현재 계정에서 받을 수 있는 최신 버전입니다.");
                    }
                })
                .addOnFailureListener(error -> {
                    checking = false;
                    // A failed automatic check stays silent; only an explicit check shows the
                    // store fallback.
                    if (explicit && alive() && resumed) {
                        storeFallback("업데이트를 확인하지 못했어요. 네트워크 연결을 확인하거나 Play 스토어에서 확인해 주세요.");
                    }
                });
    }

    private void begin() {
        // Queries again after the user accepts, because the state may have changed while the
        // dialog was open. It prefers a flexible flow, then an immediate one, then the store page.
        manager.getAppUpdateInfo()
                .addOnSuccessListener(info -> {
                    if (!alive() || !resumed) return;
                    if (info.installStatus() == InstallStatus.DOWNLOADED) {
                        downloaded = true;
                        offerInstall(true);
                    } else if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                        if (info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                            launch(info, AppUpdateType.FLEXIBLE);
                        } else if (info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                            launch(info, AppUpdateType.IMMEDIATE);
                        } else openStore();
                    } else {
                        toast("업데이트 상태가 변경됐어요. 잠시 후 다시 확인해 주세요.");
                    }
                })
                .addOnFailureListener(error -> {
                    if (alive() && resumed) {
                        storeFallback("업데이트를 시작하지 못했어요. Play 스토어에서 확인할 수 있습니다.");
                    }
                });
    }

    private void launch(AppUpdateInfo info, int type) {
        try {
            // flowOpen follows whether the flow actually started; while it is true, checkNow does
            // nothing until onActivityResult or a FAILED install state clears it.
            flowOpen = manager.startUpdateFlowForResult(info, activity,
                    AppUpdateOptions.newBuilder(type).build(), REQUEST);
            if (!flowOpen) storeFallback("Play 스토어에서 업데이트를 진행해 주세요.");
        } catch (Exception error) {
            flowOpen = false;
            storeFallback("Play 스토어에서 업데이트를 진행해 주세요.");
        }
    }

    private void offerInstall(boolean explicit) {
        // installing blocks a second prompt while progress is being saved and completeUpdate is
        // pending.
        if (!alive() || !resumed || dialog != null || installing) return;
        if (!explicit && downloadDeferred) return;
        show(new AlertDialog.Builder(activity)
                .setTitle("업데이트 다운로드 완료")
                .setMessage("진행 상황을 저장한 뒤 게임을 다시 시작하면 새 버전이 적용됩니다.")
                .setPositiveButton("저장 후 적용", (d, w) -> {
                    // Set before the script runs, so the prompt cannot reappear during the
                    // asynchronous save.
                    installing = true;
                    // evaluateJavascript returns the result JSON-encoded, so a boolean true
                    // arrives as the string "true". A missing HellSigilPrepareUpdate gives
                    // Boolean(undefined), which is false, so the install stops.
                    view.evaluateJavascript("""
                            Boolean(window.HellSigilPrepareUpdate && window.HellSigilPrepareUpdate())""", value -> {
                        if (!alive()) return;
                        if (!"true".equals(value)) {
                            installing = false;
                            toast("진행 상황을 저장하지 못해 업데이트 적용을 멈췄어요. "
                                    + "잠시 후 다시 시도해 주세요.");
                            return;
                        }
                        // Only failure is handled here; it clears installing so the prompt can be
                        // offered again.
                        manager.completeUpdate().addOnFailureListener(error -> {
                            installing = false;
                            toast("적용하지 못했어요. 옵션에서 다시 시도해 주세요.");
                        });
                    });
                })
                .setNegativeButton("나중에", (d, w) -> {
                    downloadDeferred = true;
                })
                .setOnCancelListener(d -> downloadDeferred = true));
    }

    private void show(AlertDialog.Builder builder) {
        // Rechecked here because builders are made in async callbacks; the dismiss listener frees
        // the slot for later dialogs and checks.
        if (alive() && resumed && dialog == null) {
            dialog = builder.create();
            dialog.setOnDismissListener(d -> dialog = null);
            dialog.show();
        }
    }

    private void storeFallback(String message) {
        // Every fallback message uses the same two-button dialog, and only the positive button
        // leads to openStore.
        show(new AlertDialog.Builder(activity)
                .setTitle("업데이트 확인")
                .setMessage(message)
                .setPositiveButton("Play 스토어", (d, w) -> openStore())
                .setNegativeButton("닫기", null));
    }

    private void openStore() {
        if (!alive()) return;
        try {
            // Tries the Play Store app first through a market URI pinned to its package. If
            // nothing handles that, it opens the web listing in any handler, and if that also
            // fails it shows a toast.
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + activity.getPackageName()))
                    .setPackage("com.android.vending"));
        } catch (ActivityNotFoundException missingMarket) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id="
                                + activity.getPackageName())));
            } catch (ActivityNotFoundException missingBrowser) {
                toast("Play 스토어를 열 수 없습니다.");
            }
        }
    }

    void onActivityResult(int request, int result) {
        if (request != REQUEST) return;
        flowOpen = false;
        // A cancel is silent; any result other than OK or cancelled shows a toast that points to
        // the options retry.
        if (result != Activity.RESULT_OK && result != Activity.RESULT_CANCELED) {
            toast("업데이트가 완료되지 않았어요. 옵션에서 다시 시도해 주세요.");
        }
    }

    void destroy() {
        // After this, alive is false, so pending task callbacks and the listener do nothing.
        destroyed = true;
        manager.unregisterListener(listener);
        if (dialog != null) dialog.dismiss();
    }
}
