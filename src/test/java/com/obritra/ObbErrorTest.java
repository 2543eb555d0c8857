package com.obritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import com.obritra.game.AppVars;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

// a main file whose entry fails its CRC, then one that is no zip at all: the try-again dialog, and no engine
@RunWith(RobolectricTestRunner.class)
public class ObbErrorTest {
    @Test
    public void badFilesShowTheVerificationErrorAndNeverStartTheEngine() throws Exception {
        Game.putObbFiles();
        // "castle" appears twice: first as the entry name, then as the stored data. Changing one
        // data byte keeps the size but breaks the CRC.
        byte[] zip = Game.zip("textures/castle.pvr", "castle".getBytes(StandardCharsets.US_ASCII));
        String text = new String(zip, StandardCharsets.ISO_8859_1);
        int data = text.indexOf("castle", text.indexOf("castle") + 1);
        zip[data] = 'C';
        // Written with the size AppVars gives for the main file, so the error reached is the CRC
        // one.
        Game.writeObb(Game.mainObb(), AppVars.getMainObbSize(), zip);

        OriginNativeActivity activity = Game.boot();
        Game.answerPermission(activity, true);
        Game.waitFor(() -> OriginNativeActivity.obbTryAgainShowing);
        assertEquals("Error: the game files could not be verified: crc mismatch: 0", Game.message(OriginNativeActivity.obbTryAgainDialog));

        // not a zip: before the read permission was asked for, the permission step and verification run again
        Game.writeObb(Game.mainObb(), AppVars.getMainObbSize(), new byte[] { 1, 2, 3 });
        OriginNativeActivity.obbTryAgainDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The new message appears only after the retried check finishes, so it is waited for.
        Game.waitFor(() -> Game.message(OriginNativeActivity.obbTryAgainDialog).startsWith("Error: the game files could not be verified: zip file exception first: "));
        assertTrue(OriginNativeActivity.requestedObbReadPermissions);
        // Both failures end in the same ": 0" suffix.
        assertTrue(Game.message(OriginNativeActivity.obbTryAgainDialog).endsWith(": 0"));
        assertEquals(View.VISIBLE, OriginNativeActivity.obbTryAgainDialog.getWindow().getDecorView().getVisibility());
        // The engine was never started through either failure.
        assertTrue(Game.calls("originStart").isEmpty());
    }
}
