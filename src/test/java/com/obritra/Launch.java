/*
 * Boots the game under Robolectric and prints, with a "[launch]" prefix, each engine call the stub
 * records and each alert dialog whose text or open state changes. run boots, grants storage, then
 * polls until the engine starts, the try-again dialog shows or 20 seconds pass. It calls report
 * after every step so the output keeps the order of events. report only prints what is new:
 * callsPrinted and dialogsPrinted remember what was already printed. At the end it starts Inter
 * and prints its value and the activity it opened.
 */
package com.obritra;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import stubs.ShadowOriginJNIFunctions;

// The start: runs the game under Robolectric as a device would, and prints each dialog it shows and each
// call that reaches the engine. Not part of the test run: mvn -B test -Dtest=Launch
// With -Dlaunch.obb=false the expansion files are not put in place, as on a new install.
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /**
     * Index of the next entry in ShadowOriginJNIFunctions.calls to print. It never goes down, so
     * each recorded call is printed once.
     */
    private int callsPrinted = 0;
    /**
     * The last text printed for each dialog. A dialog is printed again only when its text differs,
     * for example when it closes and gains the "(closed)" mark.
     */
    private final Map<Dialog, String> dialogsPrinted = new HashMap<Dialog, String>();

    @Test
    public void run() throws Exception {
        // No property, or any value other than exactly "false", puts the expansion files in place.
        // Because equals is case-sensitive, -Dlaunch.obb=FALSE still places them.
        boolean withObb = !"false".equals(System.getProperty("launch.obb"));
        Game.context();
        if (withObb) {
            Game.putObbFiles();
            say("expansion files put in place: " + Game.mainObb() + ", " + Game.patchObb());
        }

        say("starting " + OriginNativeActivityTV.class.getName() + " (create, start, resume)");
        OriginNativeActivity activity = Game.boot();
        report();

        say("the user presses OK on the permission dialog and allows storage");
        Game.answerPermission(activity, true);
        report();
        // Deadline 20 seconds from now. The loop also stops as soon as the engine starts or the
        // try-again dialog shows, and it pauses 10 ms between polls.
        long end = System.currentTimeMillis() + 20000;
        while (!OriginNativeActivity.startedOrigin && !OriginNativeActivity.obbTryAgainShowing && System.currentTimeMillis() < end) {
            Game.idle();
            report();
            Thread.sleep(10);
        }
        // Catches whatever arrived during the last sleep, or during boot if the loop never ran.
        report();
        say(OriginNativeActivity.startedOrigin ? "the engine was started" : "the engine was not started");

        say("starting " + Inter.class.getName() + " (the launcher activity)");
        Inter inter = Robolectric.buildActivity(Inter.class).setup().get();
        Game.idle();
        // getNextStartedActivity gives null when Inter started nothing, and the message below
        // prints that as "nothing".
        Intent opened = shadowOf(inter).getNextStartedActivity();
        say("Inter asked for ad unit " + inter.value + " and opened: " + (opened == null ? "nothing" : opened.getComponent().getClassName()));
    }

    private void say(String line) {
        System.out.println("[launch] " + line);
    }

    private void report() {
        // Reads the shared list while holding its monitor, so code that appends under the same
        // lock cannot change it mid-loop.
        synchronized (ShadowOriginJNIFunctions.calls) {
            for (; callsPrinted < ShadowOriginJNIFunctions.calls.size(); callsPrinted++) {
                say("engine <- " + ShadowOriginJNIFunctions.calls.get(callsPrinted));
            }
        }
        // Only AlertDialogs are printed. The list can hold dialogs that are no longer showing,
        // which is why isShowing adds the "(closed)" mark.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) {
                ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
                String text = "dialog" + (dialog.isShowing() ? "" : " (closed)") + ": " + shadow.getTitle() + " | " + shadow.getMessage();
                // put returns the previous text for this dialog, or null the first time. The line
                // is therefore printed on first sight and on every change.
                if (!text.equals(dialogsPrinted.put(dialog, text))) {
                    // Newlines become " / " so each dialog stays on one output line, for example
                    // "A\nB" prints as "A / B".
                    say(text.replace("\n", " / "));
                }
            }
        }
    }
}
