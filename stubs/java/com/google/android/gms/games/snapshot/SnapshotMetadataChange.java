// Stand-in for Google Play Games Services v2, a sign-in service this project cannot reach: only the members the game calls.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange {
    public static final class Builder {
        public Builder fromMetadata(SnapshotMetadata metadata) { return this; }

        public Builder setDescription(String description) { return this; }

        public Builder setPlayedTimeMillis(long playedTimeMillis) { return this; }

        public SnapshotMetadataChange build() { return new SnapshotMetadataChange(); }
    }
}
