/*
 * Connects the app to the store's billing service so it can check support, list owned items, buy
 * and consume. startSetup must run first: it binds the service and fills the shared service field,
 * which checkSetup requires in every later call, and onServiceDisconnected clears it again. A
 * purchase spans two calls: launchPurchaseFlow records the request code and listener, and the
 * Activity must then pass its result to handleActivityResult, which clears that state and builds
 * the Purchase. Results reach their listeners by posting to mainHandler, so callbacks run on the
 * main looper after the current call has returned.
 */
package com.multi.translator.utilitis.exception;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Talks to the store's in-app billing service (API version 3, one-time "inapp" items): setup,
 * owned purchases, the purchase flow and consumption. Listeners are called on the main thread.
 *
 * Purchase signatures are not checked here: the app sends each purchase to its server, which
 * verifies it (ProPacks.verifyPurchase). The public key is only kept.
 */
public class IabHelper {
    static final String TAG = "IabHelper";
    /**
     * Passed as the API version on every service call, including the support check in startSetup.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Billing response codes as they appear in the service's RESPONSE_CODE values;
     * IabResult.isSuccess treats only 0 as success, matching RESULT_OK.
     */
    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ERROR = 6;

    Context context;
    String publicKey;
    boolean debugLogging = false;
    /**
     * Null until onServiceConnected runs and again after a disconnect; checkSetup throws while it
     * is null, so every query, purchase and consume fails until setup has connected.
     */
    IInAppBillingService service;
    ServiceConnection serviceConnection;
    /**
     * Bound to the main looper, so posted listener calls run there whatever thread the helper was
     * called from.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Pending-purchase state: set by launchPurchaseFlow, read and cleared by handleActivityResult.
     * Only one purchase can be pending; a second launch replaces the first listener, which is then
     * never called.
     */
    int purchaseRequestCode;
    OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        // Falls back to the given context when getApplicationContext returns null.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        publicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    void logDebug(String msg) {
        if (debugLogging) Log.d(TAG, msg);
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // asInterface can yield null, which is reported as RESULT_BILLING_UNAVAILABLE
                // rather than used.
                service = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                if (service == null) {
                    result = new IabResult(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable.");
                } else {
                    try {
                        // The service's code is kept as the result's response, so any nonzero
                        // answer makes the setup result a failure.
                        int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                        result = new IabResult(response, response == RESULT_OK
                                ? "Setup successful." : "In-app billing not supported.");
                    } catch (RemoteException e) {
                        result = new IabResult(RESULT_ERROR, "RemoteException during setup: " + e);
                    }
                }
                logDebug("Setup finished: " + result);
                // Posted rather than called directly, so the listener runs on the main looper.
                reportSetup(listener, result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // After this, later calls fail in checkSetup until the connection is made again.
                service = null;
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the intent explicit, which bindService requires on newer
        // Android versions, and limits it to the store's service.
        serviceIntent.setPackage("com.android.vending");
        // A false return means nothing could be bound; onServiceConnected will not run, so this is
        // the only report the listener gets.
        if (!context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            reportSetup(listener, new IabResult(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * The binder query runs on the caller's thread; only the listener call is posted to the main
     * looper. On failure the listener gets the error result and a null inventory.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        IabResult result;
        Inventory inventory = null;
        try {
            inventory = queryInventory();
            result = new IabResult(RESULT_OK, "Inventory refresh successful.");
        } catch (ResponseException e) {
            // ResponseException carries a ready IabResult, which is passed on unchanged.
            result = e.getError();
        }
        logDebug("Query inventory finished: " + result);
        final IabResult finalResult = result;
        final Inventory finalInventory = inventory;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onQueryInventoryFinished(finalResult, finalInventory);
            }
        });
    }

    /**
     * Requires a connected service; throws ResponseException for every failure rather than
     * returning null.
     */
    Inventory queryInventory() throws ResponseException {
        checkSetup();
        Inventory inventory = new Inventory();
        Bundle owned;
        try {
            // The last argument is the continuation token; null asks for results from the start.
            owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
        } catch (RemoteException e) {
            throw new ResponseException(RESULT_ERROR, "RemoteException while querying purchases.", e);
        }
        // A bundle without RESPONSE_CODE counts as RESULT_OK here.
        int response = getResponseCode(owned);
        if (response != RESULT_OK) {
            throw new ResponseException(response, "Error querying owned items.");
        }
        // The two lists are parallel: the signature at index i belongs to the purchase data at
        // index i.
        ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        for (int i = 0; i < dataList.size(); i++) {
            try {
                // One unreadable JSON entry aborts the whole query with RESULT_ERROR; entries with
                // the same SKU leave only the last one in the inventory.
                inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, dataList.get(i), signatureList.get(i)));
            } catch (JSONException e) {
                throw new ResponseException(RESULT_ERROR, "Bad purchase data.", e);
            }
        }
        return inventory;
    }

    /**
     * Failures before the buy screen opens are not thrown; they reach the listener with a null
     * Purchase, posted like every other report.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        try {
            checkSetup();
            Bundle buyIntentBundle;
            try {
                // The last argument is the developer payload, sent empty.
                buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            } catch (RemoteException e) {
                throw new ResponseException(RESULT_ERROR, "RemoteException while starting purchase.", e);
            }
            int response = getResponseCode(buyIntentBundle);
            if (response != RESULT_OK) {
                throw new ResponseException(response, "Unable to buy item " + sku + ".");
            }
            // The service hands back a PendingIntent under BUY_INTENT; without it there is no
            // screen to start.
            PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (buyIntent == null) {
                throw new ResponseException(RESULT_ERROR, "No buy intent for " + sku + ".");
            }
            logDebug("Launching buy intent for " + sku + ", request code " + requestCode);
            // Recorded only after every check has passed, so a failed launch never leaves a
            // listener waiting in handleActivityResult.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            try {
                act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                // Cleared so that a later Activity result with the same request code is not taken
                // for this purchase.
                purchaseListener = null;
                throw new ResponseException(RESULT_ERROR, "Failed to send buy intent.", e);
            }
        } catch (ResponseException e) {
            logDebug("Purchase flow failed: " + e.getError());
            reportPurchase(listener, e.getError(), null);
        }
    }

    /**
     * Returns false when the result does not belong to the pending purchase, leaving it to the
     * caller; otherwise the listener is reported to once and true is returned.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != purchaseRequestCode || purchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Cleared before any report, so a second delivery of the same result returns false.
        purchaseListener = null;

        if (data == null) {
            reportPurchase(listener, new IabResult(RESULT_ERROR, "Null data in purchase result."), null);
            return true;
        }
        // A null extras bundle or a missing code reads as RESULT_OK, so the Activity result code
        // decides the branch.
        int response = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        logDebug("Purchase result: resultCode " + resultCode + ", response " + response);

        // Success needs both the Activity result and the billing code to be OK, plus both strings
        // to be present.
        if (resultCode == Activity.RESULT_OK && response == RESULT_OK) {
            if (purchaseData == null || signature == null) {
                reportPurchase(listener, new IabResult(RESULT_ERROR, "Purchase data missing."), null);
                return true;
            }
            try {
                Purchase purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
                reportPurchase(listener, new IabResult(RESULT_OK, "Purchase successful."), purchase);
            } catch (JSONException e) {
                reportPurchase(listener, new IabResult(RESULT_ERROR, "Bad purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // Example: a canceled screen with code 0 is reported as RESULT_USER_CANCELED (1),
            // while a canceled screen with code 3 keeps 3.
            int code = response != RESULT_OK ? response : RESULT_USER_CANCELED;
            reportPurchase(listener, new IabResult(code, "Purchase canceled."), null);
        } else {
            // Any other Activity result keeps a nonzero billing code, or becomes RESULT_ERROR when
            // the code was 0.
            int code = response != RESULT_OK ? response : RESULT_ERROR;
            reportPurchase(listener, new IabResult(code, "Purchase failed."), null);
        }
        return true;
    }

    /**
     * Like queryInventoryAsync, the binder call happens on the caller's thread and only the
     * listener call is posted.
     */
    public void consumeAsync(final Purchase purchase, final ConsumeFinishedListener listener) {
        IabResult result;
        try {
            checkSetup();
            String token = purchase.getToken();
            // Purchase stores an empty string when the JSON had no purchaseToken, so both null and
            // empty are refused before calling the service.
            if (token == null || token.isEmpty()) {
                throw new ResponseException(RESULT_ERROR, "No purchase token for " + purchase.getSku() + ".");
            }
            int response;
            try {
                response = service.consumePurchase(API_VERSION, context.getPackageName(), token);
            } catch (RemoteException e) {
                throw new ResponseException(RESULT_ERROR, "RemoteException while consuming.", e);
            }
            // A nonzero service code is kept as the response, so the listener sees the store's own
            // reason.
            result = new IabResult(response, response == RESULT_OK
                    ? "Consumed " + purchase.getSku() + "." : "Error consuming " + purchase.getSku() + ".");
        } catch (ResponseException e) {
            result = e.getError();
        }
        logDebug("Consume finished: " + result);
        final IabResult finalResult = result;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onConsumeFinished(purchase, finalResult);
            }
        });
    }

    /**
     * Checks only that a service is connected, not that the setup check reported billing as
     * supported.
     */
    void checkSetup() throws ResponseException {
        if (service == null) {
            throw new ResponseException(RESULT_ERROR, "Billing is not set up.");
        }
    }

    // A missing RESPONSE_CODE is taken as OK.
    static int getResponseCode(Bundle bundle) {
        // A null bundle is treated the same way as a missing code.
        return bundle != null ? bundle.getInt("RESPONSE_CODE", RESULT_OK) : RESULT_OK;
    }

    /**
     * A null listener is accepted; the posted task then does nothing.
     */
    void reportSetup(final OnIabSetupFinishedListener listener, final IabResult result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onIabSetupFinished(result);
            }
        });
    }

    void reportPurchase(final OnIabPurchaseFinishedListener listener, final IabResult result, final Purchase purchase) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onIabPurchaseFinished(result, purchase);
            }
        });
    }
}
