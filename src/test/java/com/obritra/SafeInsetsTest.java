/*
 * Dispatches hand-built window insets to the content view, then checks the first
 * originSetSafeInsets call. For each side it takes the larger of system bar and cutout, divides
 * left and right by the screen width, and divides top and bottom by the height.
 */
package com.obritra;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Insets;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ShadowOriginJNIFunctions;

// window insets reach the engine as fractions of the screen, the larger of system bar and cutout
@RunWith(RobolectricTestRunner.class)
public class SafeInsetsTest {
    @Test
    public void safeInsetsAreTheLargerOfBarsAndCutout() throws Exception {
        OriginNativeActivity activity = Game.bootToStart();
        // Cleared so that get(0) below is the call caused by this dispatch.
        ShadowOriginJNIFunctions.calls.clear();

        // The bars give left 10, top 24 and bottom 48, and the cutout gives left 80. The larger
        // per side is 80, 24, 0, 48.
        WindowInsets insets = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(10, 24, 0, 48))
                .setDisplayCutout(new DisplayCutout(Insets.of(80, 0, 0, 0), null, null, null, null))
                .build();
        View content = activity.findViewById(android.R.id.content);
        content.dispatchApplyWindowInsets(insets);

        // The fractions use the default display's pixels. For example, a width of 320 makes the
        // left inset 80 / 320 = 0.25.
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        double width = metrics.widthPixels;
        double height = metrics.heightPixels;
        // The order is left, top, right, bottom. The boxed doubles are compared with equals, so
        // the values must match exactly.
        assertArrayEquals(new Object[] { 80 / width, 24 / height, 0 / width, 48 / height }, Game.calls("originSetSafeInsets").get(0));
    }
}
