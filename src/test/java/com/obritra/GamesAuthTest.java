package com.obritra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// signing in and out of Google Play Games, and the sign-in activity results
@RunWith(RobolectricTestRunner.class)
public class GamesAuthTest {
    @Test
    public void signInAndOutTellTheEngine() throws Exception {
        OriginNativeActivity activity = Game.bootToStart();
        // The same auth object is used throughout, so its state shows every step below.
        FMGoogleApiAuthInterface auth = activity.googleApi.getAuth();

        // nobody is signed in on this device: the silent check and the sign-in fail, the engine hears "logged out"
        OriginNativeActivity.authenticate();
        Game.idle();
        assertFalse(auth.isConnected());
        // A failed sign-in tells the engine once that the player is logged out.
        assertEquals(1, Game.calls("originLogOutPlayer").size());
        activity.onActivityResult(OriginNativeActivity.RESOLVE_SILENT_SIGNIN, Activity.RESULT_CANCELED, null);
        // A cancelled silent sign-in clears the wish to be logged in.
        assertFalse(auth.shouldBeLoggedIn());

        PlayGames.signedInPlayer = new Player("g-arthur", "Arthur");
        // An OK result for the silent sign-in connects and tells the engine the player is
        // authenticated.
        activity.onActivityResult(OriginNativeActivity.RESOLVE_SILENT_SIGNIN, Activity.RESULT_OK, null);
        Game.idle();
        assertTrue(auth.isConnected());
        assertEquals(1, Game.calls("originOnPlayerAuthenticated").size());
        OriginNativeActivity.googlePlayLogIn(); // already connected: nothing
        Game.leaveAndComeBack(); // the same player, checked again: no new event
        assertEquals(1, Game.calls("originOnPlayerAuthenticated").size());
        OriginNativeActivity.syncLocalPlayer();
        assertArrayEquals(new Object[] { "g-arthur", "Arthur" }, Game.calls("originSyncLocalPlayer").get(0));

        // signed out elsewhere: coming back, both the log-in on start and the check on resume find it
        PlayGames.signedInPlayer = null;
        Game.leaveAndComeBack();
        assertFalse(auth.isConnected());
        // From 1 to 3: coming back adds one log-out from the log-in on start and one from the
        // check on resume.
        assertEquals(3, Game.calls("originLogOutPlayer").size());

        // another player through the sign-in screen's result
        PlayGames.signedInPlayer = new Player("g-lancelot", "Lancelot");
        activity.onActivityResult(OriginNativeActivity.REQUEST_RESOLVE_SIGNIN_NEW, Activity.RESULT_OK, null);
        Game.idle();
        assertTrue(auth.isConnected());
        assertEquals(2, Game.calls("originOnPlayerAuthenticated").size());
        assertEquals("Lancelot", auth.getCurrentPlayerName());

        // Logging out is synchronous: the checks hold without idling, and the player id becomes
        // empty.
        OriginNativeActivity.googlePlayLogOut();
        assertFalse(auth.isConnected());
        assertFalse(auth.shouldBeLoggedIn());
        assertEquals(4, Game.calls("originLogOutPlayer").size());
        assertEquals("", auth.getCurrentPlayerId());
    }
}
