// Stand-in for Google Play Games Services v2, a sign-in service this project cannot reach: only the members the game calls.
// Holds what the Play Games app would hold on a device: nobody is signed in unless a test signs a player in;
// achievements, scores and saved games stay in memory so they can be read back, as do the saved games the game holds open.
package com.google.android.gms.games;

import android.app.Activity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class PlayGames {
    public static Player signedInPlayer = null;
    public static final Map<String, Integer> achievementSteps = new HashMap<String, Integer>();
    public static final Set<String> unlockedAchievements = new HashSet<String>();
    public static final Map<String, Long> submittedScores = new HashMap<String, Long>();
    public static final Map<String, byte[]> savedGames = new HashMap<String, byte[]>();
    public static final Set<String> openSnapshots = new HashSet<String>();

    public static GamesSignInClient getGamesSignInClient(Activity activity) { return new GamesSignInClient(); }
    public static PlayersClient getPlayersClient(Activity activity) { return new PlayersClient(); }
    public static AchievementsClient getAchievementsClient(Activity activity) { return new AchievementsClient(); }
    public static LeaderboardsClient getLeaderboardsClient(Activity activity) { return new LeaderboardsClient(); }
    public static SnapshotsClient getSnapshotsClient(Activity activity) { return new SnapshotsClient(); }
}
