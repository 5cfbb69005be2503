/*
 * Robolectric tests of store-paid purchases, where the PaidStore shadow replaces IabHelper so that
 * a purchase flow always succeeds and an inventory query reports the SKUs in owned. Each test
 * starts the game logged in and records how many server requests exist. It then drives
 * Sdk.sdkFacai or AccountSdk.startPromo and checks only the requests sent after that count, read
 * through sent(). The static owned set and serverDownAfterPaying flag outlive a single test, so
 * setup clears owned and the test that sets the flag resets it in a finally block.
 */
package com.fentezo.bloodwulin2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import googlePlayBilling.IabHelper;
import googlePlayBilling.IabResult;
import googlePlayBilling.Purchase;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import support.Harness;

/** Billing where the store takes the payment: the stand-in store made to answer paid by PaidStore below. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PaidBillingTest.PaidStore.class)
public class PaidBillingTest {

    /** The stand-in store, except that a purchase flow is paid and the SKUs in "owned" are owned. */
    @Implements(IabHelper.class)
    public static class PaidStore {
        /**
         * Static, so it is shared by every test in the run; startGameLoggedIn clears it before
         * each one.
         */
        static final Set<String> owned = new HashSet<>();
        /**
         * When true, the server is marked unavailable after the purchase is built but before the
         * listener runs, so reporting the receipt fails.
         */
        static boolean serverDownAfterPaying;
        /**
         * The IabHelper being shadowed, needed so the reflector can reach its real
         * queryInventoryAsync.
         */
        @RealObject
        private IabHelper real;

        @Implementation
        protected void launchPurchaseFlow(Activity act, String sku, int requestCode,
                IabHelper.OnIabPurchaseFinishedListener listener, String extraData) {
            // extraData becomes the developer payload, which is why the order id given to sdkFacai
            // ("ORDER-9") shows up inside the reported purchase JSON.
            Purchase paid = purchase(sku, extraData);
            if (serverDownAfterPaying) Harness.SERVER.setAvailable(false);
            // The result is posted to the main looper rather than called directly, so the purchase
            // finishes asynchronously and tests must wait for its effects with Harness.waitFor.
            new Handler(Looper.getMainLooper()).post(() -> listener.onIabPurchaseFinished(new IabResult(0, "Success"), paid));
        }

        @Implementation
        protected void queryInventoryAsync(boolean querySkuDetails, List<String> skus,
                IabHelper.QueryInventoryFinishedListener listener) {
            // The @Direct call runs the real query instead of re-entering this shadow; its
            // callback adds the owned purchases to the inventory before the caller's listener sees
            // it.
            reflector(Store.class, real).queryInventoryAsync(querySkuDetails, skus, (result, inventory) -> {
                for (String sku : skus) {
                    // Only SKUs that are both requested and owned are added, each with an empty
                    // payload, by writing into the inventory's private purchase map.
                    if (owned.contains(sku)) ReflectionHelpers.<Map<String, Purchase>>getField(inventory, "mPurchaseMap").put(sku, purchase(sku, ""));
                }
                listener.onQueryInventoryFinished(result, inventory);
            });
        }

        /**
         * Builds a purchased-state (0) purchase whose order id, token and signature are derived
         * from the SKU, e.g. "hts_gem_60" gives orderId "GPA.1234-hts_gem_60" and signature
         * "sig-hts_gem_60", the values the tests assert.
         */
        static Purchase purchase(String sku, String payload) {
            return new Purchase(IabHelper.ITEM_TYPE_INAPP, "{\"orderId\":\"GPA.1234-" + sku + "\",\"productId\":\"" + sku
                    + "\",\"purchaseState\":0,\"developerPayload\":\"" + payload + "\",\"purchaseToken\":\"tok-" + sku + "\"}", "sig-" + sku);
        }
    }

    @ForType(IabHelper.class)
    interface Store {
        @Direct
        void queryInventoryAsync(boolean querySkuDetails, List<String> skus, IabHelper.QueryInventoryFinishedListener listener);
    }

    /**
     * Server request count at the end of setup; sent() skips everything before it, including
     * requests made while the game started.
     */
    private int before;

    @Before
    public void startGameLoggedIn() throws Exception {
        PaidStore.owned.clear();
        BillingTest.emptyBatchQueue();
        Harness.startGame();
        // Saving uid, token and loginFrom makes the game treat the player as logged in, so the
        // purchase report carries uid "100001".
        Harness.saved().edit().putString("uid", "100001").putString("token", "t0k3n").putString("loginFrom", "").commit();
        before = Harness.SERVER.requests().size();
    }

    @Test
    public void paidBuyIsSavedReportedClearedAndReturnedToTheGame() {
        // The flow is complete once the product-list result for platform Mgo is logged.
        Sdk.sdkFacai(7, 42, "hero", 30, "", 1, 8f, BillingTest.GEM_60, "ORDER-9", "gem", "60 gems");
        Harness.waitFor(() -> Harness.logged("GPProductList", "platform : Mgo"));

        // Exactly two requests follow the purchase: interface "12" first, then "9", which carries
        // the receipt.
        assertEquals(Arrays.asList("12", "9"), sent().stream().map(r -> r.get("interface")).collect(Collectors.toList()));
        Map<String, String> finish = sent().get(1);
        assertEquals("sig-hts_gem_60", finish.get("signature"));
        assertEquals("hts_gem_60", finish.get("productId"));
        assertEquals("100001", finish.get("uid"));
        assertEquals("1", finish.get("status"));
        // The "GP" prefix comes from the "GPA.1234-" order id built in purchase().
        assertTrue(finish.get("orderId").startsWith("GP"));
        assertTrue(finish.get("purchase").contains("\"developerPayload\":\"ORDER-9\""));

        assertTrue(Harness.logged("DEBUG_MSG", "Saved Receipt :[{") && Harness.logged("DEBUG_MSG", "\"signature\":\"sig-hts_gem_60\""));
        // After a successful report, the saved receipt list is left empty.
        assertEquals("[]", Harness.saved().getString("receipt", null));
        assertTrue(Harness.logged("GPProductList", "status: 1message : 儲值成功 platform : Mgo"));
        assertFalse(Harness.logged("ReturnBuyItem", "status"));
        Harness.waitFor(() -> "go_purchase".equals(RuntimeEnvironment.getApplication()
                .getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE).getString("prev_event_name", null)));
    }

    @Test
    public void reconnectBoxAfterAFailedReceiptSendsTheReceiptAgain() {
        // The finally block restores the flag and server availability even if the wait fails, so
        // later tests see a working server.
        PaidStore.serverDownAfterPaying = true;
        try {
            Sdk.sdkFacai(7, 42, "hero", 30, "", 1, 8f, BillingTest.GEM_60, "ORDER-8", "gem", "60 gems");
            // The failed receipt report ends with an AlertDialog.
            Harness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        } finally {
            PaidStore.serverDownAfterPaying = false;
            Harness.SERVER.setAvailable(true);
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.waitFor(() -> "[]".equals(Harness.saved().getString("receipt", null)));
        // Even after the retry, only the "12" and "9" requests appear in the list.
        assertEquals(Arrays.asList("12", "9"), sent().stream().map(r -> r.get("interface")).collect(Collectors.toList()));
        assertEquals("sig-hts_gem_60", sent().get(1).get("signature"));
    }

    @Test
    public void ownedPromosAreEachReportedInTurn() {
        // Both SKUs are marked owned, so the inventory query returns a purchase for each without
        // any purchase flow.
        PaidStore.owned.addAll(Arrays.asList("hts_gem_60", "hts_monthly_card"));

        AccountSdk.startPromo();
        // Waits for both reports and for the saved receipt list to be emptied.
        Harness.waitFor(() -> sent().size() == 2 && "[]".equals(Harness.saved().getString("receipt", null)));

        // Reports follow the order gem first, then monthly card, each with its own signature.
        assertEquals(Arrays.asList("sig-hts_gem_60", "sig-hts_monthly_card"),
                sent().stream().map(r -> r.get("signature")).collect(Collectors.toList()));
        assertTrue(sent().stream().allMatch(r -> "9".equals(r.get("interface"))));
    }

    /**
     * Returns a subList view of the requests after before; subList throws if the list now holds
     * fewer than before entries.
     */
    private List<Map<String, String>> sent() {
        List<Map<String, String>> all = Harness.SERVER.requests();
        return all.subList(before, all.size());
    }
}
