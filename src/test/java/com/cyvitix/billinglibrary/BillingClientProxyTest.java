/*
 * Checks BillingClientProxy against the billing library wired to PlayBillingStandIn. Each test
 * records every callback as a string in events and compares that list with what it expects. Before
 * each test, setUp installs the service with a gems in-app product and a vip subscription. The
 * start helper initializes the proxy and can also fetch details for both products, and own marks a
 * purchase as owned on the service side. Callbacks arrive on other threads, so await polls the
 * list while idling the main looper; a full wait lets late, unwanted callbacks show up in the
 * assertions.
 */
package com.cyvitix.billinglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import com.android.billingclient.api.ProxyBillingActivity;
import com.android.vending.billing.PlayBillingStandIn;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingClientProxyTest implements IBillingCallback {
  /**
   * Synchronized because callbacks add to it on the library's threads while the test thread reads
   * it.
   */
  private final List<String> events = Collections.synchronizedList(new ArrayList<>());
  private final BillingClientProxy proxy = new BillingClientProxy();
  private PlayBillingStandIn play;
  private Activity activity;

  public void OnServicesInitialized(int code) { events.add("init " + code); }
  public void OnSkuDetailsResponse(int code) { events.add("details " + code); }
  public void OnPurchaseUpdate(String json) { events.add(json); }
  public void OnPurchaseConsume(String token) { events.add("consumed " + token); }

  @Before
  public void setUp() throws Exception {
    play = PlayBillingStandIn.install();
    play.add("gems", "inapp", "$0.99", 990000);
    play.add("vip", "subs", "$4.99", 4990000);
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  /** Polls for the event, as callbacks come on the library's threads; "" waits the whole bound. */
  private void await(String event) throws InterruptedException {
    // The bound is 100 rounds of 20 ms, about two seconds. Idling the main looper runs the tasks
    // the library posted there.
    for (int i = 0; i < 100 && !events.contains(event); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
  }

  private void start(boolean fetch) throws Exception {
    proxy.Initialize(activity, this);
    // Later steps need the connection up; response code 0 is OK in the billing library.
    await("init 0");
    if (fetch) {
      PurchaseData gems = new PurchaseData(), vip = new PurchaseData();
      gems.SkuName = "gems";
      gems.SkuType = "inapp";
      vip.SkuName = "vip";
      vip.SkuType = "subs";
      proxy.GetAvailableProducts(new PurchaseData[] {gems, vip});
      await("details 0");
    }
  }

  /** Pays by test code alone: Play holds the purchase as owned. */
  private String own(String sku, String token) throws Exception {
    String json = new JSONObject().put("productId", sku).put("purchaseToken", token).toString();
    // Keyed by token, because PlayBillingStandIn answers purchase queries from this map and
    // removes tokens from it on consume.
    play.owned.put(token, json);
    return json;
  }

  private void purchaseGems(int resultCode, Intent result) {
    proxy.PurchaseProduct("gems");
    // PurchaseProduct must have started an activity from the test activity. Building
    // ProxyBillingActivity from that intent and handing it a result plays the user leaving the
    // purchase screen.
    Intent started = shadowOf(activity).getNextStartedActivity();
    Activity flow = Robolectric.buildActivity(ProxyBillingActivity.class, started).setup().get();
    shadowOf(flow).callOnActivityResult(100, resultCode, result);
  }

  @Test
  public void initializeConnectsToPlayBilling() throws Exception {
    start(false);
    assertEquals(List.of("init 0"), events);
  }

  @Test
  public void getAvailableProductsAnswersOnceAfterBothTypes() throws Exception {
    start(true);
    // Waits the whole bound to show that details are reported once, not once per product type.
    await("");
    assertEquals(List.of("init 0", "details 0"), events);
    events.clear();
    // With the connection up, an empty request must answer synchronously, since the assertion
    // follows with no wait.
    proxy.GetAvailableProducts(new PurchaseData[0]);
    assertEquals(List.of("details 0"), events);
  }

  @Test
  public void pricesOfFetchedProductsOnly() throws Exception {
    start(true);
    assertEquals("$0.99", proxy.GetProductPrice("gems"));
    assertEquals(990000, proxy.GetGetProductPriceAmountMicros("gems"));
    assertEquals("$4.99", proxy.GetProductPrice("vip"));
    assertEquals(4990000, proxy.GetGetProductPriceAmountMicros("vip"));
    // A product that was never fetched gives a null price and 0 micros.
    assertNull(proxy.GetProductPrice("coins"));
    assertEquals(0, proxy.GetGetProductPriceAmountMicros("coins"));
  }

  @Test
  public void callsBeforeBillingIsReadyReturnAtOnce() {
    // Initialize is never called, so every call must return without a callback, and the getters
    // give their empty values.
    proxy.GetAvailableProducts(new PurchaseData[0]);
    proxy.PurchaseProduct("gems");
    proxy.ConsumePurchase("t1");
    assertNull(proxy.GetProductPrice("gems"));
    assertEquals(0, proxy.GetGetProductPriceAmountMicros("gems"));
    assertEquals(List.of(), events);
  }

  @Test
  public void purchaseFlowReportsOnlyACompletedPurchase() throws Exception {
    start(true);
    // A cancelled flow must give no purchase callback. The full wait lets any stray one arrive
    // before the check.
    purchaseGems(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
    await("");
    assertEquals(List.of("init 0", "details 0"), events);
    String json = own("gems", "t1");
    // A completed flow carries the JSON under INAPP_PURCHASE_DATA, and the callback must pass on
    // that exact string.
    purchaseGems(Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", json)
        .putExtra("INAPP_DATA_SIGNATURE", ""));
    await(json);
    assertEquals(List.of("init 0", "details 0", json), events);
  }

  @Test
  public void queryPurchasesReportsEachOwnedPurchase() throws Exception {
    start(false);
    proxy.QueryPurchases();
    await("");
    assertEquals(List.of("init 0"), events);
    String gems = own("gems", "t1");
    String vip = own("vip", "t2");
    proxy.QueryPurchases();
    await("");
    // The size check rules out duplicates. The set comparison ignores order, because owned is a
    // ConcurrentHashMap with no fixed iteration order.
    assertEquals(3, events.size());
    assertEquals(Set.of("init 0", gems, vip), Set.copyOf(events));
  }

  @Test
  public void consumePurchaseReportsTheTokenOnce() throws Exception {
    start(false);
    own("gems", "t1");
    proxy.ConsumePurchase("t1");
    // The first call removes t1 from owned; the second finds nothing and must give no callback.
    proxy.ConsumePurchase("t1");
    await("");
    assertEquals(List.of("init 0", "consumed t1"), events);
  }
}
