// Stand-in for Google Play Games Services v2, a sign-in service this project cannot reach: only the members the game calls.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    public Task<Player> getCurrentPlayer() {
        if (PlayGames.signedInPlayer == null) {
            return Tasks.forException(new IllegalStateException("no player is signed in"));
        }
        return Tasks.forResult(PlayGames.signedInPlayer);
    }
}
