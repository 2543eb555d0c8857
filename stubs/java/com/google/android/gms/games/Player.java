// Stand-in for Google Play Games Services v2, a sign-in service this project cannot reach: only the members the game calls.
package com.google.android.gms.games;

public class Player {
    private final String playerId;
    private final String displayName;

    public Player(String playerId, String displayName) {
        this.playerId = playerId;
        this.displayName = displayName;
    }

    public String getPlayerId() { return playerId; }

    public String getDisplayName() { return displayName; }
}
