/*
 * Robolectric tests for the HellSigilCloud bridge, which keeps game saves in Play Games snapshots.
 * Each test calls a bridge method, idles the main looper and reads the JSON message last passed to
 * window.HellCloud.receive. Bridge state sits in the "hell_cloud" preferences (owner, enabled,
 * slot). Helpers read snapshots back through SnapshotsClient and from files under the app's files
 * directory. Conflicts are made by committing two snapshots opened from the same base, so that
 * choosing a save then has to settle them.
 */
package com.teldafen.hellsigil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameHost.class)
public class CloudSavesTest {
    /**
     * A valid save at state version 2 with an empty roster; the invalid cases below are built by
     * editing its exact text.
     */
    private static final String SAVE = save(2, "[]");
    private final int projectId = R.string.pgs_project_id;

    /**
     * One test points the static resource field elsewhere; restoring it keeps later tests in the
     * same run from seeing the wrong id.
     */
    @After public void restoreResources() {
        R.string.pgs_project_id = projectId;
    }

    @Test public void connectsThroughPlayGamesSignIn() throws Exception {
        MainActivity activity = GameHost.start().get();
        assertTrue(cloud(activity).configured());
        cloud(activity).connect();
        GameHost.idle();
        assertEquals("connected", last().getString("type"));
        // Connecting by itself leaves automatic saving off.
        assertFalse(cloud(activity).autoEnabled());
    }

    @Test public void staysUnconfiguredWithoutAPlainProjectNumber() throws Exception {
        // Points the project id at the app name string, which is not a plain number, so
        // configured() must be false and connect must reply "unconfigured".
        R.string.pgs_project_id = R.string.app_name;
        MainActivity activity = GameHost.start().get();
        assertFalse(cloud(activity).configured());
        cloud(activity).connect();
        GameHost.idle();
        assertEquals("unconfigured", last().getString("type"));
    }

    /**
     * A stored owner that differs from the signed-in account makes connect reply "accountChanged",
     * turn auto save off and drop the owner. With no owner bound, the next connect succeeds.
     */
    @Test public void stopsAutoSaveAndFreesTheOwnerWhenAnotherAccountSignsIn() throws Exception {
        MainActivity activity = GameHost.start().get();
        prefs(activity).edit().putString("owner", "someone-else").putBoolean("enabled", true).commit();
        cloud(activity).connect();
        GameHost.idle();
        assertEquals("accountChanged", last().getString("type"));
        assertFalse(cloud(activity).autoEnabled());
        assertFalse(prefs(activity).contains("owner"));
        cloud(activity).connect();
        GameHost.idle();
        assertEquals("connected", last().getString("type"));
    }

    /**
     * A confirmed save uploads the exact bytes, turns auto save on and binds a non-empty owner.
     */
    @Test public void savesByHandAfterConfirmingAndBindsTheOwner() throws Exception {
        MainActivity activity = GameHost.start().get();
        saveByHand(activity);
        assertEquals("saved", last().getString("type"));
        assertTrue(cloud(activity).autoEnabled());
        assertFalse(prefs(activity).getString("owner", "").isEmpty());
        assertEquals(SAVE, new String(stored(activity), StandardCharsets.UTF_8));
    }

