/*
 * Boots with no store, so the billing client connects with an unavailable result. Product requests
 * then report nothing, while purchases and restores answer at once through originOnPurchaseResult.
 * Coming back to the game adds no purchase results.
 */
package com.obritra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.ShadowOriginJNIFunctions;

// purchases with no Play Store on the device: billing stays not ready and every request says so
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    @Test
    public void withNoStoreBillingAnswersNotReady() throws Exception {
        Game.bootToStart();
        assertTrue(logged("billing service connected: 3")); // BILLING_UNAVAILABLE
        // Cleared so that each calls(...) index below counts only from the requests made here.
        ShadowOriginJNIFunctions.calls.clear();

        OriginNativeActivity.requestProducts(new String[] { "gems100", "sword" }, new String[] { "1", "0" }, 2);
        Game.idle();
        assertTrue(Game.calls("originAddAvailableProduct").isEmpty());
        assertTrue(Game.calls("originOnRequestedProductsInfoChanged").isEmpty());

        OriginNativeActivity.makePurchase("gems100", true);
        // The result is read without idling: the not-ready answer is given inside makePurchase
        // itself.
        Object[] purchase = Game.calls("originOnPurchaseResult").get(0);
        assertEquals(0, purchase[0]);
        assertEquals("gems100", purchase[1]);
        assertTrue(((String) purchase[3]).startsWith("billing client is not ready"));

        OriginNativeActivity.restorePurchases();
        Object[] restore = Game.calls("originOnPurchaseResult").get(1);
        assertArrayEquals(new Object[] { 3, "", 0 }, new Object[] { restore[0], restore[1], restore[2] });

        // pending purchases are looked at once the products came from the store, which never happens here
        Game.leaveAndComeBack();
        assertTrue(!logged("querying all purchases and handling them (app booted up / resumed)"));
        // Still only the purchase result and the restore result.
        assertEquals(2, Game.calls("originOnPurchaseResult").size());
    }

    /**
     * True when any log under the billing tag has exactly this message; all of them are scanned.
     */
    static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("billing")) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }
}
