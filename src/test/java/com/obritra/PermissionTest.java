package com.obritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// the required storage permission: asked for, denied with and without "don't ask again", then granted in settings
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    @Test
    public void storagePermissionIsAskedForUntilGranted() throws Exception {
        // Files are present, so once the permission is granted boot can go on to the engine.
        Game.putObbFiles();
        OriginNativeActivity activity = Game.boot();

        assertEquals("This game needs the following permissions:\nStorage: to read the game's data files\n", Game.message(OriginNativeActivity.permissionDialog));
        assertTrue(Game.calls("originStart").isEmpty());

        // denied, but the system may ask again: the permission dialog comes back
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Game.STORAGE, true);
        Game.answerPermission(activity, false);
        // The storage request is made with request code 1, and storage is its first permission.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Game.STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(OriginNativeActivity.permissionDialog.isShowing());
        assertFalse(OriginNativeActivity.permissionDeniedDialog.isShowing());

        // denied for good: the denied dialog, whose buttons open the app's settings page and leave the game
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Game.STORAGE, false);
        Game.answerPermission(activity, false);
        assertTrue(OriginNativeActivity.permissionDeniedDialog.isShowing());
        assertEquals("The game cannot run without the storage permission. Please allow it in the app settings.", Game.message(OriginNativeActivity.permissionDeniedDialog));
        OriginNativeActivity.permissionDeniedDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Game.idle();
        Intent settings = Game.nextStartedActivity(activity);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings page opened is the one for this app's package.
        assertEquals(Uri.fromParts("package", "com.obritra.heroesandcastles2", null), settings.getData());
        OriginNativeActivity.permissionDeniedDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Game.idle();
        // The negative button moves the task to the back, and still no engine is started.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertTrue(Game.calls("originStart").isEmpty());

        // granted in the settings page: back in the game, boot goes on to the engine, once
        shadowOf(activity.getApplication()).grantPermissions(Game.STORAGE);
        // Coming back rechecks the permission. The second return checks that the engine is not
        // started twice.
        Game.leaveAndComeBack();
        Game.waitFor(() -> OriginNativeActivity.startedOrigin);
        Game.leaveAndComeBack();
        assertEquals(1, Game.calls("originStart").size());
    }
}
