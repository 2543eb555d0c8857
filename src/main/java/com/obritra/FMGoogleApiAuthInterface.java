/*
 * Sign-in state, the current player's name and id, logging in and out, and handling of the sign-in
 * result Intent.
 */
package com.obritra;

import android.content.Intent;

public interface FMGoogleApiAuthInterface {
    boolean isConnected();
    boolean shouldBeLoggedIn();
    void setShouldBeLoggedInToFalse();
    String getCurrentPlayerName();
    String getCurrentPlayerId();
    void logIn();
    void logOut();
    void handleSignInResult(Intent result);
}
