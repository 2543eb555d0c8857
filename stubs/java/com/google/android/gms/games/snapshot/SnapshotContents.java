// Stand-in for Google Play Games Services v2, a sign-in service this project cannot reach: only the members the game calls.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents {
    private byte[] data;

    SnapshotContents(byte[] data) { this.data = data; }

    /**
     * Always returns true, while the real writeBytes returns false when the data cannot be
     * written.
     */
    public boolean writeBytes(byte[] content) {
        data = content.clone();
        return true;
    }

    public byte[] readFully() throws IOException { return data.clone(); }

    public byte[] getBytes() { return data; }
}
