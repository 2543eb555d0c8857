// Stand-in for Google Play Games Services v2, a sign-in service this project cannot reach: only the members the game calls.
package com.google.android.gms.games;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SnapshotsClient {
    public static class DataOrConflict<T> {
        private final T data;

        DataOrConflict(T data) { this.data = data; }

        /**
         * Always false here; the real client reports true when two saved versions clash and must
         * be resolved.
         */
        public boolean isConflict() { return false; }

        public SnapshotConflict getConflict() { return null; }

        public T getData() { return data; }
    }

    public static class SnapshotConflict {
        public Snapshot getSnapshot() { return null; }
    }

    public Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound) {
        byte[] saved = PlayGames.savedGames.get(fileName);
        if (PlayGames.signedInPlayer == null) {
            return Tasks.forException(new IllegalStateException("no player is signed in"));
        }
        if (saved == null && !createIfNotFound) {
            return Tasks.forException(new IllegalStateException("no saved game named " + fileName));
        }
        PlayGames.openSnapshots.add(fileName);
        return Tasks.forResult(new DataOrConflict<Snapshot>(new Snapshot(fileName, saved == null ? new byte[0] : saved)));
    }

    public Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound, int conflictPolicy) {
        return open(fileName, createIfNotFound);
    }

    /**
     * The metadata change is ignored here; the real client applies it to the saved game.
     */
    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange metadataChange) {
        PlayGames.savedGames.put(snapshot.getName(), snapshot.getSnapshotContents().getBytes());
        PlayGames.openSnapshots.remove(snapshot.getName());
        return Tasks.forResult(snapshot.getMetadata());
    }

    public Task<Void> discardAndClose(Snapshot snapshot) {
        PlayGames.openSnapshots.remove(snapshot.getName());
        return Tasks.forResult(null);
    }
}
