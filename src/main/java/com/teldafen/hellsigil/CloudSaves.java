/*
 * Connects a WebView game to Play Games Saved Games through a JavaScript bridge whose calls are
 * reposted to the main thread. Each cloud action first passes authenticate, which signs in, reads
 * the player ID and checks it against the stored owner before running its follow-up. Requests are
 * serialized by busy and numbered by epoch, and every async callback checks current(epoch), so
 * late or superseded replies are dropped. finish clears busy, bumps epoch and reports a type, data
 * and message object to window.HellCloud.receive. A loaded save waits in pendingRestorePlayer and
 * pendingRestoreData until the page echoes it back through confirmRestored, which only then turns
 * auto save back on for that player.
 */
package com.teldafen.hellsigil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public final class CloudSaves {
    /**
     * Request code that lets onActivityResult pick out the snapshot picker's result; results with
     * any other code return false so the host activity handles them.
     */
    private static final int SNAPSHOT_PICKER_REQUEST = 7312;
    /**
     * 2 MiB cap, counted in UTF-8 bytes, applied to validated save JSON and to backup files read
     * back by recoverConflict.
     */
    private static final int MAX_SAVE_BYTES = 2 * 1024 * 1024;
    private final Activity activity;
    private final WebView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SharedPreferences prefs;
    private final boolean configured;
    /**
     * Volatile because bridge methods such as confirmRestored run on the WebView's JavaScript
     * thread, not the main thread.
     */
    private volatile boolean destroyed;
    /**
     * busy and epoch are only touched on the main thread, through handler posts and Task
     * listeners, so they need no locking.
     */
    private boolean busy;
    private int epoch;
    /**
     * -1 means no picker is open; otherwise it holds the epoch of the request that launched it,
     * and busy stays true until the result arrives.
     */
    private int pickerEpoch = -1;
    private String player = "";
    /**
     * Set on the main thread when a save is loaded and read from the JavaScript thread in
     * confirmRestored, hence volatile.
     */
    private volatile String pendingRestorePlayer = "";
    private volatile String pendingRestoreData = "";

    public CloudSaves(Activity activity, WebView view) {
        this.activity = activity;
        this.view = view;
        prefs = activity.getSharedPreferences("hell_cloud", Activity.MODE_PRIVATE);
        // The whole resource string must be digits with no leading zero and at least two
        // characters, so "" or "0" leaves every cloud path reporting unconfigured and the SDK
        // uninitialized.
        configured = activity.getString(R.string.pgs_project_id).matches("[1-9][0-9]+");
        if (configured) PlayGamesSdk.initialize(activity);
    }

    @JavascriptInterface public boolean configured() { return configured; }

    @JavascriptInterface public boolean autoEnabled() { return configured && prefs.getBoolean("enabled", false); }

    @JavascriptInterface public void connect() {
        // Interactive sign-in; the message depends on whether auto save was already on.
        handler.post(() -> authenticate(true, () -> finish("connected", "",
            prefs.getBoolean("enabled", false) ? "Google 계정 연결됨 · 자동 저장 켜짐" : "Google 계정 연결됨. 기존 기록은 불러오기에서 선택하거나 현재 진행을 계정에 저장하세요.")));
    }

    @JavascriptInterface public void disable() {
        // Applied right away, but uploads that already passed the enabled check still run to
        // completion.
        prefs.edit().putBoolean("enabled", false).apply();
        handler.post(() -> emit("disabled", "", "자동 계정 저장을 껐습니다. 이미 진행 중인 요청은 완료될 수 있습니다."));
    }

    @JavascriptInterface public boolean confirmRestored(String data) {
        // Only the exact string delivered by the last "loaded" event is accepted; any other
        // string, or no pending restore, returns false and leaves prefs untouched.
        if (destroyed || pendingRestorePlayer.isEmpty() || !pendingRestoreData.equals(data)) return false;
        // commit is synchronous, so the return value tells the page whether owner and enabled were
        // actually persisted.
        boolean ok = prefs.edit()
            .putString("owner", pendingRestorePlayer)
            .putBoolean("enabled", true)
            .commit();
        pendingRestorePlayer = "";
        pendingRestoreData = "";
        return ok;
    }

    @JavascriptInterface public void save(String data, boolean confirm) {
        handler.post(() -> {
            // Automatic saves (confirm false) stop silently while auto save is off or a loaded
            // save awaits confirmation, so a background save cannot replace the cloud copy before
            // the user accepts the restore.
            if (!confirm && (!prefs.getBoolean("enabled", false) || !pendingRestoreData.isEmpty())) return;
            if (!valid(data)) {
                emit("error", "", "저장 데이터 형식을 확인할 수 없습니다.");
                return;
            }
            // confirm also sets interactivity: a manual save may show sign-in UI, while an
            // automatic one only checks an existing sign-in.
            authenticate(confirm, () -> {
                if (!confirm) {
                    upload(data);
                    return;
                }
                // Captured after authenticate bumped epoch, so a button press after a timeout or
                // another finish is ignored.
                int requestEpoch = epoch;
                new AlertDialog.Builder(activity)
                    .setTitle("구글 계정에 저장")
                    .setMessage("Play 게임즈 플레이어 ID로 계정을 확인하고, 진행 상황·보유 재화·헌터·장비·게임 설정을 Google의 Saved Games에 전송합니다. 동의하면 이후 주기적으로 자동 저장합니다. 다른 기기의 저장은 유지됩니다.\n\n옵션에서 자동 저장을 끌 수 있습니다. 끄거나 앱을 삭제해도 이미 Google에 저장된 데이터는 삭제되지 않습니다. 동의하지 않아도 기기에서 계속 플레이할 수 있습니다.")
                    .setPositiveButton("저장", (dialog, which) -> {
                        if (!current(requestEpoch)) return;
                        // Binds auto save to this player ID; identity later stops auto save if a
                        // different account signs in.
                        prefs.edit().putString("owner", player).putBoolean("enabled", true).apply();
                        upload(data);
                    })
                    .setNegativeButton("취소", (dialog, which) -> finish("cancelled", "", "취소했습니다."))
                    .setOnCancelListener(dialog -> finish("cancelled", "", "취소했습니다."))
                    .show();
            });
        });
    }

    @JavascriptInterface public void choose() {
        handler.post(() -> authenticate(true, () -> {
            int requestEpoch = epoch;
            // Picker titled for loading, with no add or delete buttons, listing at most 20
            // snapshots.
            PlayGames.getSnapshotsClient(activity)
                .getSelectSnapshotIntent("불러올 진행 상황 선택", false, false, 20)
                .addOnSuccessListener(intent -> {
                    if (!current(requestEpoch)) return;
                    // Recorded before launching so onActivityResult can check the same request,
                    // and authenticate refuses new requests while the picker is open.
                    pickerEpoch = requestEpoch;
                    activity.startActivityForResult(intent, SNAPSHOT_PICKER_REQUEST);
                })
                .addOnFailureListener(error -> {
                    if (current(requestEpoch)) finish("error", "", "저장 목록을 열지 못했습니다. 기기 저장은 유지됩니다.");
                });
        }));
    }

    /**
     * Guards in order: destroyed, open picker, busy, unconfigured. Non-interactive callers are
     * turned away silently except for the unconfigured case, which always emits.
     */
    private void authenticate(boolean interactive, Runnable onReady) {
        if (destroyed) return;
        if (pickerEpoch != -1) {
            if (interactive) emit("busy", "", "열려 있는 저장 목록에서 기록을 선택하거나 취소하세요.");
            return;
        }
        if (busy) {
            if (interactive) emit("busy", "", "이전 요청 처리 중입니다. 기기 플레이는 계속할 수 있습니다.");
            return;
        }
        if (!configured) {
            emit("unconfigured", "", "구글 계정 저장 설정이 아직 완료되지 않았습니다. 기기 저장은 유지됩니다.");
            return;
        }
        // Starting any new request drops a pending restore, so a later confirmRestored for it
        // returns false.
        pendingRestorePlayer = "";
        pendingRestoreData = "";
        busy = true;
        int requestEpoch = ++epoch;
        // Two-minute watchdog. If the request is still current it disables auto save and finishes
        // as "waiting", and the epoch bump makes any late reply stale. It is not removed on normal
        // completion; it just finds a newer epoch and does nothing.
        handler.postDelayed(() -> {
            if (!current(requestEpoch)) return;
            prefs.edit().putBoolean("enabled", false).apply();
            finish("waiting", "", "구글 응답이 지연됩니다. 기기 저장은 유지됩니다. 연결을 확인한 후 다시 시도하세요.");
        }, 120000L);
        if (interactive) {
            PlayGames.getGamesSignInClient(activity).signIn()
                .addOnSuccessListener(result -> {
                    if (!current(requestEpoch)) return;
                    if (result.isAuthenticated()) identity(requestEpoch, interactive, onReady);
                    else finish("cancelled", "", "로그인이 취소되었습니다.");
                })
                .addOnFailureListener(error -> {
                    if (current(requestEpoch)) finish("error", "", "구글 로그인에 실패했습니다.");
                });
        } else {
            PlayGames.getGamesSignInClient(activity).isAuthenticated()
                .addOnSuccessListener(result -> {
                    if (!current(requestEpoch)) return;
                    if (result.isAuthenticated()) identity(requestEpoch, false, onReady);
                    else finish("offline", "", "계정 연결을 확인하세요. 기기에는 저장됩니다.");
                })
                .addOnFailureListener(error -> {
                    if (current(requestEpoch)) finish("offline", "", "연결되지 않았습니다. 기기에는 저장됩니다.");
                });
        }
    }

    /**
     * Reached only after a successful sign-in; stores player for later owner binding.
     */
    private void identity(int requestEpoch, boolean interactive, Runnable onReady) {
        PlayGames.getPlayersClient(activity).getCurrentPlayer()
            .addOnSuccessListener(value -> {
                if (!current(requestEpoch)) return;
                player = value.getPlayerId();
                String owner = prefs.getString("owner", "");
                // An empty owner means no account is bound yet. With owner "A" and player "B",
                // auto save stops, accountChanged is reported and owner is cleared so the next
                // explicit save or restore can bind "B".
                if (!owner.isEmpty() && !owner.equals(player)) {
                    prefs.edit().putBoolean("enabled", false).apply();
                    finish("accountChanged", "", "계정이 변경되어 자동 저장을 중지했습니다. 불러오기 또는 저장을 다시 선택하세요.");
                    prefs.edit().remove("owner").apply();
                    return;
                }
                // onReady runs while busy is still true and epoch still equals requestEpoch, so it
                // must end in finish or hand off to a step that does.
                onReady.run();
            })
            .addOnFailureListener(error -> {
                if (current(requestEpoch)) finish("error", "", "계정 확인에 실패했습니다.");
            });
    }

    private void upload(String data) {
        // Equals the epoch set by authenticate, since upload only runs inside onReady or the
        // confirm dialog of that same request.
        int requestEpoch = epoch;
        // One slot name is generated per install and reused, so each device writes its own
        // snapshot and leaves other devices' snapshots alone.
        String name = prefs.getString("slot", "");
        if (name.isEmpty()) {
            name = "hell_device_" + UUID.randomUUID();
            prefs.edit().putString("slot", name).apply();
        }
        SnapshotsClient client = PlayGames.getSnapshotsClient(activity);
        // Creates the snapshot if missing; manual resolution returns conflicts instead of merging
        // them.
        client.open(name, true, SnapshotsClient.RESOLUTION_POLICY_MANUAL)
            .addOnSuccessListener(result -> {
                // A stale reply still holds open snapshots, so they are closed before returning.
                if (!current(requestEpoch)) {
                    closeResult(result);
                    return;
                }
                // Upload does not pick a side: it drops both versions, stops auto save and sends
                // the user to the load picker.
                if (result.isConflict()) {
                    prefs.edit().putBoolean("enabled", false).apply();
                    client.discardAndClose(result.getConflict().getSnapshot());
                    client.discardAndClose(result.getConflict().getConflictingSnapshot());
                    finish("conflict", "", "저장 충돌로 자동 저장을 중지했습니다. 불러오기에서 사용할 진행을 선택하세요.");
                    return;
                }
                Snapshot snapshot = result.getData();
                try {
                    // A false from writeBytes becomes an exception so the catch discards the open
                    // snapshot.
                    if (!snapshot.getSnapshotContents().writeBytes(data.getBytes(StandardCharsets.UTF_8))) throw new Exception();
                    SnapshotMetadataChange change = new SnapshotMetadataChange.Builder()
                        .setDescription(description(data))
                        .build();
                    client.commitAndClose(snapshot, change)
                        .addOnSuccessListener(metadata -> {
                            if (current(requestEpoch)) finish("saved", "", "저장 요청 완료. 오프라인이면 연결 후 동기화됩니다. 앱 삭제 전 온라인 복원을 확인하세요.");
                        })
                        .addOnFailureListener(error -> {
                            if (current(requestEpoch)) finish("error", "", "구글 저장 요청에 실패했습니다. 기기 저장은 유지됩니다.");
                        });
                } catch (Exception error) {
                    client.discardAndClose(snapshot);
                    finish("error", "", "구글 저장 준비에 실패했습니다.");
                }
            })
            .addOnFailureListener(error -> {
                if (current(requestEpoch)) finish("offline", "", "구글 저장을 열지 못했습니다. 연결 후 다시 저장하세요.");
            });
    }

    /**
     * Called by the host activity; returns true whenever it consumed the result.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != SNAPSHOT_PICKER_REQUEST) return false;
        int requestEpoch = pickerEpoch;
        // Cleared before any other check so the picker gate in authenticate lifts on every path,
        // stale ones included.
        pickerEpoch = -1;
        if (!current(requestEpoch)) return true;
        if (resultCode != Activity.RESULT_OK || data == null) {
            finish("cancelled", "", "취소했습니다.");
            return true;
        }
        SnapshotMetadata metadata = data.getParcelableExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA);
        if (metadata == null) {
            finish("cancelled", "", "선택한 저장이 없습니다.");
            return true;
        }
        PlayGames.getSnapshotsClient(activity)
            .open(metadata.getUniqueName(), false, SnapshotsClient.RESOLUTION_POLICY_MANUAL)
            .addOnSuccessListener(result -> {
                // Starts conflict handling at attempt 0.
                if (current(requestEpoch)) read(result, requestEpoch, 0);
                else closeResult(result);
            })
            .addOnFailureListener(error -> {
                if (current(requestEpoch)) finish("error", "", "저장을 읽지 못했습니다. 기기 저장은 유지됩니다.");
            });
        return true;
    }

    /**
     * Conflicts loop through resolve, which calls back here with attempt + 1; attempts 0, 1 and 2
     * show the choice dialog, and a fourth conflict gives up.
     */
    private void read(SnapshotsClient.DataOrConflict<Snapshot> result, int requestEpoch, int attempt) {
        SnapshotsClient client = PlayGames.getSnapshotsClient(activity);
        if (result.isConflict()) {
            if (attempt >= 3) {
                closeResult(result);
                finish("error", "", "충돌이 반복됩니다. 나중에 다시 시도하세요.");
                return;
            }
            SnapshotsClient.SnapshotConflict conflict = result.getConflict();
            Snapshot snapshotA = conflict.getSnapshot();
            Snapshot snapshotB = conflict.getConflictingSnapshot();
            try {
                byte[] bytesA = snapshotA.getSnapshotContents().readFully();
                byte[] bytesB = snapshotB.getSnapshotContents().readFully();
                // Both versions are backed up on the device before the user picks one; each
                // conflict overwrites the previous backups, which recoverConflict reads.
                try (FileOutputStream output = activity.openFileOutput("cloud-conflict-A.json", Activity.MODE_PRIVATE)) {
                    output.write(bytesA);
                }
                try (FileOutputStream output = activity.openFileOutput("cloud-conflict-B.json", Activity.MODE_PRIVATE)) {
                    output.write(bytesB);
                }
                // description falls back to a generic label when the bytes do not parse as a save.
                String descriptionA = description(new String(bytesA, StandardCharsets.UTF_8));
                String descriptionB = description(new String(bytesB, StandardCharsets.UTF_8));
                new AlertDialog.Builder(activity)
                    .setTitle("서로 다른 저장 발견")
                    .setMessage("A: " + descriptionA + "\nB: " + descriptionB + "\n자동으로 합치지 않습니다. 양쪽 저장을 기기에 백업했습니다. 사용할 구글 저장을 선택하세요.")
                    .setPositiveButton("저장 A", (dialog, which) -> resolve(result, conflict.getConflictId(), snapshotA, requestEpoch, attempt))
                    .setNegativeButton("저장 B", (dialog, which) -> resolve(result, conflict.getConflictId(), snapshotB, requestEpoch, attempt))
                    .setNeutralButton("취소", (dialog, which) -> {
                        // Cancelling closes both versions without resolving, leaving the conflict
                        // in place.
                        client.discardAndClose(snapshotA);
                        client.discardAndClose(snapshotB);
                        finish("cancelled", "", "취소했습니다.");
                    })
                    .setOnCancelListener(dialog -> {
                        client.discardAndClose(snapshotA);
                        client.discardAndClose(snapshotB);
                        finish("cancelled", "", "취소했습니다.");
                    })
                    .show();
            } catch (Exception error) {
                client.discardAndClose(snapshotA);
                client.discardAndClose(snapshotB);
                finish("error", "", "충돌 백업 실패. 원본은 변경하지 않았습니다.");
            }
            return;
        }
        Snapshot snapshot = result.getData();
        try {
            String json = new String(snapshot.getSnapshotContents().readFully(), StandardCharsets.UTF_8);
            // Closed right after reading; a restore never writes back to the cloud.
            client.discardAndClose(snapshot);
            if (!valid(json)) {
                finish("error", "", "손상되었거나 지원하지 않는 저장입니다. 기기 데이터는 변경하지 않았습니다.");
                return;
            }
            // Auto save stays off until the page confirms through confirmRestored with this exact
            // json.
            prefs.edit().putBoolean("enabled", false).apply();
            pendingRestorePlayer = player;
            pendingRestoreData = json;
            finish("loaded", json, "선택한 구글 저장을 확인하세요.");
        } catch (Exception error) {
            client.discardAndClose(snapshot);
            finish("error", "", "저장 읽기에 실패했습니다.");
        }
    }

    /**
     * resolveConflict returns another data-or-conflict result, which is fed back into read. A
     * choice made after the request went stale resolves nothing and releases both sides of the
     * conflict.
     */
    private void resolve(SnapshotsClient.DataOrConflict<Snapshot> conflicted, String id, Snapshot snapshot, int requestEpoch, int attempt) {
        if (!current(requestEpoch)) { closeResult(conflicted); return; }
        PlayGames.getSnapshotsClient(activity).resolveConflict(id, snapshot)
            .addOnSuccessListener(result -> {
                if (current(requestEpoch)) read(result, requestEpoch, attempt + 1);
                else closeResult(result);
            })
            .addOnFailureListener(error -> {
                if (current(requestEpoch)) finish("error", "", "충돌 해결 실패. 다시 선택하세요.");
            });
    }

    @JavascriptInterface public void recoverConflict(String slot) {
        handler.post(() -> {
            // Only "A" or "B" name a backup file; other values are ignored without an event.
            if (!"A".equals(slot) && !"B".equals(slot)) return;
            try (FileInputStream input = activity.openFileInput("cloud-conflict-" + slot + ".json")) { ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Size is checked before each write; going over throws, and every failure
                    // reports the same error.
                    if (output.size() + read > MAX_SAVE_BYTES) throw new Exception();
                    output.write(buffer, 0, read);
                }
                String result = new String(output.toByteArray(), StandardCharsets.UTF_8);
                if (!valid(result)) throw new Exception();
                emit("localRecovery", result, "기기에 보관한 충돌 저장을 확인하세요.");
            } catch (Exception error) {
                emit("error", "", "기기에 보관된 충돌 저장이 없습니다.");
            }
        });
    }

    /**
     * Accepts at most 2 MiB with schema 1, game "hell-sigil", state.version 1 or 2, and state keys
     * roster and formation. For example
     * {"schema":1,"game":"hell-sigil","state":{"version":2,"roster":[],"formation":[]}} passes,
     * and any parse error returns false.
     */
    private boolean valid(String data) {
        if (data == null || data.getBytes(StandardCharsets.UTF_8).length > MAX_SAVE_BYTES) return false;
        try {
            JSONObject object = new JSONObject(data);
            JSONObject state = object.getJSONObject("state");
            return object.getInt("schema") == 1
                && "hell-sigil".equals(object.getString("game"))
                && (state.getInt("version") == 1 || state.getInt("version") == 2) && state.has("roster") && state.has("formation");
        } catch (Exception error) { return false; }
    }

    /**
     * Releases whatever a stale or abandoned open returned: both sides of a conflict, or the
     * single snapshot.
     */
    private void closeResult(SnapshotsClient.DataOrConflict<Snapshot> result) {
        SnapshotsClient client = PlayGames.getSnapshotsClient(activity);
        if (result.isConflict()) {
            client.discardAndClose(result.getConflict().getSnapshot());
            client.discardAndClose(result.getConflict().getConflictingSnapshot());
        } else if (result.getData() != null) client.discardAndClose(result.getData());
    }

    /**
     * frontier defaults to 1 and savedAt to 0 when absent, and the time is formatted with the
     * Korean locale.
     */
    private String description(String data) {
        try {
            JSONObject state = new JSONObject(data).getJSONObject("state");
            return "지옥각인 · " + state.optInt("frontier", 1) + " 스테이지 · " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.KOREA).format(new Date(state.optLong("savedAt", 0)));
        } catch (Exception error) { return "지옥각인 진행 상황"; }
    }

    // Callbacks from a superseded request, or arriving after destroy(), are ignored.
    private boolean current(int requestEpoch) { return !destroyed && busy && epoch == requestEpoch; }
    /**
     * Clearing busy and bumping epoch makes every pending callback of the finished request, its
     * watchdog included, fail current.
     */
    private void finish(String type, String data, String message) { busy = false; epoch++; emit(type, data, message); }

    /**
     * JSONObject.toString escapes the strings, so the payload is a valid object literal; the call
     * is skipped in the page if window.HellCloud is missing.
     */
    private void emit(String type, String data, String message) {
        if (destroyed) return;
        try {
            JSONObject payload = new JSONObject();
            payload.put("type", type);
            payload.put("data", data);
            payload.put("message", message);
            view.evaluateJavascript("window.HellCloud&&window.HellCloud.receive(" + payload.toString() + ")", null);
        } catch (Exception ignored) {}
    }

    /**
     * Meant to be called when the host activity is destroyed. It makes current and emit refuse
     * everything and drops queued posts, including pending watchdogs.
     */
    public void destroy() {
        destroyed = true;
        epoch++;
        handler.removeCallbacksAndMessages(null);
    }
}
