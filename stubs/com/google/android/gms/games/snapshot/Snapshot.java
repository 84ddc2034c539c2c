/*
 * Stand-in for Play Games Services v2's Snapshot (not served): an open snapshot, remembering the
 * stored version it was opened at so SnapshotsClient can tell a stale commit.
 */
package com.google.android.gms.games.snapshot;

public final class Snapshot {
    private final SnapshotMetadata metadata;
    private final SnapshotContents contents;
    private final int baseVersion;

    public Snapshot(SnapshotMetadata metadata, SnapshotContents contents, int baseVersion) {
        this.metadata = metadata;
        this.contents = contents;
        this.baseVersion = baseVersion;
    }

    public SnapshotMetadata getMetadata() { return metadata; }

    public SnapshotContents getSnapshotContents() { return contents; }

    public int getBaseVersion() { return baseVersion; }
}
