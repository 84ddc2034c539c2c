/*
 * Stand-in for Play Games Services v2's SnapshotMetadata (not served): a snapshot's unique name
 * and description, parcelable so the select-snapshot intent can carry it.
 */
package com.google.android.gms.games.snapshot;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This stub holds only a name and a description, while the real SnapshotMetadata is an interface
 * with far more, such as played time.
 */
public final class SnapshotMetadata implements Parcelable {
    public static final Parcelable.Creator<SnapshotMetadata> CREATOR = new Parcelable.Creator<SnapshotMetadata>() {
        @Override public SnapshotMetadata createFromParcel(Parcel in) {
            return new SnapshotMetadata(in.readString(), in.readString());
        }

        @Override public SnapshotMetadata[] newArray(int size) {
            return new SnapshotMetadata[size];
        }
    };

    private final String uniqueName;
    private final String description;

    public SnapshotMetadata(String uniqueName, String description) {
        this.uniqueName = uniqueName;
        this.description = description;
    }

    public String getUniqueName() { return uniqueName; }

    public String getDescription() { return description; }

    @Override public int describeContents() { return 0; }

    @Override public void writeToParcel(Parcel out, int flags) {
        out.writeString(uniqueName);
        out.writeString(description);
    }
}
