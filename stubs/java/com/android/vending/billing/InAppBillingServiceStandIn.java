/*
 * Stand-in for the Google Play in-app billing service, which can't be had here: no Google Play on
 * these machines. An in-process IInAppBillingService binder; under Robolectric the device set up
 * by the tests (Device) hands it to the app when the app binds Play's billing service. It answers
 * as Play does for a user who has bought nothing:
 * - it knows the app's subscription products (the product list's bundle suffixes, as
 *   packageName + "." + suffix in lower case) with their prices, one line each in the constructor,
 *   and gives their details;
 * - it owns no purchases: getPurchases lists only what is in ownedPurchases, which starts empty for
 *   each application and which nothing in the app fills (a test may add to it, to play a user who
 *   paid);
 * - a purchase or upgrade cannot be completed: the buy intent opens PurchaseScreenStandIn, which
 *   returns the user-canceled result.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class InAppBillingServiceStandIn extends IInAppBillingService.Stub {

    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final String TYPE_INAPP = "inapp";
    private static final String TYPE_SUBS = "subs";

    /**
     * A purchase the user owns, as the service lists it: its item type ("inapp" or "subs"), its
     * purchase data JSON (packageName, productId, purchaseToken, purchaseTime, purchaseState,
     * developerPayload, ...) and that data's signature.
     */
    public static class OwnedPurchase {
        public final String itemType;
        public final String purchaseData;
        public final String signature;

        public OwnedPurchase(String itemType, String purchaseData, String signature) {
            this.itemType = itemType;
            this.purchaseData = purchaseData;
            this.signature = signature;
        }
    }

    private static class Product {
        final String title;
        final long priceMicros;

        Product(String title, long priceMicros) {
            this.title = title;
            this.priceMicros = priceMicros;
        }
    }

    private static InAppBillingServiceStandIn instance;

    private final Context context;
    private final Map<String, Product> subscriptionsBySuffix = new LinkedHashMap<>();

    /**
     * The purchases the user owns. Empty: nothing in the app adds to it.
     */
    public final List<OwnedPurchase> ownedPurchases = new CopyOnWriteArrayList<>();

    /**
     * The service of the given context's application (a new application gets a new service).
     */
    public static synchronized InAppBillingServiceStandIn getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new InAppBillingServiceStandIn(app);
        }
        return instance;
    }

    private InAppBillingServiceStandIn(Context context) {
        this.context = context;
        // The subscriptions on sale: bundle suffix in the server's product lists (iap.json,
        // iap-android-myRunPlan.json), title, price
        subscriptionsBySuffix.put("monthly", new Product("Monthly plan", 9990000L));
        subscriptionsBySuffix.put("yearly", new Product("Yearly plan", 79990000L));
        subscriptionsBySuffix.put("twoyear", new Product("Two-year plan", 139990000L));
        subscriptionsBySuffix.put("myrunplan.monthly", new Product("My Run Plan, monthly", 9990000L));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        boolean knownType = TYPE_INAPP.equals(type) || TYPE_SUBS.equals(type);
        return (apiVersion >= 3 && apiVersion <= 5 && knownType) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        int supported = isBillingSupported(apiVersion, packageName, type);
        if (supported != RESULT_OK) {
            return response(supported);
        }
        ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null) {
            return response(RESULT_DEVELOPER_ERROR);
        }
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skus) {
            Product product = findProduct(packageName, type, sku);
            if (product != null) {
                details.add(detailsJson(sku, type, product));
            }
        }
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                               String developerPayload) {
        int supported = isBillingSupported(apiVersion, packageName, type);
        if (supported != RESULT_OK) {
            return response(supported);
        }
        if (findProduct(packageName, type, sku) == null) {
            return response(RESULT_ITEM_UNAVAILABLE);
        }
        if (isOwned(type, sku)) {
            return response(RESULT_ITEM_ALREADY_OWNED);
        }
        return buyIntent();
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus,
                                            String newSku, String type, String developerPayload) {
        if (apiVersion < 5 || !TYPE_SUBS.equals(type) || oldSkus == null) {
            return response(RESULT_DEVELOPER_ERROR);
        }
        if (findProduct(packageName, type, newSku) == null) {
            return response(RESULT_ITEM_UNAVAILABLE);
        }
        for (String oldSku : oldSkus) {
            if (!isOwned(type, oldSku)) {
                return response(RESULT_ITEM_NOT_OWNED);
            }
        }
        return buyIntent();
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        int supported = isBillingSupported(apiVersion, packageName, type);
        if (supported != RESULT_OK) {
            return response(supported);
        }
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (OwnedPurchase p : ownedPurchases) {
            if (type.equals(p.itemType)) {
                skus.add(skuOf(p));
                data.add(p.purchaseData);
                signatures.add(p.signature);
            }
        }
        // All in one page: no INAPP_CONTINUATION_TOKEN
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    private Product findProduct(String packageName, String type, String sku) {
        if (!TYPE_SUBS.equals(type) || sku == null) {
            return null;
        }
        for (Map.Entry<String, Product> e : subscriptionsBySuffix.entrySet()) {
            if (sku.equals((packageName + "." + e.getKey()).toLowerCase(Locale.US))) {
                return e.getValue();
            }
        }
        return null;
    }

    private boolean isOwned(String type, String sku) {
        for (OwnedPurchase p : ownedPurchases) {
            if (type.equals(p.itemType) && sku.equals(skuOf(p))) {
                return true;
            }
        }
        return false;
    }

    private static String skuOf(OwnedPurchase p) {
        try {
            return new JSONObject(p.purchaseData).getString("productId");
        } catch (JSONException e) {
            return null;
        }
    }

    private static String detailsJson(String sku, String type, Product product) {
        try {
            return new JSONObject()
                    .put("productId", sku)
                    .put("type", type)
                    .put("price", String.format(Locale.US, "$%.2f", product.priceMicros / 1000000.0))
                    .put("price_amount_micros", product.priceMicros)
                    .put("price_currency_code", "USD")
                    .put("title", product.title)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The purchase screen Play would show; here PurchaseScreenStandIn, which returns user-canceled.
     */
    private Bundle buyIntent() {
        Intent intent = new Intent(context, PurchaseScreenStandIn.class);
        int flags = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
        Bundle bundle = response(RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, intent, flags));
        return bundle;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
