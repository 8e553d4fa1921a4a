package com.cyvitix.billinglibrary;

/** Implemented by the game that loads the plug-in. */
public interface IBillingCallback {
  void OnServicesInitialized(int responseCode);
  void OnSkuDetailsResponse(int responseCode);
  void OnPurchaseUpdate(String originalJson);
  void OnPurchaseConsume(String purchaseToken);
}
