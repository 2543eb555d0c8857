/*
 * Feeds purchase results straight into FMBilling's listener and handlePurchase, then checks the
 * originOnPurchaseResult arrays the engine receives. The cases are a completed purchase, one found
 * again on resume, a cancel, an already-owned error and a pending purchase that sends nothing. The
 * engine's acknowledge then fails with no billing connection. The test expects bug reports and log
 * lines for retries whose delay grows from 1 to 2 seconds.
 */
package com.obritra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.jalsanex.FMBilling;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import stubs.ShadowOriginJNIFunctions;

// purchase results fed through FMBilling's own listener, then acknowledged or consumed as the engine asks
@RunWith(RobolectricTestRunner.class)
public class PurchaseResultTest {
    @Test
    public void purchaseResultsReachTheEngineAndAreAcknowledged() throws Exception {
        Game.bootToStart();
        FMBilling billing = FMBilling.getStaticInstance();
        // Products have to be requested before purchases arrive. The flags "1" for gems100 and "0"
        // for sword match gems100 being consumed and sword being acknowledged further down.
        OriginNativeActivity.requestProducts(new String[] { "gems100", "sword" }, new String[] { "1", "0" }, 2);
        ShadowOriginJNIFunctions.calls.clear();

        billing.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Collections.singletonList(purchase("gems100", "tok-gems", 0, 3)));
        // The quantity 3 from the purchase JSON comes through as the third element, and the token
        // as the fifth.
        assertArrayEquals(new Object[] { 1, "gems100", 3, "no error", "tok-gems", false, false }, Game.calls("originOnPurchaseResult").get(0));

        // the token is in flight: found again on resume it is left alone, until verification fails
        billing.handlePurchase(purchase("gems100", "tok-gems", 0, 3), true);
        assertEquals(1, Game.calls("originOnPurchaseResult").size());
        // After a failed verification the token is no longer skipped, so the same call now reports
        // it with the first flag set.
        OriginNativeActivity.onVerificationRequestFailed("tok-gems", "gems100");
        billing.handlePurchase(purchase("gems100", "tok-gems", 0, 3), true);
        assertArrayEquals(new Object[] { 1, "gems100", 3, "unhandled iap detected from onResume", "tok-gems", true, false }, Game.calls("originOnPurchaseResult").get(1));

        // With a null purchase list, both the cancel and the already-owned code still send one
        // result each, with empty product and token.
        billing.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        assertArrayEquals(new Object[] { 2, "", 0, "", "", false, false }, Game.calls("originOnPurchaseResult").get(2));
        billing.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), null);
        assertArrayEquals(new Object[] { 0, "", 0, "error: 7", "", false, false }, Game.calls("originOnPurchaseResult").get(3));
        billing.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Collections.singletonList(purchase("sword", "tok-pending", 4, 1)));
        assertEquals(4, Game.calls("originOnPurchaseResult").size()); // pending: nothing yet

        // the engine acknowledges: a consumable is consumed, the rest acknowledged; with no store both fail and retry, the delay doubling
        ShadowOriginJNIFunctions.calls.clear();
        // Only the engine's calls from here on are kept, so bugReported checks just these two
        // requests.
        OriginNativeActivity.acknowledgePurchase("tok-gems", "gems100");
        assertTrue(bugReported("==> consume failed! gems100, token: tok-gems"));
        OriginNativeActivity.onVerifiedIllegitimate("tok-sword", "sword");
        assertTrue(bugReported("==> ack failed! sword, token: tok-sword"));
        // The first consume retry is logged at 1 second. The waits then need the 2-second lines
        // for both consume and acknowledge, which shows the delay doubled.
        assertTrue(BillingTest.logged("--> consume failed! try again in 1 seconds"));
        Game.waitFor(() -> BillingTest.logged("--> consume failed! try again in 2 seconds"));
        Game.waitFor(() -> BillingTest.logged("--> acknowledge failed! try again in 2 seconds"));
    }

    /**
     * A result carrying only a response code, which is all these listener calls need.
     */
    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    // purchaseState in the store's JSON: 0 purchased, 4 pending
    private static Purchase purchase(String productId, String token, int state, int quantity) throws Exception {
        // Only productId, purchaseState, purchaseToken and quantity vary between purchases; the
        // rest of the JSON is fixed.
        return new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.obritra.heroesandcastles2\",\"productId\":\"" + productId
                + "\",\"purchaseTime\":1700000000000,\"purchaseState\":" + state + ",\"purchaseToken\":\"" + token
                + "\",\"quantity\":" + quantity + ",\"acknowledged\":false}", "signature");
    }

    /**
     * True on the first bug report whose whole text is the "android store java: " prefix followed
     * by message.
     */
    private static boolean bugReported(String message) {
        List<Object[]> reports = Game.calls("originLogBugReport");
        for (Object[] report : reports) {
            if (report[0].equals("android store java: " + message)) {
                return true;
            }
        }
        return false;
    }
}
