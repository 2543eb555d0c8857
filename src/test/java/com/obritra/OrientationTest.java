/*
 * Checks how OriginNativeActivity picks the screen orientation. The engine is asked for a boot-up
 * preference, receiving the saved value (-1 when nothing is saved) and the allowed orientation,
 * and the activity's requested orientation follows the answer. A saved preference changes what the
 * next doBootUpOrientationSelection passes. setAllowedOrientations turns a mask into sensor,
 * landscape or portrait, and getCurrentOrientation follows the device configuration.
 */
package com.obritra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// the boot-up orientation, the saved preference and the allowed orientations
@RunWith(RobolectricTestRunner.class)
public class OrientationTest {
    @Test
    public void orientationFollowsWhatTheEngineChooses() throws Exception {
        OriginNativeActivity activity = Game.bootToStart();

        // nothing saved yet: the engine gets -1 and landscape, the only orientation this game allows
        assertArrayEquals(new Object[] { -1, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE }, Game.calls("originGetBootUpOrientationAppPreference").get(0));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(OriginNativeActivity.supportsOrientationLandscape());
        assertFalse(OriginNativeActivity.supportsOrientationPortrait());

        // The saved value reads back unchanged before the selection runs again.
        OriginNativeActivity.saveOrientationPreference(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, OriginNativeActivity.loadOrientationPreference());
        // The engine now receives the saved PORTRAIT first, with the same landscape value second.
        // The activity then requests the sensor form of portrait rather than the saved constant
        // itself.
        OriginNativeActivity.doBootUpOrientationSelection();
        assertArrayEquals(new Object[] { ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE }, Game.calls("originGetBootUpOrientationAppPreference").get(1));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());

        // A mask holding both the landscape and the portrait bits gives full sensor rotation. A
        // landscape-only mask gives sensor landscape again.
        OriginNativeActivity.setAllowedOrientations(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE | ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        OriginNativeActivity.setAllowedOrientations(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        OriginNativeActivity.setAllowedOrientations(0); // nothing allowed: portrait
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());

        // Changing the qualifiers changes the simulated configuration. The two answers are not
        // symmetric: landscape reports the sensor-landscape constant, but portrait reports plain
        // PORTRAIT.
        RuntimeEnvironment.setQualifiers("land");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, OriginNativeActivity.getCurrentOrientation());
        RuntimeEnvironment.setQualifiers("port");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, OriginNativeActivity.getCurrentOrientation());
    }
}
