/*
 * Stand-in for Play Games Services v2's SnapshotsClient (not served). Snapshots are files under
 * the app's files dir (play-games-snapshots/<name>); their version, description and pending
 * conflict are kept in the SharedPreferences "play-games-snapshots". A commit whose base version
 * is older than the stored one leaves a conflict that keeps both versions; every open reports it
 * until resolveConflict settles it with the current conflict id.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

public final class SnapshotsClient {
    public static final int RESOLUTION_POLICY_MANUAL = -1;
    public static final String EXTRA_SNAPSHOT_METADATA = "com.google.android.gms.games.SNAPSHOT_METADATA";
    public static final String EXTRA_SNAPSHOT_LIST = "com.google.android.gms.games.SNAPSHOT_LIST";

    public static final class DataOrConflict<T> {
        private final T data;
        private final SnapshotConflict conflict;

        DataOrConflict(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict() { return conflict != null; }

        public T getData() { return data; }

        public SnapshotConflict getConflict() { return conflict; }
    }

    public static final class SnapshotConflict {
        private final String conflictId;
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;

        SnapshotConflict(String conflictId, Snapshot snapshot, Snapshot conflictingSnapshot) {
            this.conflictId = conflictId;
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        public String getConflictId() { return conflictId; }

        public Snapshot getSnapshot() { return snapshot; }

        public Snapshot getConflictingSnapshot() { return conflictingSnapshot; }
    }

    private final File dir;
    private final SharedPreferences state;

    SnapshotsClient(Context context) {
        dir = new File(context.getFilesDir(), "play-games-snapshots");
        state = context.getSharedPreferences("play-games-snapshots", Context.MODE_PRIVATE);
    }

    /**
     * conflictPolicy is ignored here, so any pending conflict is handed back for the caller to
     * settle; the real client settles conflicts itself under every policy but
     * RESOLUTION_POLICY_MANUAL.
     */
    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
        try {
            if (!file(name).exists()) {
                if (!createIfNotFound) throw new FileNotFoundException("No snapshot " + name);
                store(name, new byte[0], 0, "");
            }
            return Tasks.forResult(current(name));
        } catch (IOException error) {
            return Tasks.forException(error);
        }
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        String name = snapshot.getMetadata().getUniqueName();
        try {
            byte[] bytes = snapshot.getSnapshotContents().readFully();
            if (snapshot.getBaseVersion() < version(name)) {
                // Both versions are kept: the stored one stays, this one waits as the conflict.
                Files.write(conflictFile(name).toPath(), bytes);
                state.edit().putInt(name + ".conflict", state.getInt(name + ".serial", 0) + 1)
                    .putInt(name + ".serial", state.getInt(name + ".serial", 0) + 1)
                    .putString(name + ".conflictDescription", change.getDescription()).commit();
                return Tasks.forResult(snapshot.getMetadata());
            }
            store(name, bytes, version(name) + 1, change.getDescription());
            return Tasks.forResult(metadata(name));
        } catch (IOException error) {
            return Tasks.forException(error);
        }
    }

    /**
     * This stub releases and discards nothing and the task simply succeeds with null; the real
     * client drops the snapshot's uncommitted changes and closes its contents.
     */
    public Task<Void> discardAndClose(Snapshot snapshot) {
        return Tasks.forResult(null);
    }

    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot) {
        String name = snapshot.getMetadata().getUniqueName();
        try {
            // An id made stale by a newer commit or conflict settles nothing; the caller gets the
            // snapshot's present state back.
            if (conflictId.equals(conflictId(name))) {
                store(name, snapshot.getSnapshotContents().readFully(), version(name) + 1,
                    snapshot.getMetadata().getDescription());
                state.edit().remove(name + ".conflict").commit();
                conflictFile(name).delete();
            }
            return Tasks.forResult(current(name));
        } catch (IOException error) {
            return Tasks.forException(error);
        }
    }

    /**
     * allowAddButton and allowDelete are ignored here. maxSnapshots is used as a plain cap, so -1,
     * which the real client reads as DISPLAY_LIMIT_NONE (no limit), lists nothing in this stub.
     */
    public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
        ArrayList<SnapshotMetadata> list = new ArrayList<>();
        String[] names = dir.list();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                if (list.size() < maxSnapshots && !name.endsWith(".conflict")) list.add(metadata(name));
            }
        }
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT")
            .putExtra("com.google.android.gms.games.TITLE", title)
            .putParcelableArrayListExtra(EXTRA_SNAPSHOT_LIST, list));
    }

    private DataOrConflict<Snapshot> current(String name) throws IOException {
        Snapshot snapshot = new Snapshot(metadata(name), new SnapshotContents(Files.readAllBytes(file(name).toPath())), version(name));
        if (conflictId(name) == null) return new DataOrConflict<>(snapshot, null);
        Snapshot conflicting = new Snapshot(new SnapshotMetadata(name, state.getString(name + ".conflictDescription", "")),
            new SnapshotContents(Files.readAllBytes(conflictFile(name).toPath())), version(name));
        return new DataOrConflict<>(null, new SnapshotConflict(conflictId(name), snapshot, conflicting));
    }

    private void store(String name, byte[] bytes, int version, String description) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
        Files.write(file(name).toPath(), bytes);
        state.edit().putInt(name + ".version", version).putString(name + ".description", description).commit();
    }

    // Changes with every commit and every new conflict, so an older id no longer matches.
    private String conflictId(String name) {
        int conflict = state.getInt(name + ".conflict", 0);
        return conflict == 0 ? null : name + "/" + version(name) + "/" + conflict;
    }

    private int version(String name) { return state.getInt(name + ".version", 0); }

    private SnapshotMetadata metadata(String name) {
        return new SnapshotMetadata(name, state.getString(name + ".description", ""));
    }

    private File file(String name) { return new File(dir, name); }

    private File conflictFile(String name) { return new File(dir, name + ".conflict"); }
}
