/*
 * The back button is forwarded to the engine, whose answer arrives on the main thread and decides
 * what happens. Handled means nothing more; not handled opens an exit prompt, where Cancel stays
 * in the game and Exit moves the task to the back.
 */
package com.obritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

// the back button goes to the engine; when the engine does not handle it, the exit prompt asks
@RunWith(RobolectricTestRunner.class)
public class BackButtonTest {
    @Test
    public void backGoesToTheEngineThenToTheExitPrompt() throws Exception {
        OriginNativeActivity activity = Game.bootToStart();

        activity.onBackPressed();
        // Pressing back only forwards to the engine; nothing is decided until the engine answers.
        assertEquals(1, Game.calls("originOnBackBtn").size());

        OriginNativeActivity.setBackBtnHandled(true);
        // The answer takes effect only after the main looper runs.
        Game.idle();
        assertTrue(OriginNativeActivity.backBtnHandledByOrigin);

        OriginNativeActivity.setBackBtnHandled(false);
        Game.idle();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to exit the game?", Game.message(prompt));
        assertEquals("Exit", prompt.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", prompt.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Game.idle();
        assertFalse(prompt.isShowing());
        // Cancel closes the prompt and leaves the game in front.
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        OriginNativeActivity.setBackBtnHandled(false);
        Game.idle();
        // Each unhandled answer opens a fresh prompt, so the latest dialog is the new one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Game.idle();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
