/*
 * Boots the game from a notification intent, then drives each small static call on
 * OriginNativeActivity and checks its visible effect through Robolectric shadows or through the
 * engine calls that Game records. Each call that posts work to the UI thread is followed by
 * Game.idle(), so the work runs before the assertion reads the result. The disabled service calls
 * are checked only for their empty answers. The final originStart count confirms that none of them
 * restarted the game.
 */
package com.obritra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// the small calls: toasts, vibration, screen idling, request events, the notification key, the ad and service stubs
@RunWith(RobolectricTestRunner.class)
public class SmallCallsTest {
    @Test
    public void smallCallsDoWhatTheEngineAsks() throws Exception {
        // The notification key extra is read at boot and reaches the engine as the single argument
        // of originOnBootUpFromNotificationEvent.
        Intent fromNotification = new Intent(Intent.ACTION_MAIN).putExtra("fm_notification_key", "daily_chest");
        OriginNativeActivity activity = Game.bootToStart(fromNotification);
        assertArrayEquals(new Object[] { "daily_chest" }, Game.calls("originOnBootUpFromNotificationEvent").get(0));

        // The boolean picks the toast length: false gives LENGTH_SHORT and true gives LENGTH_LONG.
        OriginNativeActivity.showToast("Saved", false);
        Game.idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        OriginNativeActivity.showToast("Quest complete", true);
        Game.idle();
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        OriginNativeActivity.vibrate();
        Game.idle();
        // The duration is read back from the Vibrator shadow; the call vibrates for 150 ms.
        assertEquals(150, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // The flag is inverted: false keeps the screen on, and true lets it idle again.
        OriginNativeActivity.updateIdleScreenBehavior(false);
        Game.idle();
        assertTrue(activity.getWindow().getDecorView().getKeepScreenOn());
        OriginNativeActivity.updateIdleScreenBehavior(true);
        Game.idle();
        assertFalse(activity.getWindow().getDecorView().getKeepScreenOn());

        // no data: the engine gets an empty array of size 0
        OriginNativeActivity.requestEvent(4, 1, null, 1, 2, 3, 4);
        // The null data becomes an empty byte array, and its length 0 is inserted after it, ahead
        // of the four trailing ints. So (4, 1, null, 1, 2, 3, 4) reaches the engine as {4, 1,
        // byte[0], 0, 1, 2, 3, 4}.
        Object[] event = Game.calls("originOnRequestEvent").get(0);
        assertArrayEquals(new Object[] { 4, 1, new byte[0], 0, 1, 2, 3, 4 }, event);

        // the services that are off in this build answer that nothing is there
        OriginNativeActivity.crashlyticsLogException("boom");
        OriginNativeActivity.refreshPersonalizedAdsSetting();
        // The availability and has-queries below all answer false, and the consent object is an
        // FMConsentStub.
        assertFalse(OriginNativeActivity.getIronsourceObj().isAvailable());
        assertTrue(OriginNativeActivity.getConsentObj() instanceof FMConsentStub);
        OriginNativeActivity.chartboostCacheInterstitial("level_end");
        OriginNativeActivity.chartboostShowInterstitial("level_end");
        assertFalse(OriginNativeActivity.chartboostHasInterstitial("level_end"));
        assertFalse(OriginNativeActivity.chartboostHasRewardedVideo("level_end"));
        OriginNativeActivity.heyzapInitialize();
        OriginNativeActivity.heyzapShowRewardedVideo("level_end");
        assertFalse(OriginNativeActivity.heyzapHasRewardedVideo("level_end"));
        assertFalse(OriginNativeActivity.heyzapHasOfferWall());
        OriginNativeActivity.forceGarbageCollection();
        OriginNativeActivity.logStackTrace("test");
        // originStart is still counted once, so none of these calls re-entered the start path.
        assertEquals(1, Game.calls("originStart").size());
    }
}
