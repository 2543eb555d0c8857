package com.obritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// the launcher shows its interstitial (none comes: no ad server), then opens the game, which boots
@RunWith(RobolectricTestRunner.class)
public class InterTest {
    @Test
    public void launcherOpensTheGameAfterTheInterstitial() throws Exception {
        // The expansion files are put in place so that the game opened later can boot.
        Game.putObbFiles();
        Inter inter = Robolectric.buildActivity(Inter.class).setup().get();
        assertEquals("ca-app-pub-3940256099942544/1033173712", inter.value); // decoded from R.string.default_slot
        Game.idle(); // the load fails with no fill
        // A failed load still opens the game.
        Intent opened = shadowOf(inter).getNextStartedActivity();
        assertEquals(OriginNativeActivity.class.getName(), opened.getComponent().getClassName());

        // an ad that loaded and was closed opens the game too
        inter.mInterstitialAd.getAdListener().onAdLoaded();
        // A loaded ad opens nothing by itself; only closing it does.
        assertNull(shadowOf(inter).getNextStartedActivity());
        inter.mInterstitialAd.getAdListener().onAdClosed();
        assertEquals(OriginNativeActivity.class.getName(), shadowOf(inter).getNextStartedActivity().getComponent().getClassName());

        // Built from the intent the launcher started, as the device would.
        OriginNativeActivity game = Robolectric.buildActivity(OriginNativeActivity.class, opened).setup().get();
        Game.idle();
        Game.answerPermission(game, true);
        Game.waitFor(() -> OriginNativeActivity.startedOrigin);
        // The engine gets the activity's simple name, here the base class, since Inter opened it
        // and not the TV launcher.
        assertEquals("OriginNativeActivity", Game.calls("originStart").get(0)[0]);
    }
}
