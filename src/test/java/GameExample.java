/*
 * Drives BillingClientProxy as a game would under Robolectric. It installs PlayBillingStandIn with
 * one in-app product and one subscription, initializes the proxy with this object as its callback,
 * fetches details for both products and prints the prices read back. Each call that answers
 * through a callback is followed by waitForPlay so the answer can land before the next step.
 * Nothing is asserted; the output is only what the callbacks and price getters give.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import com.android.vending.billing.PlayBillingStandIn;
import com.cyvitix.billinglibrary.BillingClientProxy;
import com.cyvitix.billinglibrary.IBillingCallback;
import com.cyvitix.billinglibrary.PurchaseData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Plays the game's part: loads the plug-in on the Play stand-in and prints what it reports. */
@RunWith(RobolectricTestRunner.class)
public class GameExample implements IBillingCallback {
  public void OnServicesInitialized(int code) { System.out.println("initialized " + code); }
  public void OnSkuDetailsResponse(int code) { System.out.println("details " + code); }
  public void OnPurchaseUpdate(String json) { System.out.println("purchase " + json); }
  public void OnPurchaseConsume(String token) { System.out.println("consumed " + token); }

  /**
   * Sleeps first so work on the billing library's threads can finish, then idles the paused main
   * looper so tasks posted there run.
   */
  private static void waitForPlay() throws InterruptedException {
    Thread.sleep(500);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void play() throws Exception {
    PlayBillingStandIn play = PlayBillingStandIn.install();
    // 990000 micros is $0.99, because price_amount_micros counts millionths of the currency unit.
    play.add("gems", "inapp", "$0.99", 990000);
    play.add("vip", "subs", "$4.99", 4990000);
    BillingClientProxy billing = new BillingClientProxy();
    billing.Initialize(Robolectric.buildActivity(Activity.class).setup().get(), this);
    waitForPlay();
    PurchaseData gems = new PurchaseData(), vip = new PurchaseData();
    gems.SkuName = "gems";
    gems.SkuType = "inapp";
    vip.SkuName = "vip";
    vip.SkuType = "subs";
    billing.GetAvailableProducts(new PurchaseData[] {gems, vip});
    waitForPlay();
    // With the details fetched above, the tests expect lines such as "gems $0.99 990000".
    for (String id : new String[] {"gems", "vip"}) {
      System.out.println(id + " " + billing.GetProductPrice(id) + " "
          + billing.GetGetProductPriceAmountMicros(id));
    }
    billing.PurchaseProduct("gems"); // unpaid: the flow is not completed, nothing comes back
    billing.QueryPurchases(); // nothing is owned
    billing.ConsumePurchase("t1"); // not owned: no callback
    waitForPlay();
  }
}
