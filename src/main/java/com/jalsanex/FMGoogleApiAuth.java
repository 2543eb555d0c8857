/*
 * Tracks Play Games sign-in for FMGoogleApi: whether the user wants to be signed in, whether
 * sign-in has finished, and who the current player is. Each entry point (logIn,
 * refreshLogInStatus, handleSignInResult) first asks the sign-in client whether the user is
 * authenticated. On success it runs a two-step chain that fetches the player, and only then sets
 * connected. Any failure along the way goes through _disconnect, which clears the player data and
 * calls FMGoogleApi.onDisconnected, so cached clients are dropped and native code is told the
 * player logged out.
 */
package com.jalsanex;

import android.content.Intent;
import android.util.Log;

import com.obritra.FMGoogleApiAuthInterface;
import com.obritra.OriginJNIFunctions;
import com.obritra.OriginNativeActivity;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.Task;

import java.util.Objects;

public class FMGoogleApiAuth implements FMGoogleApiAuthInterface {
   
    public static final String TAG = "googleapiauth";
   
    private Player currentPlayer;
    private String currentPlayerId;
    
    /**
     * Records that the user wants to be signed in. logIn sets it; only logOut or
     * setShouldBeLoggedInToFalse clear it, and a failed sign-in leaves it set.
     */
    private boolean shouldBeLoggedIn;
    /**
     * Becomes true only after the player has been fetched. Every account feature in FMGoogleApi
     * checks it.
     */
    private boolean connected;
    
    private PlayersClient playersClient;
   
    public FMGoogleApiAuth() {
        currentPlayer = null;
        currentPlayerId = null;
        shouldBeLoggedIn = false;
        connected = false;
        
        playersClient = null;
        // The SDK is initialized here, so OriginNativeActivity.nativeActivity must be set before
        // this object is created.
        PlayGamesSdk.initialize(OriginNativeActivity.nativeActivity);
    }
   
    @Override public boolean isConnected() { return connected; }
   
    @Override public boolean shouldBeLoggedIn() { return shouldBeLoggedIn; }
    @Override public void setShouldBeLoggedInToFalse() { shouldBeLoggedIn = false; }
   
    /**
     * Both getters return an empty string rather than null when nobody is signed in.
     */
    @Override public String getCurrentPlayerName() { return currentPlayer==null?"":currentPlayer.getDisplayName(); }
    @Override public String getCurrentPlayerId() { return currentPlayerId==null?"":currentPlayerId; }
   
    @Override
    public void logIn() {
        Log.d(TAG,"trying to log in");
        shouldBeLoggedIn = true;
        
        GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(OriginNativeActivity.nativeActivity);
        // A silent check runs first, and the interactive signIn flow is shown only if it fails, so
        // a returning user is not prompted.
        gamesSignInClient.isAuthenticated().addOnCompleteListener(isAuthenticatedTask -> {
            boolean isAuthenticated = (isAuthenticatedTask.isSuccessful() &&
            isAuthenticatedTask.getResult() != null &&
            isAuthenticatedTask.getResult().isAuthenticated());
        
            if (isAuthenticated) {
                // Continue with Play Games Services
                Log.d(TAG,"automatically log in attempt: success");
                _onLogInPart1Successful();
            } else {
                Log.d(TAG,"automatically log in attempt: failure", isAuthenticatedTask.getException());
                
                Log.d(TAG,"show sign in");
                gamesSignInClient.signIn().addOnCompleteListener(signInTask -> {
                    if (signInTask.isSuccessful() &&
                        signInTask.getResult() != null &&
                        signInTask.getResult().isAuthenticated()) {
                        Log.d(TAG,"manual sign in: success");
                        _onLogInPart1Successful();
                    } else {
                        Log.d(TAG,"manual sign in: failure");
                        _onLogInFailed();
                    }
                });
            }
        });
    }
    
    public void refreshLogInStatus() {
        GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(OriginNativeActivity.nativeActivity);
        // Unlike logIn, a failed check goes straight to _onLogInFailed and shows no sign-in UI.
        gamesSignInClient.isAuthenticated().addOnCompleteListener(isAuthenticatedTask -> {
            boolean isAuthenticated = (isAuthenticatedTask.isSuccessful() &&
            isAuthenticatedTask.getResult() != null &&
            isAuthenticatedTask.getResult().isAuthenticated());
        
            if (isAuthenticated) {
                // Continue with Play Games Services
                Log.d(TAG,"automatically log in attempt: success");
                _onLogInPart1Successful();
            } else {
                _onLogInFailed();
            }
        });
    }
    
    @Override
    public void logOut() {
        setShouldBeLoggedInToFalse();
        _disconnect();
    }
    
    // call this method if your application receives a sign-in intent in its onActivityResult(...)
    public void handleSignInResult(Intent result) {
        GamesSignInClient signInClient = PlayGames.getGamesSignInClient(OriginNativeActivity.nativeActivity);
        // The intent argument is not inspected; the outcome comes from a fresh isAuthenticated
        // query.
        signInClient.isAuthenticated().addOnCompleteListener(task -> {
            boolean isAuthenticated = (task.isSuccessful() && task.getResult().isAuthenticated());
            if (isAuthenticated) {
                Log.d(TAG,"Sign-in successful after resolution");
                _onLogInPart1Successful();
            } else {
                Log.w(TAG,"Sign-in failed after resolution");
                _onLogInFailed();
            }
        });
    }
   
    
    private void _onLogInPart1Successful() {
        // This is step one of two. Authentication is confirmed, but connected stays false until
        // the current player has been fetched.
        Log.d(TAG,"logged in part1, now get the player data");
       
        playersClient = PlayGames.getPlayersClient(OriginNativeActivity.nativeActivity);
        playersClient.getCurrentPlayer().addOnCompleteListener( task -> {
            _onLogInPart2Result(task);
        });
    }
    private void _onLogInPart2Result(Task<Player> task) {
        if (task.isSuccessful()) {
            Player player = task.getResult();
           
            if (player!=null) {
                Log.d(TAG,"successfully got player");
                _onLogInSuccessful(task.getResult());
            } else {
                _onLogInFailed();
            }
        } else {
            Log.d(TAG,task.getException().toString());
            _onLogInFailed();
        }
    }
   
    private void _onLogInSuccessful(Player player) {
        if (player==null) return;

        Log.d(TAG,"successfully logged in, connected to google api");
        connected = true;
       
        // Objects.equals handles the null id left after a disconnect. The first sign-in, a sign-in
        // after a disconnect, and an account switch all count as changes, while a repeated refresh
        // for the same player does not notify native code again.
        boolean playerChanged = !Objects.equals(currentPlayerId, player.getPlayerId());

        currentPlayer = player;
        currentPlayerId = player.getPlayerId();
       
        // notify native code only when the player changed
        if (playerChanged) {
            OriginJNIFunctions.originOnPlayerAuthenticated();
        }

        Log.d(TAG,"local player: "+currentPlayerId+", "+currentPlayer.getDisplayName());
    }

    private void _onLogInFailed() {
        Log.d(TAG,"log in failed");
        _disconnect();
    }
   
    private void _disconnect() {
        Log.d(TAG,"log in failed");
        // This runs on every failure as well as on logOut, so a failed refresh on resume also
        // drops the player and notifies native code through onDisconnected.
        connected = false;
       
        currentPlayer = null;
        currentPlayerId = null;
        playersClient = null;
       
        // FMGoogleApi is reached through the activity here rather than through a stored reference.
        OriginNativeActivity.nativeActivity.googleApi.onDisconnected();
    }
   
}
