package com.obritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// the game starts from the TV launcher to originStart, though Play Services are missing here
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsFromTvLauncherToOriginStart() throws Exception {
        OriginNativeActivity activity = Game.bootToStart();

        // Play Services report unavailable here, and the boot must still reach originStart,
        // exactly once, after one originAppEntry.
        assertFalse(activity.googleApi.isGooglePlayServicesAvailable(activity, false));
        assertEquals(1, Game.calls("originAppEntry").size());
        assertEquals(1, Game.calls("originStart").size());
        // The first argument names the TV activity.
        assertEquals("OriginNativeActivityTV", Game.calls("originStart").get(0)[0]);
    }
}
