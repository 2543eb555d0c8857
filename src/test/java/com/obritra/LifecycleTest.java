/*
 * Boots to the engine start, then drives the activity through stop, then restart with a new
 * intent, then destroy. It checks the engine calls and the static dialog fields after each stage.
 */
package com.obritra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ShadowOriginJNIFunctions;

// the rest of the activity's life: stop ends matches, restart restarts the engine, destroy closes all
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    @Test
    public void stopRestartNewIntentAndDestroy() throws Exception {
        Game.bootToStart();
        // Drops the boot's engine calls, so the get(0) lookups below see only calls from these
        // lifecycle steps.
        ShadowOriginJNIFunctions.calls.clear();

        Game.controller.pause().stop();
        // Stopping is expected to end the match with argument 1 and to send a matchmaking error
        // asking for a multiplayer restart.
        assertArrayEquals(new Object[] { 1 }, Game.calls("originOnMatchEnd").get(0));
        assertArrayEquals(new Object[] { "Please restart multiplayer." }, Game.calls("originOnMatchMakingError").get(0));

        Game.controller.restart().resume().newIntent(new Intent(Intent.ACTION_VIEW));
        // Game.idle runs before the count so that work posted by restart, resume and the new
        // intent gets a chance to reach the engine.
        Game.idle();
        assertEquals(1, Game.calls("originRestart").size());

        Game.controller.pause().stop().destroy();
        // After destroy, each of the five static dialog fields is expected to be null.
        assertNull(OriginNativeActivity.obbDialog);
        assertNull(OriginNativeActivity.obbTryAgainDialog);
        assertNull(OriginNativeActivity.mTextInputDialog);
        assertNull(OriginNativeActivity.permissionDialog);
        assertNull(OriginNativeActivity.permissionDeniedDialog);
    }
}
