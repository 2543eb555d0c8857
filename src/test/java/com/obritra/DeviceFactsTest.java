/*
 * Boots the game and checks each fact the engine queries against device state the test sets just
 * before: memory, app identity, build names, secure id, locale, screen size, input devices and
 * clock. The manufacturer and the screen qualifiers are each changed between two queries and give
 * different answers, so those facts are read from the device on each call.
 */
package com.obritra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Build;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Locale;
import java.util.TimeZone;

// the facts about the device and the app that the engine asks for
@RunWith(RobolectricTestRunner.class)
public class DeviceFactsTest {
    @Test
    public void deviceFactsAnswerFromTheDevice() throws Exception {
        OriginNativeActivity activity = Game.bootToStart();

        // The resource directory ends in a slash, so file names can be appended to it.
        assertTrue(OriginNativeActivity.getResourceDir().endsWith("/"));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 3L * 1024 * 1024 * 1024;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // 3 × 1024³ bytes divided by 1024² gives 3072, the total memory in megabytes.
        assertEquals(3072, OriginNativeActivity.getRAM());

        assertEquals("Heroes and Castles 2", OriginNativeActivity.getAppName());
        assertEquals("1.01.06.4", OriginNativeActivity.getAppVersion());
        assertEquals("com.obritra.heroesandcastles2", OriginNativeActivity.getAppId());
        assertFalse(OriginNativeActivity.isUsingAndroidAppBundle());
        assertEquals(Build.VERSION.RELEASE, OriginNativeActivity.getOSVersion());

        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-T820");
        // The manufacturer gets a capital first letter and is joined to the model by a space; with
        // no manufacturer, the space stays in front.
        assertEquals("Samsung SM-T820", OriginNativeActivity.getMachineName());
        ShadowBuild.setManufacturer(""); // no manufacturer: the model alone
        assertEquals(" SM-T820", OriginNativeActivity.getMachineName());

        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("9774d56d682e549c", OriginNativeActivity.getUniqueId());

        Locale.setDefault(Locale.FRANCE);
        assertEquals("fr_FR", OriginNativeActivity.getDeviceLanguage());
        assertArrayEquals(new String[] { "" }, OriginNativeActivity.getAppLanguages());

        // At mdpi a dp is one pixel at 160 dpi. So 400 by 700 dp is 2.5 by 4.375 inches, about
        // 5.04 diagonal, while 1280 by 800 dp is 8 by 5 inches, about 9.43, above 9.
        RuntimeEnvironment.setQualifiers("w400dp-h700dp-mdpi");
        assertFalse(OriginNativeActivity.isTablet());
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-mdpi");
        assertTrue(OriginNativeActivity.getDiagonalInches() > 9.0);
        assertTrue(OriginNativeActivity.isTablet());

        // a gamepad with A, B and a d-pad counts; a keyboard (no vendor) does not
        InputManager inputManager = activity.getSystemService(InputManager.class);
        shadowOf(inputManager).addInputDevice(new InputDevice.Builder().setId(5).setName("pad").setVendorId(0x045e).setProductId(0x028e)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
        shadowOf(inputManager).addInputDeviceKeys(5, new int[] { KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_DPAD_UP });
        shadowOf(inputManager).addInputDevice(new InputDevice.Builder().setId(6).setName("keyboard")
                .setSources(InputDevice.SOURCE_KEYBOARD).build());
        assertArrayEquals(new int[] { 5 }, OriginNativeActivity.getGameControllerIds());

        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        double now = OriginNativeActivity.getCloudDate();
        // Seconds since the epoch as a double; the 5-second margin lets the call land after the
        // test reads the clock.
        assertEquals(System.currentTimeMillis() / 1000.0, now, 5);
        // The seconds are formatted in the UTC zone set above, so the expected text holds whatever
        // the machine's own zone is.
        assertEquals("3/04 at 5:06 PM", OriginNativeActivity.getCloudDateString(1709571960));
    }
}
