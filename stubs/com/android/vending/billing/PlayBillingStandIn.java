/*
 * Stand-in for Google Play's billing service, for the real Play Billing Library under Robolectric.
 * Unpaid: nothing is owned and no purchase flow completes; only tests fill `owned`.
 */
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

public class PlayBillingStandIn extends Binder {
  private final Map<String, JSONObject> catalogue = new ConcurrentHashMap<>();
  /** Owned purchases: purchase token to purchase JSON. */
  public final Map<String, String> owned = new ConcurrentHashMap<>();

  /** Makes this the Play billing service that the application binds. */
  public static PlayBillingStandIn install() {
    Application app = RuntimeEnvironment.getApplication();
    ComponentName name = new ComponentName("com.android.vending", "InAppBillingService");
    shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
    shadowOf(app.getPackageManager()).addIntentFilterForService(
        name, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
    PlayBillingStandIn service = new PlayBillingStandIn();
    shadowOf(app).setComponentNameAndServiceForBindService(name, service);
    shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
    return service;
  }

  public void add(String sku, String type, String price, long micros) throws JSONException {
    catalogue.put(sku, new JSONObject().put("productId", sku).put("type", type)
        .put("price", price).put("price_amount_micros", micros));
  }

  private boolean isOfType(String sku, String type) throws JSONException {
    return catalogue.containsKey(sku) && catalogue.get(sku).getString("type").equals(type);
  }

  @Override
  protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
    data.enforceInterface("com.android.vending.billing.IInAppBillingService");
    data.readInt();
    data.readString();
    String arg = data.readString(); // the type, or the purchase token (12) or sku (8)
    Bundle out = new Bundle();
    out.putInt("RESPONSE_CODE", code == 12 && owned.remove(arg) == null ? 8 : 0);
    ArrayList<String> skus = new ArrayList<>(), jsons = new ArrayList<>();
    ArrayList<String> signatures = new ArrayList<>();
    try {
      if (code == 901) {
        for (String sku : data.readTypedObject(Bundle.CREATOR).getStringArrayList("ITEM_ID_LIST")) {
          if (isOfType(sku, arg)) jsons.add(catalogue.get(sku).toString());
        }
        out.putStringArrayList("DETAILS_LIST", jsons);
      } else if (code == 11) {
        for (String json : owned.values()) {
          String sku = new JSONObject(json).getString("productId");
          if (isOfType(sku, arg)) {
            skus.add(sku);
            jsons.add(json);
            // Each purchase is reported with an empty signature, whereas Google Play returns a
            // signature of the purchase data.
            signatures.add("");
          }
        }
        out.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        out.putStringArrayList("INAPP_PURCHASE_DATA_LIST", jsons);
        out.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
      } else if (code == 8) {
        // The buy intent wraps an empty Intent, so no purchase screen opens, whereas Google Play's
        // buy intent starts its own purchase UI.
        out.putParcelable("BUY_INTENT", PendingIntent.getActivity(
            RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
      }
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    reply.writeNoException();
    if (code == 1) {
      reply.writeInt(0);
    } else {
      reply.writeTypedObject(out, 0);
    }
    return true;
  }
}
