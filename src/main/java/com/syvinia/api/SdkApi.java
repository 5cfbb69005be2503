/*
 * Builds the parameter maps for the two server calls around a Google Play purchase, all read from
 * the GameSDK singleton. Interface 12 goes before the purchase and interface 9 after it. Neither
 * method reads its Context.
 */
package com.syvinia.api;

import android.content.Context;

import galdeBex.GoogleBillingPayment;

import generalClass.GameSDK;

import googlePlayBilling.Purchase;

import java.util.HashMap;

/**
 * The request fields of the billing calls.
 */
public class SdkApi {

    /**
     * Interface 12: a transaction number for the product the player buys.
     */
    public static HashMap<String, String> getTransInfo(Context context) {
        GameSDK gameSDK = GameSDK.getInstance();
        HashMap<String, String> info = new HashMap<String, String>();
        info.put("interface", "12");
        info.put("uid", gameSDK.getMgoUid());
        // The first id of the payment's GoogleProduct; gamepoint comes from the same product.
        info.put("productId", gameSDK.getProductId());
        info.put("gamepoint", String.valueOf(gameSDK.getGamepoint()));
        info.put("transactionNumber", gameSDK.getGoogleBillingPayment().getTransactionNumber());
        // roleId and serverId are "0" unless the game handed in its own GameInfo.
        info.put("roleId", gameSDK.getGameInfo().getRoleId());
        info.put("serverId", gameSDK.getGameInfo().getServerId());
        return info;
    }

    /**
     * Interface 9: the finished purchase with its signature, for the server to check and credit.
     */
    public static HashMap<String, String> getFinishTransInfo(Context context, String orderId) {
        GameSDK gameSDK = GameSDK.getInstance();
        GoogleBillingPayment payment = gameSDK.getGoogleBillingPayment();
        // Expects the payment to already hold the completed purchase; its signature, sku and raw
        // JSON are sent as they are.
        Purchase purchase = payment.getPurchase();
        HashMap<String, String> info = new HashMap<String, String>();
        info.put("interface", "9");
        info.put("uid", gameSDK.getMgoUid());
        info.put("signature", purchase.getSignature());
        info.put("productId", purchase.getSku());
        info.put("purchase", purchase.getOriginalJson());
        info.put("orderId", orderId);
        info.put("status", payment.getPurchaseStatus());
        return info;
    }
}
