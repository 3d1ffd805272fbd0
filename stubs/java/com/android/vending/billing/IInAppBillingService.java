/*
 * Stand-in for Google Play's in-app billing service interface (the AIDL
 * com.android.vending.billing.IInAppBillingService, billing API v3 and v5), which can't be had here:
 * no Google Play on these machines. Only the calls IabHelper makes, written from the service's
 * documented contract (bundle keys RESPONSE_CODE, ITEM_ID_LIST, DETAILS_LIST, BUY_INTENT,
 * INAPP_PURCHASE_DATA_LIST, INAPP_DATA_SIGNATURE_LIST, INAPP_CONTINUATION_TOKEN).
 * Implemented in-process by InAppBillingServiceStandIn.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.RemoteException;

import java.util.List;

public interface IInAppBillingService {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                        String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku,
                                     String type, String developerPayload) throws RemoteException;
}
