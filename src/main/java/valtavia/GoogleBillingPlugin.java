package valtavia;

import generalClass.GameSDK;

import googlePlayBilling.Inventory;
import googlePlayBilling.Purchase;

public interface GoogleBillingPlugin
{
  /**
   * Reports the purchase's status, message and platform to the game.
   */
  String buyItem(int status, String message, String platform, GameSDK gameSDK);
  /**
   * Variant that also hands on the purchase.
   */
  String buyItem(int status, String message, String platform, Purchase purchase, GameSDK gameSDK);
  void getInventory(Inventory inventory);
}
