/*
 * Sells one scan pack through in-app billing. onCreate fetches the pack from the packs endpoint.
 * Only then does it bind the billing service to show the store price and set up IabHelper, whose
 * inventory query consumes any copy of the pack that is still owned. A tap starts the purchase
 * once billingReady is set. A successful purchase of the pack's SKU goes to packs/verify, and only
 * a verified one raises the server's scan total, consumes the purchase and closes the screen.
 */
package com.multi.translator.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.gson.Gson;
import com.multi.translator.R;
import com.multi.translator.d.AppConfig;
import com.multi.translator.d.ProductInfo;
import com.multi.translator.utilitis.AppUtils;
import com.multi.translator.utilitis.exception.IabHelper;
import com.multi.translator.utilitis.exception.IabResult;
import com.multi.translator.utilitis.exception.Inventory;
import com.multi.translator.utilitis.exception.Purchase;
import com.multi.translator.utilitis.network.ApiClient;
import com.multi.translator.utilitis.network.ResponseCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProPacks extends AppCompatActivity {
    IInAppBillingService billingService;
    /**
     * Holds the last getSkuDetails reply; loadPrice reads its response code and details list.
     */
    Bundle ownedItems = new Bundle();
    ServiceConnection billingConnection;
    /**
     * Null until the packs request returns; the click handler, billing listeners and verification
     * all use it, and billing starts only after it is set.
     */
    ProductInfo pack;
    TextView priceView, scansView, rewardsView;
    LinearLayout buyPackLayout;
    /**
     * Set when the first inventory query finishes, whatever its result; a purchase can only start
     * after that.
     */
    boolean billingReady = false;
    IabHelper iabHelper;
    boolean purchaseVerified = false;


    /**
     * Wraps inventoryListener so the first inventory result also marks billing as ready before the
     * usual consume handling runs.
     */
    IabHelper.QueryInventoryFinishedListener readyListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            billingReady = true;
            inventoryListener.onQueryInventoryFinished(result, inv);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_pro);
        scansView = (TextView) findViewById(R.id.scans);
        rewardsView = (TextView) findViewById(R.id.rewards);
        priceView = (TextView) findViewById(R.id.price);
        buyPackLayout = (LinearLayout) findViewById(R.id.buyPack);
        rewardsView.setText(AppUtils.rewardScans + " Scans");
        // Taps before the pack loads or before billing is ready do nothing; 1001 is the request
        // code that onActivityResult passes back to IabHelper.
        buyPackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (iabHelper != null) {
                    Log.d("ProPacks", "Helper not null");
                    try {

                        if (billingReady) {
                            iabHelper.launchPurchaseFlow(ProPacks.this, pack.getProductId(), 1001, purchaseListener);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.d("ProPacks", "Helper null");
                }
            }
        });
        // Billing setup waits for this reply because both the price lookup and the inventory check
        // need the pack's product id; on error nothing is set up and taps stay inert.
        ApiClient.getWithToken("packs", new ResponseCallback() {

            @Override
            public void onResponse(String response, Gson gson) {
                pack = gson.fromJson(response, ProductInfo.class);
                scansView.setText(pack.getScans() + " Scans");
                setupBillingConnection();
                initBilling();

            }

            @Override
            public void onError() {

            }
        });
    }

    /**
     * Builds the connection that initBilling binds; once the billing service connects, it requests
     * details for the single pack SKU so loadPrice can show the price.
     */
    private void setupBillingConnection() {
        billingConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                billingService = IInAppBillingService.Stub.asInterface(service);
                Log.d("ProPacks", "services is connected");

                final ArrayList<String> skuList = new ArrayList<>();
                skuList.add(pack.getProductId());
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                loadPrice(querySkus);


            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
    }

    /**
     * Binds the billing service directly for the price lookup and, separately, starts IabHelper
     * for purchases; the two paths do not wait for each other. If IabHelper setup fails, the
     * inventory is never queried, so billingReady stays false and no purchase can start.
     */
    private void initBilling() {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The explicit package is needed because Android 5.0 and later reject binding with an
        // implicit service intent.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
        iabHelper = new IabHelper(this, getResources().getString(R.string.base_id));
        iabHelper.enableDebugLogging(true);
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    iabHelper.queryInventoryAsync(readyListener);
                } else {
                    return;

                }
            }
        });
    }

    // Looks up the pack's SKU details and shows its store price
    private void loadPrice(final Bundle querySkus) {
        // Runs on the UI thread so the price can be set on the view. API version 3 with type inapp
        // asks for managed products; response code 0 means success, and the first details entry
        // whose productId matches the pack sets the price text.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ownedItems = billingService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
                    int response = ownedItems.getInt("RESPONSE_CODE");
                    if (response == 0) {
                        ArrayList<String> responseList = ownedItems.getStringArrayList("DETAILS_LIST");
                        for (int i = 0; i < responseList.size(); i++) {
                            try {
                                JSONObject object = new JSONObject(responseList.get(i).toString());
                                if (object.getString("productId").equals(pack.getProductId())) {
                                    String price = object.getString("price");
                                    priceView.setText(price);
                                    break;
                                }
                            } catch (JSONException e) {
                                // An entry that fails to parse is skipped and the loop moves on to
                                // the next.
                                e.printStackTrace();
                            }
                        }
                    }

                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Only successful purchases of the current pack are sent for verification; failures and other
     * SKUs are logged and then dropped.
     */
    private IabHelper.OnIabPurchaseFinishedListener purchaseListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
            Log.e("ProPacks", "onIabPurchaseFinished: " + result.getMessage());
            if (result.isSuccess()) {
                Log.e("ProPacks", "onIabPurchaseFinished: " + purchase.getSku());
                if (pack.getProductId().equals(purchase.getSku())) {
                    verifyPurchase(purchase);
                }
            }
        }
    };
    /**
     * A pack still owned from an earlier purchase is consumed here so it can be bought again; no
     * scans are granted for it on this path.
     */
    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {

            Log.d("ProPacks", "Query inventory finished.");
            if (result.isFailure()) {
                Log.d("ProPacks", "Failed to query inventory: " + result);
                return;
            } else {
                Log.d("ProPacks", "Query inventory was successful.");
                if (inv.hasPurchase(pack.getProductId())) {
                    iabHelper.consumeAsync(inv.getPurchase(pack.getProductId()), consumeListener);
                }
            }
        }
    };

    /**
     * The consume result changes nothing; both outcomes simply return.
     */
    IabHelper.ConsumeFinishedListener consumeListener = new IabHelper.ConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (result != null && result.isSuccess()) {
                return;
            }
        }
    };

    /**
     * Posts the new total, the cached count plus limit; for example, 10 plus a 50-scan pack sends
     * 60. The purchase is consumed and the screen closed only after the server answers, and the
     * returned count replaces the cached one. On error the purchase stays unconsumed and the
     * screen stays open.
     */
    public void grantScans(final int limit, final Purchase purchase) {

        final int totalScans = AppUtils.scanCount + limit;
        Map<String, String> params = new HashMap<>();
        params.put("deviceid", AppUtils.getDeviceId(getApplicationContext()));
        params.put("scans", String.valueOf(totalScans));
        ApiClient.postWithToken("users/update", params, new ResponseCallback() {
            @Override
            public void onResponse(String response, Gson gson) {
                AppConfig appConfig = new Gson().fromJson(response, AppConfig.class);
                AppUtils.scanCount = appConfig.getScans();
                iabHelper.consumeAsync(purchase, consumeListener);
                ProPacks.this.finish();

            }

            @Override
            public void onError() {

            }
        });
    }

    /**
     * Sends the purchase signature and signed JSON for server-side checking. A reply with verified
     * true shows the toast, grants the pack's scans and logs a Purchase event with the SKU; false
     * or unparseable replies do nothing. The pack's scans value is a string parsed with
     * Integer.parseInt, which throws NumberFormatException if it is not numeric.
     */
    public void verifyPurchase(final Purchase purchase) {

        Map<String, String> params = new HashMap<>();
        params.put("signature", purchase.getSignature());
        params.put("signeddata", purchase.getOriginalJson());

        ApiClient.postWithToken("packs/verify", params, new ResponseCallback() {

            @Override
            public void onResponse(String response, Gson gson) {
                JSONObject jsonObject;

                try {
                    jsonObject = new JSONObject(response);
                    purchaseVerified = jsonObject.getBoolean("verified");

                    if (purchaseVerified) {
                        Toast.makeText(ProPacks.this, pack.getScans() + getString(R.string.scans_added), Toast.LENGTH_LONG).show();
                        grantScans(Integer.parseInt(pack.getScans()), purchase);
                        Answers.getInstance().logCustom(new CustomEvent("Purchase").putCustomAttribute("PACK", purchase.getSku()));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError() {

            }
        });
    }


    @Override
    public void finish() {
        // Unbinding runs on every finish, including the one grantScans calls; unbindService throws
        // IllegalArgumentException for a connection it does not hold, and that case is shown as a
        // toast.
        super.finish();
        try {
            if (billingConnection != null) unbindService(billingConnection);
        } catch (IllegalArgumentException e) {
            Toast.makeText(this, R.string.error_occur, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The purchase result must reach IabHelper for purchaseListener to fire; results it does
        // not claim go to the superclass, and while iabHelper is null no result is passed
        // anywhere.
        if (iabHelper != null) {
            if (iabHelper.handleActivityResult(requestCode, resultCode, data)) {
                Log.d("ProPacks", "onActivityResult handled by IABUtil.success");
            } else {
                Log.d("ProPacks", "onActivityResult handled by IABUtil.not success");
                super.onActivityResult(requestCode, resultCode, data);
            }
        }

    }
}
