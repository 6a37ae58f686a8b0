// Stand-in for the store's billing service (the app store's own, which can't be had here). It
// answers unpaid: it holds no products and no purchases until a test's own call adds them. It
// answers with the response codes of the store's billing API version 3, and signs nothing.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class InAppBillingService extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context mContext;
    private final Map<String, JSONObject> mProducts = new LinkedHashMap<>();
    // purchase token -> {sku, purchase data, signature}
    private final Map<String, String[]> mOwned = new LinkedHashMap<>();

    public InAppBillingService(Context context) {
        mContext = context;
    }

    /** A test's own call: the store sells this product. */
    public void addProduct(String sku, String price, long priceAmountMicros, String currency, String title,
                           String description) throws JSONException {
        mProducts.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
                .put("price_amount_micros", priceAmountMicros).put("price_currency_code", currency)
                .put("title", title).put("description", description));
    }

    /** A test's own call: the user owns this product; gives its purchase data. */
    public String addPurchase(String sku, String developerPayload, String signature) throws JSONException {
        String token = UUID.randomUUID().toString();
        String data = new JSONObject().put("orderId", "order." + token).put("packageName", mContext.getPackageName())
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", developerPayload).put("purchaseToken", token).toString();
        mOwned.put(token, new String[] {sku, data, signature});
        return data;
    }

    /** A test's own call: the user pays on the purchase screen; gives the screen's result data. */
    public Intent pay(Intent purchaseScreen, String signature) throws JSONException {
        String data = addPurchase(purchaseScreen.getStringExtra("sku"), purchaseScreen.getStringExtra("payload"),
                signature);
        return new Intent().putExtra("RESPONSE_CODE", RESULT_OK).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only API version 3 with type "inapp" counts as supported here; the store's own service
        // also accepts later API versions and subscriptions.
        return (apiVersion == 3 && "inapp".equals(type)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mProducts.containsKey(sku)) {
                details.add(mProducts.get(sku).toString());
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        // Ownership isn't checked here, so an owned product gets a new buy intent; the store's
        // service answers that case with an already-owned response code.
        if (!mProducts.containsKey(sku)) {
            result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
            return result;
        }
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("sku", sku).putExtra("payload", developerPayload);
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT));
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        // Every owned purchase comes back on one page, whatever the package name, type or
        // continuation token, and no continuation token is returned; the store's service can page
        // this list.
        for (String[] purchase : mOwned.values()) {
            skus.add(purchase[0]);
            data.add(purchase[1]);
            signatures.add(purchase[2]);
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return (mOwned.remove(purchaseToken) != null) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }
}
