/*
 * One in-app purchase as the billing service reports it: the purchase JSON it signed, and the
 * fields read from that JSON (productId is the SKU, purchaseToken the token used to consume it).
 */
package com.valraren.gamesdk.billingv3;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String mOriginalJson;
    private final String mOrderId;
    private final String mPackageName;
    private final String mSku;
    private final String mToken;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
    }

    public String getOriginalJson() { return mOriginalJson; }
    public String getOrderId() { return mOrderId; }
    public String getPackageName() { return mPackageName; }
    public String getSku() { return mSku; }
    public String getToken() { return mToken; }

    @Override
    public String toString() { return "Purchase: " + mOriginalJson; }
}
