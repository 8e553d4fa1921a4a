/*
 * Wraps the Play Billing client for a caller that receives every result through an
 * IBillingCallback. Initialize must run first: it stores the activity and callback, builds the
 * client with the purchase-update listener and starts the connection. The setup result sets the
 * ready flag that most public methods check before acting. GetAvailableProducts fills a shared SKU
 * map that the price getters and PurchaseProduct read from. Purchases from updates or queries
 * reach the callback as their original JSON, and a successful consume reports its token.
 */
package com.cyvitix.billinglibrary;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClientProxy {

  /**
   * Used only when launching the billing flow; set in Initialize.
   */
  private Activity currentActivity;
  /**
   * Each listener copies this to a local and skips the call when it is null.
   */
  private IBillingCallback currentBillingCallback;

  private BillingClient billingClient;
  /**
   * True only between an OK setup result and a disconnect.
   */
  private boolean billingClientReady = false;

  /**
   * Number of SKU detail queries from the latest GetAvailableProducts call still awaiting a
   * response; guarded by this instance's monitor.
   */
  private int skuDetailRequestPendingCount = 0;
  /**
   * Keyed by SKU id; entries are added or replaced and never removed, so details from earlier
   * calls stay available.
   */
  private final Map<String, SkuDetails> skuDetailsMap = new HashMap<>();

  /**
   * Only a successful consume reaches the callback; other results are dropped.
   */
  private final ConsumeResponseListener consumeResponseListener = (billingResult, purchaseToken) -> {
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
      IBillingCallback cb = currentBillingCallback;
      if (cb != null) {
        cb.OnPurchaseConsume(purchaseToken);
      }
    }
  };

  private final PurchasesUpdatedListener purchasesUpdatedListener =
      (billingResult, purchases) -> {
        // A null list returns before the response code is checked.
        if (purchases == null) return;
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
          for (Purchase purchase : purchases) {
            ValidatePurchase(purchase);
          }
        }
      };

  private final PurchasesResponseListener purchasesResponseListener =
      (billingResult, purchases) -> {
        if (purchases == null) return;
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
          for (Purchase purchase : purchases) {
            ValidatePurchase(purchase);
          }
        }
      };

  private final SkuDetailsResponseListener skuDetailsResponseListener =
      (billingResult, skuDetailsList) -> {
        // Inside a lambda, this is the enclosing proxy, so this block shares its monitor with the
        // synchronized GetAvailableProducts.
        synchronized (this) {
          int responseCode = billingResult.getResponseCode();
          if (responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
            for (SkuDetails skuDetails : skuDetailsList) {
              skuDetailsMap.put(skuDetails.getSku(), skuDetails);
            }
          }
          // The clamp keeps the count from going below zero.
          skuDetailRequestPendingCount = Math.max(0, skuDetailRequestPendingCount - 1);
          // The callback gets the code of whichever response brought the count to zero; with an
          // INAPP and a SUBS query, the second to arrive decides the reported code.
          if (skuDetailRequestPendingCount == 0) {
            IBillingCallback cb = currentBillingCallback;
            if (cb != null) {
              cb.OnSkuDetailsResponse(responseCode);
            }
          }
        }
      };

  /**
   * Only forwards the purchase's original JSON; no checking happens here.
   */
  private void ValidatePurchase(Purchase purchase) {
    IBillingCallback cb = currentBillingCallback;
    if (cb != null) {
      cb.OnPurchaseUpdate(purchase.getOriginalJson());
    }
  }

  private final BillingClientStateListener billingClientStateListener =
      new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
          int responseCode = billingResult.getResponseCode();
          // A non-OK result leaves the client unready, so consume, product queries, price lookups
          // and purchases do nothing until a later OK setup.
          billingClientReady = (responseCode == BillingClient.BillingResponseCode.OK);
          IBillingCallback cb = currentBillingCallback;
          if (cb != null) {
            cb.OnServicesInitialized(responseCode);
          }
        }

        @Override
        public void onBillingServiceDisconnected() {
          // Nothing here restarts the connection.
          billingClientReady = false;
        }
      };

  /**
   * Must be called before the other methods, which all dereference billingClient.
   */
  public void Initialize(Activity activity,
      IBillingCallback callback) {
    currentBillingCallback = callback;
    currentActivity = activity;
    billingClient =
        BillingClient.newBuilder(activity)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build();
    billingClient.startConnection(billingClientStateListener);
  }

  public void QueryPurchases() {
    // Both queries share one listener, so INAPP and SUBS purchases may reach the callback in
    // either order.
    billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, purchasesResponseListener);
    billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, purchasesResponseListener);
  }

  public void ConsumePurchase(String purchaseToken) {
    if (!billingClientReady) return;
    ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
    billingClient.consumeAsync(consumeParams, consumeResponseListener);
  }

  public synchronized void GetAvailableProducts(PurchaseData[] skus) {
    if (!billingClientReady) return;
    skuDetailRequestPendingCount = 0;
    List<String> iAPs = new ArrayList<>();
    List<String> Subs = new ArrayList<>();
    for (PurchaseData sku : skus) {
      // Any type other than INAPP is queried as a subscription.
      if (sku.SkuType.equals(BillingClient.SkuType.INAPP)) iAPs.add(sku.SkuName);
      else Subs.add(sku.SkuName);
    }

    // query iaps
    if (iAPs.size() > 0) {
      SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
      params.setSkusList(iAPs);
      params.setType(BillingClient.SkuType.INAPP);
      // For example, two INAPP SKUs and one SUBS SKU give a count of 2, one per query type.
      skuDetailRequestPendingCount += 1;
      billingClient.querySkuDetailsAsync(params.build(), skuDetailsResponseListener);
    }

    // query subs
    if (Subs.size() > 0) {
      SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
      params.setSkusList(Subs);
      params.setType(BillingClient.SkuType.SUBS);
      skuDetailRequestPendingCount += 1;
      billingClient.querySkuDetailsAsync(params.build(), skuDetailsResponseListener);
    }

    // Reached with zero when the array is empty, so the callback gets OK at once without any
    // query.
    if (skuDetailRequestPendingCount == 0) {
      IBillingCallback cb = currentBillingCallback;
      if (cb != null) {
        cb.OnSkuDetailsResponse(BillingClient.BillingResponseCode.OK);
      }
    }
  }

  /**
   * Returns the price in micros, one million per currency unit (1990000 for 1.99), or 0 when
   * unready or the SKU is unknown.
   */
  public long GetGetProductPriceAmountMicros(String productId) {
    if (!billingClientReady) return 0L;
    SkuDetails skuDetails = skuDetailsMap.get(productId);
    if (skuDetails == null) {
      Log.e("Billing", "Missing product with id " + productId);
      return 0L;
    }
    return skuDetails.getPriceAmountMicros();
  }

  /**
   * Returns the formatted price string, or null when unready or the SKU is unknown.
   */
  public String GetProductPrice(String productId) {
    if (!billingClientReady) return null;
    SkuDetails skuDetails = skuDetailsMap.get(productId);
    if (skuDetails == null) {
      Log.e("Billing", "Missing product with id " + productId);
      return null;
    }
    return skuDetails.getPrice();
  }

  /**
   * Needs the SKU's details from an earlier GetAvailableProducts; the outcome arrives through
   * purchasesUpdatedListener.
   */
  public void PurchaseProduct(String id) {
    if (!billingClientReady) return;
    SkuDetails skuDetails = skuDetailsMap.get(id);
    if (skuDetails == null) {
      Log.e("Billing", "Missing product with id " + id);
      return;
    }
    BillingFlowParams flowParams =
        BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
    billingClient.launchBillingFlow(currentActivity, flowParams);
  }
}
