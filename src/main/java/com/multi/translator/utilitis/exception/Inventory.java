/*
 * Holds the purchases from a query, keyed by SKU, so callers can test and look up owned items.
 */
package com.multi.translator.utilitis.exception;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the user owns, by SKU.
 */
public class Inventory {
    Map<String, Purchase> purchases = new HashMap<>();

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        // A second purchase with the same SKU replaces the first.
        purchases.put(purchase.getSku(), purchase);
    }
}
