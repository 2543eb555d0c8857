/*
 * Boots with no expansion files and grants storage. The activity is expected to start the
 * downloader service and show the try-again dialog with a fixed error text. Pressing Try again has
 * to start the service again and hide the dialog. The dialog comes back with the same text only
 * after Game.idle, and the engine never starts.
 */
package com.obritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.jalsanex.FMDownloaderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// no expansion files: the download starts, the licence server refuses, Try again downloads again
@RunWith(RobolectricTestRunner.class)
public class ObbMissingTest {
    @Test
    public void missingFilesAreDownloadedAndTheRefusalOffersTryAgain() throws Exception {
        OriginNativeActivity activity = Game.boot();
        Game.answerPermission(activity, true);

        // getNextStartedService takes the oldest start from the application's queue, so the call
        // after the click sees only the new start.
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(FMDownloaderService.class.getName(), service.getComponent().getClassName());
        assertTrue(OriginNativeActivity.obbTryAgainDialog.isShowing());
        assertEquals("An error occurred. 15", Game.message(OriginNativeActivity.obbTryAgainDialog));

        OriginNativeActivity.obbTryAgainDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(FMDownloaderService.class.getName(), shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
        // The dialog is hidden right after the click and shown again only after Game.idle, so its
        // return comes from work run later.
        assertFalse(OriginNativeActivity.obbTryAgainDialog.isShowing());
        Game.idle();
        assertTrue(OriginNativeActivity.obbTryAgainDialog.isShowing());
        assertEquals("An error occurred. 15", Game.message(OriginNativeActivity.obbTryAgainDialog));
        assertTrue(Game.calls("originStart").isEmpty());
    }
}
