/*
 * Parses the billing service's purchase JSON once, when constructed, keeping the raw JSON and
 * signature beside the SKU and token read from it.
 */
package com.multi.translator.utilitis.exception;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase, read from the purchase JSON the billing service returns.
 */
public class Purchase {
    String itemType;
    String originalJson;
    String signature;
    String sku;
    String token;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        // Malformed JSON makes the constructor throw JSONException, which callers turn into
        // RESULT_ERROR.
        JSONObject object = new JSONObject(jsonPurchaseInfo);
        // optString gives an empty string, not null, for an absent key.
        sku = object.optString("productId");
        token = object.optString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
