/*
 * Checks the intents that the engine's system-screen calls start, taking each one from the
 * activity's started-activity queue with Game.nextStartedActivity right after the call. Share
 * wraps an ACTION_SEND in a chooser, e-mail uses SENDTO on a mailto: URI, and URLs and the
 * settings page use their own actions. For the store page the test registers store and browser
 * activities with intent filters and turns on activity checking. The market link therefore
 * resolves only while a market handler exists, and the web fallback shows once that handler is
 * removed.
 */
package com.obritra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// the system screens the engine opens: share, e-mail, web page, the store page, the app's settings
@RunWith(RobolectricTestRunner.class)
public class SystemScreensTest {
    @Test
    public void systemScreensOpenWithTheirIntents() throws Exception {
        OriginNativeActivity activity = Game.bootToStart();

        // The text and the link are joined with one space into EXTRA_TEXT, giving "Join me"
        // followed by the link, and the third argument becomes the chooser title.
        OriginNativeActivity.shareLink("https://example.org/hc2", "Join me", "Share with");
        Intent chooser = Game.nextStartedActivity(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Join me https://example.org/hc2", send.getStringExtra(Intent.EXTRA_TEXT));

        // The fourth argument is empty, and the intent is checked for only the address array, the
        // subject and the body.
        OriginNativeActivity.sendEmail("support@example.org", "Bug", "It crashed", "");
        Intent email = Game.nextStartedActivity(activity);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals(Uri.parse("mailto:"), email.getData());
        assertArrayEquals(new String[] { "support@example.org" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Bug", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("It crashed", email.getStringExtra(Intent.EXTRA_TEXT));

        OriginNativeActivity.launchURL("https://example.org/news");
        Intent url = Game.nextStartedActivity(activity);
        assertEquals(Intent.ACTION_VIEW, url.getAction());
        assertEquals(Uri.parse("https://example.org/news"), url.getData());

        // a store app answers market links; without one the web page opens; no package given: this game's
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.android.vending", "Store"));
        // The store activity answers VIEW on the market scheme and the browser answers VIEW on
        // http. viewFilter adds CATEGORY_DEFAULT because an implicit startActivity intent carries
        // that category.
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.android.vending", "Store"), viewFilter("market"));
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName("org.browser", "Browser"));
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(new ComponentName("org.browser", "Browser"), viewFilter("http"));
        // With checkActivities on, an intent that no activity resolves throws instead of being
        // recorded, so the next assertion proves the market intent found the store.
        shadowOf(activity.getApplication()).checkActivities(true);
        OriginNativeActivity.showAppInAppStore("com.obritra.other");
        assertEquals(Uri.parse("market://details?id=com.obritra.other"), Game.nextStartedActivity(activity).getData());
        shadowOf(activity.getPackageManager()).removeActivity(new ComponentName("com.android.vending", "Store"));
        // An empty package name falls back to this game's own package. With the store removed, the
        // http details page opens instead of the market link.
        OriginNativeActivity.showAppInAppStore("");
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.obritra.heroesandcastles2"), Game.nextStartedActivity(activity).getData());
        // Checking is turned off again so the settings intent is recorded without a registered
        // handler.
        shadowOf(activity.getApplication()).checkActivities(false);

        OriginNativeActivity.launchPermissionsPage();
        Intent settings = Game.nextStartedActivity(activity);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.obritra.heroesandcastles2"), settings.getData());
        // The settings intent must carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /**
     * Builds a VIEW filter for one URI scheme plus the default category, the shape an implicit
     * intent needs in order to match.
     */
    private static IntentFilter viewFilter(String scheme) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        return filter;
    }
}
