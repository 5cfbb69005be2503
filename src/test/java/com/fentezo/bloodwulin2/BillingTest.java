/*
 * Runs purchase, price, promo and receipt flows through Sdk.sdkFacai and AccountSdk inside a
 * Robolectric-started game, with Harness.SERVER recording every request. Before each test the
 * BatchProcess queue is emptied, the game starts and the request count is noted, so sent only sees
 * requests made by that test. login writes uid, token and loginFrom into the saved preferences
 * directly instead of going through the login screen. Results are read from the recorded requests,
 * the saved "receipt" value and log lines, with Harness.waitFor covering the asynchronous steps.
 */
package com.fentezo.bloodwulin2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import backprocess.BatchProcess;
import backprocess.Recharge;

import com.dorvalia.hts.R;

import generalClass.GameSDK;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import support.Harness;

/** Billing against the stand-in store, which answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * The product JSON passed to sdkFacai; its productId and gamepoint reappear as fields of the
     * interface 12 request.
     */
    static final String GEM_60 = "{\"productId\":\"hts_gem_60\",\"gamepoint\":60}";

    private AppActivity game;
    private int before;

    @Before
    public void startGame() throws Exception {
        // Emptied before the game starts, so no work queued by an earlier test runs during this
        // one.
        emptyBatchQueue();
        game = Harness.startGame().get();
        before = Harness.SERVER.requests().size();
    }

    @Test
    public void visitorBuyAsksFirstThenEndsWithTheStoreFailure() {
        // With loginFrom "vistor" the buy waits for a confirm dialog; with an empty loginFrom, as
        // in the next test, the interface 12 request goes out without one.
        login("vistor");

        Sdk.sdkFacai(7, 42, "hero", 30, "", 1, 8f, GEM_60, "ORDER-1", "gem", "60 gems");
        Harness.waitFor(() -> true);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertTrue(sent("12").isEmpty());

        assertEquals("付款", confirm.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The negative button is the one that goes on to payment, so clicking it sends the order
        // and starts the store purchase.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Harness.waitFor(() -> Harness.logged("ReturnBuyItem", "platform : GooglePayment"));

        assertTrue(Harness.logged("ReturnBuyItem", "status: 1message : User canceled."));
        Map<String, String> order = sent("12").get(0);
        // uid comes from the saved preferences; roleId 42, serverId 7 and the transaction number
        // come from the sdkFacai arguments.
        assertEquals("100001", order.get("uid"));
        assertEquals("hts_gem_60", order.get("productId"));
        assertEquals("60", order.get("gamepoint"));
        assertEquals("ORDER-1", order.get("transactionNumber"));
        assertEquals("42", order.get("roleId"));
        assertEquals("7", order.get("serverId"));
        // The store answered with a cancel, so no receipt is sent as interface 9 and none is
        // saved.
        assertTrue(sent("9").isEmpty());
        assertNull(Harness.saved().getString("receipt", null));
    }

    @Test
    public void serverRefusingTheOrderNumberEndsTheBuyWithItsStatus() {
        login("");
        // the stand-in server refuses interface 12 for a product without id
        Sdk.sdkFacai(7, 42, "hero", 30, "", 1, 8f, "{\"productId\":\"\",\"gamepoint\":0}", "ORDER-3", "", "");
        Harness.waitFor(() -> Harness.logged("ReturnBuyItem", "status"));
        assertTrue(Harness.logged("ReturnBuyItem", "status: 0message : 缺少商品代碼 platform : GooglePayment"));
        // Exactly one interface 12 request: the refusal ends the buy with no retry and no store
        // step.
        assertEquals(1, sent("12").size());
        assertTrue(sent("9").isEmpty());
    }

    @Test
    public void localPriceIsLogged() {
        AccountSdk.getIapPricePlugin();
        Harness.waitFor(() -> Harness.logged("GP_getPrice", "local price"));
        assertTrue(Harness.logged("GP_getPrice", "local price : HK$8.00"));
    }

    @Test
    public void promosFromTheSettingsRunInTurn() {
        login("");
        AccountSdk.startPromo();
        // Each promo logs "finish in promo" when done, so two such lines mean both promos from the
        // settings have run.
        Harness.waitFor(() -> debugLines("finish in promo").size() == 2);

        // The consume promo finishes before the purchase promo starts, and the product id left in
        // GameSDK is the last promo's.
        assertEquals(Arrays.asList("consume product type", "finish in promo", "purchase product type", "finish in promo"),
                debugLines("product type", "finish in promo"));
        assertEquals("hts_monthly_card", GameSDK.getInstance().getProductId());
    }

    @Test
    public void savedReceiptsAreResentOnResumeOneByOne() {
        login("");
        Recharge.getInstance().saveTransaction(receipt("sig-A", "hts_gem_60"));
        Recharge.getInstance().saveTransaction(receipt("sig-B", "hts_gem_300"));
        int receipts = Harness.SERVER.receiptCount();

        AccountSdk.onResume();
        // The saved receipt list reads "[]" only after both receipts have been sent and removed.
        Harness.waitFor(() -> "[]".equals(Harness.saved().getString("receipt", null)));

        // Receipts go out in the order they were saved, one interface 9 request each, and the
        // server counts two more.
        assertEquals(Arrays.asList("sig-A", "sig-B"),
                sent("9").stream().map(r -> r.get("signature")).collect(Collectors.toList()));
        assertEquals("hts_gem_300", sent("9").get(1).get("productId"));
        assertEquals(receipts + 2, Harness.SERVER.receiptCount());
    }

    @Test
    public void productListBeforeAndAfterAPurchaseAsksThePricesOfTheCatalogue() throws Exception {
        // The field is not public and is static, hence setAccessible and the null receiver in set.
        Field unityGame = AccountSdk.class.getDeclaredField("unityGame");
        unityGame.setAccessible(true);
        unityGame.set(null, new UnityGame());
        List<String> catalogue = Arrays.asList(game.getResources().getStringArray(R.array.googlePlayProduct));

        AccountSdk.getProductList();
        Harness.waitFor(() -> Harness.logged("GP_getPrice", "local price"));
        assertTrue(Harness.logged("GP_getPrice", "local price : HK$8.00"));
        assertEquals(catalogue, GameSDK.getInstance().getGoogleProduct().getArrayListId());

        login("");
        Sdk.sdkFacai(7, 42, "hero", 30, "", 1, 8f, GEM_60, "ORDER-2", "gem", "60 gems");
        Harness.waitFor(() -> Harness.logged("ReturnBuyItem", "status"));
        AccountSdk.getProductList(); // not the purchase again
        assertEquals(catalogue, GameSDK.getInstance().getGoogleProduct().getArrayListId());
    }

    // ---- helpers

    private static void login(String loginFrom) {
        Harness.saved().edit().putString("uid", "100001").putString("token", "t0k3n").putString("loginFrom", loginFrom).commit();
    }

    /**
     * Filters the requests recorded since before down to one interface value, keeping their order.
     */
    private List<Map<String, String>> sent(String iface) {
        List<Map<String, String>> all = Harness.SERVER.requests();
        return all.subList(before, all.size()).stream().filter(r -> iface.equals(r.get("interface"))).collect(Collectors.toList());
    }

    /**
     * Keeps DEBUG_MSG lines containing any of the given parts, in log order, so the interleaving
     * of different messages can be compared.
     */
    private static List<String> debugLines(String... parts) {
        return ShadowLog.getLogsForTag("DEBUG_MSG").stream().map(l -> l.msg)
                .filter(m -> Arrays.stream(parts).anyMatch(m::contains)).collect(Collectors.toList());
    }

    /**
     * Builds a record shaped like an interface 9 request for one purchase, for saveTransaction to
     * store.
     */
    private static HashMap<String, String> receipt(String signature, String productId) {
        HashMap<String, String> r = new HashMap<>();
        r.put("interface", "9");
        r.put("uid", "100001");
        r.put("signature", signature);
        r.put("productId", productId);
        r.put("purchase", "{\"productId\":\"" + productId + "\"}");
        r.put("status", "1");
        return r;
    }

    /** BatchProcess is a process singleton: start each test with an empty queue. */
    static void emptyBatchQueue() throws Exception {
        // Each instance field is replaced by a new object of its declared type, built with a
        // no-argument constructor; a field whose type lacks one, such as an interface or a
        // primitive, would make this throw. Static fields are left alone.
        for (Field f : BatchProcess.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                f.set(BatchProcess.getInstance(), f.getType().getDeclaredConstructor().newInstance());
            }
        }
    }
}
