/*
 * Groups the Play services calls: an availability check, lifecycle hooks and a review prompt, then
 * achievements and leaderboards, matches and cloud saves, with sign-in kept in the separate object
 * that getAuth returns.
 */
package com.obritra;

import android.app.Activity;

public interface FMGoogleApiInterface {
    boolean isGooglePlayServicesAvailable(Activity activity, boolean showErrorDialog);
    void promptForGooglePlayServicesDownload();
    FMGoogleApiAuthInterface getAuth();
    void onDisconnected();
    void onResume();
    void onPause();
    void showReviewPrompt(Activity activity);

    void showAchievements();
    void reportAchievement(String id, int percentCompletion);
    void showLeaderboard(String id);
    void reportScore(String id, int score);

    void appCloseManualOnLeftRoom();
    /**
     * The buffer, the reliable flag and the recipient ids are passed in one call, and nothing
     * comes back.
     */
    void sendMatchData(byte[] buf, boolean reliable, String[] intendedRecipientIds);
    void endMatch();
    void automatch(String[] invitedPlayerIds, int randomAutoMatches, int minOpponents, int maxOpponents);
    boolean hasMatch();
    boolean waitingForMorePlayers();
    void joinInvitationMatch(String match_id);
    void showInvitations();

    void saveToCloud(byte[] data, boolean deleteOldCloudDataIfPresent);
    /**
     * The method is void and takes no callback, so the loaded bytes cannot come back through this
     * call.
     */
    void loadFromCloud();
}
