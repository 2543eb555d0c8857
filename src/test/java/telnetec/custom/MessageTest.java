/*
 * Checks the toasts from Message's two entry points through Robolectric's toast shadow: Start
 * shows none, and TelnetecCustomMessage shows three, the last with the thank-you text.
 */
package telnetec.custom;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// the thank-you message shows its toasts; the Start chain shows nothing
@RunWith(RobolectricTestRunner.class)
public class MessageTest {
    @Test
    public void thankYouToasts() {
        Context context = RuntimeEnvironment.getApplication();
        Message.Start(context);
        assertEquals(0, ShadowToast.shownToastCount());

        Message.TelnetecCustomMessage(context);
        // The count is cumulative over the test, so all three toasts come from
        // TelnetecCustomMessage, since Start added none.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("Thanks for play!!!", ShadowToast.getTextOfLatestToast());
    }
}