    /**
     * With auto save off, a silent save raises no script at all, which the unchanged script count
     * shows. With it on, the same call saves without opening any dialog.
     */
    @Test public void savesAutomaticallyOnlyWhileAutoSaveIsOn() throws Exception {
        MainActivity activity = GameHost.start().get();
        cloud(activity).connect();
        GameHost.idle();
        int raised = GameHost.scripts.size();
        cloud(activity).save(SAVE, false);
        GameHost.idle();
        assertEquals(raised, GameHost.scripts.size());
        prefs(activity).edit().putBoolean("enabled", true).commit();
        cloud(activity).save(SAVE, false);
        GameHost.idle();
        assertEquals("saved", last().getString("type"));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void rejectsSavesThatAreNotAHellSigilSave() throws Exception {
        MainActivity activity = GameHost.start().get();
        // Invalid inputs are: non-JSON, schema 2, another game id, state version 3, roster renamed
        // to team, formation removed, and a version-1 save whose single roster string is 2 * 1024
        // * 1024 = 2,097,152 characters long.
        String[] invalid = {"not json", SAVE.replace("\"schema\":1", "\"schema\":2"),
            SAVE.replace("hell-sigil", "other-game"), save(3, "[]"), SAVE.replace("\"roster\"", "\"team\""),
            SAVE.replace(",\"formation\":[]", ""), save(1, "[\"" + "x".repeat(2 * 1024 * 1024) + "\"]")};
        for (String data : invalid) {
            // Clearing the recorded scripts makes last() read this attempt's reply; if no reply
            // were raised, last() would fail instead of reading the previous one.
            GameHost.scripts.clear();
            cloud(activity).save(data, true);
            GameHost.idle();
            assertEquals("error", last().getString("type"));
        }
    }

    /**
     * Loading a chosen save returns its data but keeps auto save off, and silent saves are
     * dropped, until the page confirms with the same text. A different save is refused.
     */
    @Test public void loadsAChosenSaveAndTurnsAutoSaveOnOnceThePageConfirmsIt() throws Exception {
        MainActivity activity = GameHost.start().get();
        saveByHand(activity);
        pick(activity);
        JSONObject loaded = last();
        assertEquals("loaded", loaded.getString("type"));
        assertEquals(SAVE, loaded.getString("data"));
        // This is off even though saveByHand had turned auto save on, so loading turns it off.
        assertFalse(cloud(activity).autoEnabled());
        int raised = GameHost.scripts.size();
        cloud(activity).save(SAVE, false);
        GameHost.idle();
        assertEquals(raised, GameHost.scripts.size());
        assertFalse(cloud(activity).confirmRestored(save(1, "[]")));
        assertTrue(cloud(activity).confirmRestored(loaded.getString("data")));
        assertTrue(cloud(activity).autoEnabled());
    }

    @Test public void stopsAutoSaveWhenAnUploadMeetsAConflict() throws Exception {
        MainActivity activity = GameHost.start().get();
        // Leaves the slot in conflict, so the next silent upload meets it.
        conflictAfterSave(activity, save(1, "[]"), save(2, "[\"b\"]"));
        cloud(activity).save(SAVE, false);
        GameHost.idle();
        assertEquals("conflict", last().getString("type"));
        assertFalse(cloud(activity).autoEnabled());
    }

    /**
     * Choosing a conflicted save writes both sides to cloud-conflict-A.json and
     * cloud-conflict-B.json before any choice is made. The positive button keeps side A (the first
     * commit) and clears the conflict. recoverConflict then reads back the kept files.
     */
    @Test public void resolvesALoadConflictWithTheChosenSideAndKeepsBothAsBackups() throws Exception {
        MainActivity activity = GameHost.start().get();
        String a = save(1, "[\"a\"]");
        String b = save(2, "[\"b\"]");
        conflictAfterSave(activity, a, b);
        pick(activity);
        assertEquals(a, read(activity, "cloud-conflict-A.json"));
        assertEquals(b, read(activity, "cloud-conflict-B.json"));
        GameHost.click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("loaded", last().getString("type"));
        assertEquals(a, last().getString("data"));
        assertFalse(conflicted(activity));

        cloud(activity).recoverConflict("B");
        GameHost.idle();
        assertEquals("localRecovery", last().getString("type"));
        assertEquals(b, last().getString("data"));
        // An unknown side still replies with type "localRecovery"; only the type is checked here.
        cloud(activity).recoverConflict("C");
        GameHost.idle();
        assertEquals("localRecovery", last().getString("type"));
    }

    /**
     * The neutral button cancels without resolving, so the snapshot is still in conflict
     * afterwards.
     */
    @Test public void cancellingAConflictKeepsBothVersions() throws Exception {
        MainActivity activity = GameHost.start().get();
        conflictAfterSave(activity, save(1, "[]"), save(2, "[\"b\"]"));
        pick(activity);
        GameHost.click(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("cancelled", last().getString("type"));
        assertTrue(conflicted(activity));
    }

    @Test public void givesUpAfterThreeConflictsInARow() throws Exception {
        MainActivity activity = GameHost.start().get();
        Snapshot stale = conflictAfterSave(activity, save(1, "[]"), save(2, "[\"b\"]"));
        pick(activity);
        // Attempts 0, 1 and 2 write rosters "0", "1" and "2", so each commit differs from the one
        // before.
        for (int attempt = 0; attempt < 3; attempt++) {
            // Each new conflict makes the chosen side's conflict id stale, so the conflict returns.
            commit(activity, stale, save(2, "[\"" + attempt + "\"]"));
            GameHost.click(AlertDialog.BUTTON_POSITIVE);
        }
        // After the third conflict in a row the bridge stops retrying and reports this error
        // message.
        assertEquals("error", last().getString("type"));
        assertEquals("충돌이 반복됩니다. 나중에 다시 시도하세요.", last().getString("message"));
    }

    /**
     * Disabling turns only auto save off; the bridge stays configured.
     */
    @Test public void turnsAutoSaveOff() throws Exception {
        MainActivity activity = GameHost.start().get();
        saveByHand(activity);
        cloud(activity).disable();
        GameHost.idle();
        assertEquals("disabled", last().getString("type"));
        assertFalse(cloud(activity).autoEnabled());
        assertTrue(cloud(activity).configured());
    }

    /**
     * Builds save text such as save(2, "[]") =
     * {"schema":1,"game":"hell-sigil","state":{"version":2,"roster":[],"formation":[]}}; roster is
     * inserted as raw JSON.
     */
    private static String save(int version, String roster) {
        return "{\"schema\":1,\"game\":\"hell-sigil\",\"state\":{\"version\":" + version
            + ",\"roster\":" + roster + ",\"formation\":[]}}";
    }

    private static CloudSaves cloud(MainActivity activity) {
        // Fetches the bridge object registered on the WebView for the page's cloud calls.
        return (CloudSaves) GameHost.bridge(activity, "HellSigilCloud");
    }

    private static SharedPreferences prefs(MainActivity activity) {
        // The same preferences file the bridge keeps owner, enabled and slot in, so tests can seed
        // or inspect them.
        return activity.getSharedPreferences("hell_cloud", Activity.MODE_PRIVATE);
    }

    /** The last message the page's window.HellCloud.receive was handed. */
    private static JSONObject last() throws Exception {
        String script = GameHost.lastScript();
        // Skips the 8 characters of "receive(" and drops the final closing parenthesis. For
        // example, window.HellCloud.receive({"type":"saved"}) yields {"type":"saved"}; this
        // assumes the JSON is the script's last argument.
        return new JSONObject(script.substring(script.indexOf("receive(") + 8, script.length() - 1));
    }

    private static void saveByHand(MainActivity activity) {
        // Passing true asks for confirmation first, so the positive click below is what starts the
        // upload.
        cloud(activity).save(SAVE, true);
        GameHost.idle();
        GameHost.click(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Runs the save picker as the system would: the request code must be 7312, and the first
     * listed snapshot is returned as the chosen one.
     */
    private static void pick(MainActivity activity) {
        cloud(activity).choose();
        GameHost.idle();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7312, picker.requestCode);
        ArrayList<SnapshotMetadata> saves =
            picker.intent.getParcelableArrayListExtra(SnapshotsClient.EXTRA_SNAPSHOT_LIST);
        // Delivers the result to the activity's onActivityResult, and the idle that follows runs
        // the load it starts.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
            new Intent().putExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA, saves.get(0)));
        GameHost.idle();
    }

    private static SnapshotsClient client(MainActivity activity) {
        return PlayGames.getSnapshotsClient(activity);
    }

    private static String slot(MainActivity activity) {
        // Empty until a save has bound a slot name.
        return prefs(activity).getString("slot", "");
    }

    private static Snapshot open(MainActivity activity) {
        // Opens the bound slot without creating it and with manual conflict resolution, so
        // conflicts are left for the bridge to settle.
        return client(activity).open(slot(activity), false, SnapshotsClient.RESOLUTION_POLICY_MANUAL)
            .getResult().getData();
    }

    /**
     * Saves by hand, then commits a then, from the same older base, b, leaving a conflict;
     * returns the stale snapshot so later commits of it raise new conflicts.
     */
    private static Snapshot conflictAfterSave(MainActivity activity, String a, String b) {
        // The save by hand creates the slot that both opens below use.
        saveByHand(activity);
        // Opened before the next commit, so this snapshot keeps the older base.
        Snapshot stale = open(activity);
        commit(activity, open(activity), a);
        // Committing over the base that the commit of a already replaced is what leaves the
        // conflict.
        commit(activity, stale, b);
        return stale;
    }

    private static boolean conflicted(MainActivity activity) {
        // Opens with manual resolution so an unresolved conflict is reported instead of settled.
        return client(activity).open(slot(activity), false, SnapshotsClient.RESOLUTION_POLICY_MANUAL)
            .getResult().isConflict();
    }

    private static void commit(MainActivity activity, Snapshot snapshot, String data) {
        // Replaces the snapshot contents with the UTF-8 bytes of the given text.
        snapshot.getSnapshotContents().writeBytes(data.getBytes(StandardCharsets.UTF_8));
        // An empty metadata change commits the new contents alone.
        client(activity).commitAndClose(snapshot, new SnapshotMetadataChange.Builder().build());
    }

    private static byte[] stored(MainActivity activity) throws Exception {
        // Reads the bytes stored for the bound slot, as kept under play-games-snapshots in the
        // files directory.
        return Files.readAllBytes(new File(activity.getFilesDir(), "play-games-snapshots/" + slot(activity)).toPath());
    }

    private static String read(MainActivity activity, String name) throws Exception {
        // Reads one of the conflict backup files the bridge writes to the files directory.
        return new String(Files.readAllBytes(new File(activity.getFilesDir(), name).toPath()), StandardCharsets.UTF_8);
    }
}
