// Stand-in for Google Play Games Services v2, a sign-in service this project cannot reach: only the members the game calls.
// The sign-in screen cannot be shown here: signing in answers whether a player is already signed in.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesSignInClient {
    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(PlayGames.signedInPlayer != null));
    }

    public Task<AuthenticationResult> signIn() {
        return isAuthenticated();
    }
}
