// Stand-in for the Play Store's billing service (the store, plain stand-in): answers unpaid.
// Billing is supported, every asked SKU has details, nothing is owned, and no purchase goes
// through unless paid() returns true, which only a test subclass may make it do.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class StandInBillingService extends IInAppBillingService.Stub {
    static final String TAG = "StandInBilling";
    static final int OK = 0;
    static final int ITEM_UNAVAILABLE = 4;
    static final int DEVELOPER_ERROR = 5;
    static final int ITEM_ALREADY_OWNED = 7;
    static final int ITEM_NOT_OWNED = 8;
    static final String ACTION_CHECKOUT = "com.android.vending.billing.STAND_IN_CHECKOUT";

    private final Context context;
    // Owned purchases by sku: {purchase JSON, signature, token}
    private final Map<String, String[]> owned = new LinkedHashMap<>();

    public StandInBillingService(Context context) {
        this.context = context;
    }

    /** Whether purchases go through. The stand-in store takes no money, so it is false. */
    protected boolean paid() {
        return false;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Always OK here, whatever is passed; the Play service can report billing as unsupported.
        return OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        ArrayList<String> skus = skusBundle != null ? skusBundle.getStringArrayList("ITEM_ID_LIST") : null;
        if (skus == null) {
            answer.putInt("RESPONSE_CODE", DEVELOPER_ERROR);
            return answer;
        }
        ArrayList<String> details = new ArrayList<>();
        try {
            for (String sku : skus) {
                // Every requested SKU gets details with a fixed price and title, while the Play
                // service lists only products it knows.
                details.add(new JSONObject().put("productId", sku).put("type", "inapp")
                        .put("price", "$0.99").put("title", sku + " (stand-in store)").toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                            String developerPayload) {
        Bundle answer = new Bundle();
        // paid() is false unless a subclass overrides it, so this answers ITEM_UNAVAILABLE; the
        // Play service returns a buy intent for an available item.
        if (!paid()) {
            Log.d(TAG, "getBuyIntent " + sku + ": not paid, no purchase");
            answer.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
            return answer;
        }
        if (owned.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
            return answer;
        }
        String token = "standin-token-" + UUID.randomUUID();
        String json;
        try {
            json = new JSONObject().put("orderId", "STANDIN." + UUID.randomUUID())
                    .put("packageName", packageName).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", developerPayload != null ? developerPayload : "")
                    .put("purchaseToken", token).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String signature = "stand-in-signature";
        // The item counts as owned as soon as the buy intent is made, whereas Play records a
        // purchase only when checkout completes.
        owned.put(sku, new String[]{json, signature, token});
        Log.d(TAG, "getBuyIntent " + sku + ": paid, now owned");

        // The checkout's own answer, carried by the intent the buy intent starts.
        Intent checkout = new Intent(ACTION_CHECKOUT);
        checkout.setPackage("com.android.vending");
        checkout.putExtra("RESPONSE_CODE", OK);
        checkout.putExtra("INAPP_PURCHASE_DATA", json);
        checkout.putExtra("INAPP_DATA_SIGNATURE", signature);
        PendingIntent buyIntent = PendingIntent.getActivity(context, 0, checkout,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        answer.putInt("RESPONSE_CODE", OK);
        answer.putParcelable("BUY_INTENT", buyIntent);
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
                                            String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Map.Entry<String, String[]> entry : owned.entrySet()) {
            skus.add(entry.getKey());
            data.add(entry.getValue()[0]);
            signatures.add(entry.getValue()[1]);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> entry : owned.entrySet()) {
            if (entry.getValue()[2].equals(purchaseToken)) {
                owned.remove(entry.getKey());
                Log.d(TAG, "consumed " + entry.getKey());
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }
}
