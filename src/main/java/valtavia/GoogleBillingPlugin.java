package valtavia;

import generalClass.GameSDK;

import googlePlayBilling.Inventory;
import googlePlayBilling.Purchase;

public interface GoogleBillingPlugin
{
  /**
   * RC_REQUEST is the request code used to match the purchase result; the returned string is the
   * caller's status.
   */
  String buyItem(int RC_REQUEST, String sku, String devString, GameSDK callback);
  /**
   * Variant taking an existing purchase, passed along with the new sku.
   */
  String buyItem(int RC_REQUEST, String sku, String devString, Purchase oldPurchase, GameSDK callback);
  void getInventory(Inventory inventory);
}
