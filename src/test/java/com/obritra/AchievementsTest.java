/*
 * Boots the game, then reports achievements and scores and opens the Play Games screens, first
 * while signed out and then after a player signs in. Signed out, reports reach nothing and each
 * screen request gives a toast instead of starting an activity. Signed in, steps, unlocks and
 * scores are recorded, and the screens start with their request codes. Empty ids are dropped at
 * each stage.
 */
package com.obritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

// achievements and leaderboards, reported and shown; nothing without a player or an id
@RunWith(RobolectricTestRunner.class)
public class AchievementsTest {
    @Test
    public void achievementsAndScoresReachPlayGames() throws Exception {
        OriginNativeActivity activity = Game.bootToStart();
        // Taking the boot's permission request off the queue here lets the null check further down
        // prove that the signed-out screen requests started nothing.
        shadowOf(activity).getNextStartedActivityForResult(); // the permission request at boot

        // No player is connected yet, so neither report may land in the recorded steps or scores.
        OriginNativeActivity.reportAchievement("ach_first_castle", 100);
        OriginNativeActivity.reportScore("lb_gold", 1200);
        assertTrue(PlayGames.achievementSteps.isEmpty());
        assertTrue(PlayGames.submittedScores.isEmpty());
        OriginNativeActivity.showAchievements();
        // The toast is posted to the main thread, so the looper must run before the latest toast
        // is read.
        Game.idle();
        assertEquals("You must be connected to Google Play Services to see achievements!", ShadowToast.getTextOfLatestToast());
        OriginNativeActivity.showLeaderboard("lb_gold");
        Game.idle();
        assertEquals("You must be connected to Google Play Services to view leaderboards!", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());

        // The player must be in place before authenticate, which finds it in a callback once the
        // looper runs.
        PlayGames.signedInPlayer = new Player("g-arthur", "Arthur");
        OriginNativeActivity.authenticate();
        Game.idle();

        // 50 of 100 is kept as steps only; the report at 100 below is what unlocks it.
        OriginNativeActivity.reportAchievement("ach_first_castle", 50);
        assertEquals(50, (int) PlayGames.achievementSteps.get("ach_first_castle"));
        assertFalse(PlayGames.unlockedAchievements.contains("ach_first_castle"));
        OriginNativeActivity.reportAchievement("ach_first_castle", 100);
        assertTrue(PlayGames.unlockedAchievements.contains("ach_first_castle"));
        OriginNativeActivity.reportAchievement("", 100);
        assertEquals(1, PlayGames.achievementSteps.size());

        OriginNativeActivity.reportScore("lb_gold", 1200);
        OriginNativeActivity.reportScore("", 5);
        assertEquals(1, PlayGames.submittedScores.size());
        assertEquals(1200L, (long) PlayGames.submittedScores.get("lb_gold"));

        OriginNativeActivity.showAchievements();
        Game.idle();
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(OriginNativeActivity.ACHIEVEMENT_INTENT, screen.requestCode);
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", screen.intent.getAction());

        // With an empty id the screen for all leaderboards opens; with an id, that id travels in
        // the intent's leaderboard extra.
        OriginNativeActivity.showLeaderboard("");
        Game.idle();
        screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(OriginNativeActivity.LEADERBOARD_INTENT, screen.requestCode);
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", screen.intent.getAction());
        OriginNativeActivity.showLeaderboard("lb_gold");
        Game.idle();
        screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(OriginNativeActivity.LEADERBOARD_INTENT, screen.requestCode);
        assertEquals("lb_gold", screen.intent.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
    }
}
