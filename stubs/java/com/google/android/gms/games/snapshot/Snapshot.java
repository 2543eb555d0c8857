// Stand-in for Google Play Games Services v2, a sign-in service this project cannot reach: only the members the game calls.
package com.google.android.gms.games.snapshot;

/**
 * Here a class built from a name and bytes; in Play Games, Snapshot is an interface.
 */
public class Snapshot {
    private final String name;
    private final SnapshotContents contents;
    private final SnapshotMetadata metadata = new SnapshotMetadata();

    public Snapshot(String name, byte[] data) {
        this.name = name;
        this.contents = new SnapshotContents(data);
    }

    public String getName() { return name; }

    public SnapshotContents getSnapshotContents() { return contents; }

    public SnapshotMetadata getMetadata() { return metadata; }
}
