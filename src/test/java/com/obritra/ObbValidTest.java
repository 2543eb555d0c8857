/*
 * Puts valid expansion files in place, boots and grants storage. The test expects the progress
 * dialog, one engine start and a ".verified" marker for each file. A second call to
 * allPermissionsGrantedContinue then has to start the engine again without verifying.
 */
package com.obritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

// expansion files present and valid: verified, marked, the engine started; marked files are not verified again
@RunWith(RobolectricTestRunner.class)
public class ObbValidTest {
    @Test
    public void validFilesAreVerifiedOnceThenTheEngineStarts() throws Exception {
        Game.putObbFiles();
        OriginNativeActivity activity = Game.boot();
        Game.answerPermission(activity, true);

        // The text as it stands at grant time, before verification has progressed: download
        // complete, verification at 0%.
        assertEquals("Downloading files: 100%\nVerifying files: 0%\n", Game.message(OriginNativeActivity.obbDialog));
        Game.waitFor(() -> OriginNativeActivity.startedOrigin);
        assertEquals(1, Game.calls("originStart").size());
        assertFalse(OriginNativeActivity.obbDialog.isShowing());

        // The paths handed to the engine must be the very files that were written.
        assertEquals(Game.mainObb().getPath(), OriginNativeActivity.getMainObb());
        assertEquals(Game.patchObb().getPath(), OriginNativeActivity.getPatchObb());
        for (File obb : new File[] { Game.mainObb(), Game.patchObb() }) {
            // Marker name is the resource directory, then the file name, then its last-modified
            // milliseconds. For example, x.obb modified at 1000 gives x.obb1000.verified, so a
            // file with a new modification time has a different marker name.
            assertTrue(new File(OriginNativeActivity.getResourceDir() + obb.getName() + obb.lastModified() + ".verified").exists());
        }

        // the next boot step finds the markers and starts at once, with no verification
        assertFalse(activity.obbDownloader.checkIfVerifyNeeded());
        // Resetting the flag proves that the assertTrue below comes from the second start, not the
        // first.
        OriginNativeActivity.startedOrigin = false;
        activity.allPermissionsGrantedContinue();
        assertTrue(OriginNativeActivity.startedOrigin);
        assertEquals(2, Game.calls("originStart").size());
    }
}
