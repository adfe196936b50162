/*
 * The in-app items the user owns, by SKU, as IabHelper.queryInventoryAsync found them (only
 * purchases whose signature checked out).
 */
package com.valraren.gamesdk.billingv3import;

import com.valraren.gamesdk.billingv3.Purchase;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> mPurchases = new HashMap<>();

    /** The owned purchase of this SKU, or null when it is not owned. */
    public Purchase getPurchase(String sku) { return mPurchases.get(sku); }

    public void addPurchase(Purchase p) { mPurchases.put(p.getSku(), p); }
}
