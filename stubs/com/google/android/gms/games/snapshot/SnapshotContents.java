/*
 * Stand-in for Play Games Services v2's SnapshotContents (not served): the bytes of an open
 * snapshot, held in memory until SnapshotsClient.commitAndClose stores them.
 */
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public final class SnapshotContents {
    private byte[] bytes;

    public SnapshotContents(byte[] bytes) {
        this.bytes = bytes;
    }

    public boolean writeBytes(byte[] content) {
        bytes = content.clone();
        return true;
    }

    public byte[] readFully() throws IOException {
        return bytes.clone();
    }
}
