/*
 * Binds the Play billing service and wraps its subscription calls behind listener callbacks and
 * exceptions. startSetup must report success before any other operation, because checkSetupDone
 * throws until then; setup also records which subscription features the service supports. Purchase
 * flows and asynchronous inventory refreshes share the asyncInProgress flag, so only one runs at a
 * time. A purchase flow stores its request code, listener and item type until handleActivityResult
 * consumes them. Inventory queries page through owned subscriptions with the continuation token
 * and can add SKU details; dispose unbinds the service and is refused while the flag is held.
 */
package com.melvato.movecoachlib.billing;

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

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Talks to the Google Play in-app billing service (API v3, v5 for subscription upgrades), bound
 * from the Play Store app: setup, owned subscriptions and their SKU details, and the subscription
 * purchase/upgrade flow whose result comes back through the calling activity's onActivityResult
 * and handleActivityResult.
 * <p>
 * Purchase signatures are not checked here: the receipt (data and signature) goes to the server,
 * which checks it (PostSubscriptionReceipt).
 */
public class IabHelper {

  // Billing service response codes
  static final int BILLING_RESPONSE_RESULT_OK = 0;
  /**
   * Reported when bindService finds no billing service to bind.
   */
  private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

  // This helper's own result codes
  private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
  /**
   * These codes are negative so they never collide with the service's own codes, which are 0 or
   * positive.
   */
  private static final int IABHELPER_BAD_RESPONSE = -1002;
  private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
  private static final int IABHELPER_USER_CANCELLED = -1005;
  private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
  private static final int IABHELPER_UNKNOWN_ERROR = -1008;
  private static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
  private static final int IABHELPER_SUBSCRIPTION_UPDATE_NOT_AVAILABLE = -1011;

  /**
   * Used only for the billing v3 support check in setup; every purchase and query here uses
   * ITEM_TYPE_SUBS.
   */
  static final String ITEM_TYPE_INAPP = "inapp";
  static final String ITEM_TYPE_SUBS = "subs";

  // Keys of the service's bundles and of the purchase activity's result intent
  private static final String RESPONSE_CODE = "RESPONSE_CODE";
  private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
  private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
  private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
  private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
  private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
  private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
  private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
  private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

  /**
   * Application context, so the helper keeps no reference to whatever Activity was passed in. It
   * binds and unbinds the service and supplies the package name.
   */
  private final Context context;
  /**
   * Set by startSetup and nulled by dispose; dispose unbinds only when it is non-null.
   */
  private ServiceConnection serviceConnection;
  /**
   * Null until onServiceConnected runs, and nulled again on disconnect, on a failed setup check
   * and by dispose.
   */
  private IInAppBillingService service;
  private boolean setupDone = false;
  /**
   * Volatile because dispose may run on one thread while the inventory callback posted to the main
   * looper reads it on another.
   */
  private volatile boolean disposed = false;
  private boolean subscriptionsSupported = false;
  /**
   * True only when the service supports billing API v5 for subscriptions, which
   * getBuyIntentToReplaceSkus needs.
   */
  private boolean subscriptionUpdateSupported = false;

  // One asynchronous operation (purchase flow or inventory refresh) at a time
  private boolean asyncInProgress = false;
  /**
   * Names the running operation for error messages; it is "" when none is running.
   */
  private String asyncOperation = "";

  // The purchase flow in progress
  private int requestCode;
  private String purchasingItemType;
  private OnIabPurchaseFinishedListener purchaseListener;

  public interface OnIabSetupFinishedListener {
    void onIabSetupFinished(IabResult result);
  }

  public interface OnIabPurchaseFinishedListener {
    void onIabPurchaseFinished(IabResult result, Purchase info);
  }

  public interface QueryInventoryFinishedListener {
    void onQueryInventoryFinished(IabResult result, Inventory inv);
  }

  public static class IabAsyncInProgressException extends Exception {
    public IabAsyncInProgressException(String message) {
      super(message);
    }
  }

  /**
   * @param base64PublicKey the app's licence key; purchase signatures are checked by the server,
   *                        not here
   */
  public IabHelper(Context ctx, String base64PublicKey) {
    this.context = ctx.getApplicationContext();
  }

  /**
   * Binds the billing service and, once it is connected, checks that it supports in-app billing
   * v3 for this package, and whether it supports subscriptions and subscription upgrades. The
   * listener gets the outcome, on the main thread.
   */
  public void startSetup(final OnIabSetupFinishedListener listener) {
    // The connection callbacks make blocking service calls, and the listener is called from them.
    serviceConnection = new ServiceConnection() {
      @Override
      public void onServiceDisconnected(ComponentName name) {
        service = null;
      }

      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
        service = IInAppBillingService.Stub.asInterface(binder);
        String packageName = context.getPackageName();
        try {
          // A failure of the basic in-app v3 check ends setup; the service's own code is passed
          // through as the result's response.
          int response = service.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
          if (response != BILLING_RESPONSE_RESULT_OK) {
            service = null;
            listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
            return;
          }
          // v5 subscription support implies v3 support, so the short-circuit skips the second
          // service call when v5 is supported.
          subscriptionUpdateSupported = service.isBillingSupported(5, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
          subscriptionsSupported = subscriptionUpdateSupported
              || service.isBillingSupported(3, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
          // setupDone becomes true only here, after all three checks have passed.
          setupDone = true;
        } catch (RemoteException e) {
          service = null;
          listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
          return;
        }
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
      }
    };
    // The intent names the Play Store package explicitly so that only its billing service is
    // bound.
    Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    serviceIntent.setPackage("com.android.vending");
    // When bindService returns false, the listener is called at once with code 3. Otherwise the
    // outcome arrives later in onServiceConnected, and the listener is not called unless the
    // service connects.
    if (!context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
      listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
    }
  }

  /**
   * Unbinds the billing service. Refused while a purchase flow or inventory refresh is under way.
   */
  public void dispose() throws IabAsyncInProgressException {
    synchronized (this) {
      // The check runs inside the lock, so it cannot interleave with flagStartAsync or
      // flagEndAsync.
      if (asyncInProgress) {
        throw new IabAsyncInProgressException("Can't dispose because an async operation (" + asyncOperation + ") is in progress.");
      }
      setupDone = false;
      disposed = true;
      if (serviceConnection != null) {
        context.unbindService(serviceConnection);
        serviceConnection = null;
      }
      service = null;
      purchaseListener = null;
    }
  }

  public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                             OnIabPurchaseFinishedListener listener, String extraData)
      throws IabAsyncInProgressException {
    // A null old-SKU list selects the plain v3 buy intent in launchPurchaseFlow.
    launchPurchaseFlow(act, sku, null, requestCode, listener, extraData);
  }

  /**
   * Replaces the subscription replacedSku by sku (billing API v5).
   */
  public void launchSubscriptionUpgradeFlow(Activity act, String sku, int requestCode,
                                            OnIabPurchaseFinishedListener listener, String replacedSku,
                                            String extraData)
      throws IabAsyncInProgressException {
    launchPurchaseFlow(act, sku, Collections.singletonList(replacedSku), requestCode, listener, extraData);
  }

  private void launchPurchaseFlow(Activity act, String sku, List<String> oldSkus, int requestCode,
                                  OnIabPurchaseFinishedListener listener, String extraData)
      throws IabAsyncInProgressException {
    // checkSetupDone throws before the async flag is taken, so no release is needed on that path.
    checkSetupDone("launchPurchaseFlow");
    // From here on, every failure path calls flagEndAsync before the listener. On success the flag
    // stays set until handleActivityResult runs.
    flagStartAsync("launchPurchaseFlow");

    if (!subscriptionsSupported) {
      flagEndAsync();
      listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."), null);
      return;
    }
    // Non-null oldSkus means an upgrade, and an upgrade needs v5 support.
    if (oldSkus != null && !subscriptionUpdateSupported) {
      flagEndAsync();
      listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTION_UPDATE_NOT_AVAILABLE, "Subscription updates are not available."), null);
      return;
    }

    try {
      // A plain subscription uses API 3 getBuyIntent; an upgrade uses API 5
      // getBuyIntentToReplaceSkus with the SKUs being replaced.
      Bundle buyIntentBundle = (oldSkus == null)
          ? service.getBuyIntent(3, context.getPackageName(), sku, ITEM_TYPE_SUBS, extraData)
          : service.getBuyIntentToReplaceSkus(5, context.getPackageName(), oldSkus, sku, ITEM_TYPE_SUBS, extraData);
      int response = getResponseCode(buyIntentBundle.get(RESPONSE_CODE));
      if (response != BILLING_RESPONSE_RESULT_OK) {
        flagEndAsync();
        listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
        return;
      }
      PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
      // The flow's state is stored before the purchase activity starts, so its result can be
      // matched however soon it comes back.
      synchronized (this) {
        this.requestCode = requestCode;
        this.purchaseListener = listener;
        this.purchasingItemType = ITEM_TYPE_SUBS;
      }
      // The result is delivered to act's onActivityResult, which has to forward it to
      // handleActivityResult to finish the flow and release the async flag.
      act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
    } catch (IntentSender.SendIntentException e) {
      flagEndAsync();
      listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
    } catch (RemoteException e) {
      flagEndAsync();
      listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow."), null);
    }
  }

  /**
   * Reads the result of the purchase activity started by the purchase flow and reports it to the
   * flow's listener. Returns false when the result is not the purchase flow's.
   */
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    OnIabPurchaseFinishedListener listener;
    synchronized (this) {
      // When the request code differs or no flow is pending, the method returns false and leaves
      // the async flag as it is.
      if (requestCode != this.requestCode || purchaseListener == null) {
        return false;
      }
      listener = purchaseListener;
      // The listener is cleared under the lock, so a second delivery of the same result returns
      // false.
      purchaseListener = null;
    }
    // The flag is released before any listener call, so the listener may start another operation.
    flagEndAsync();

    // The checks run in order: cancel, then missing data, then other result codes. RESULT_CANCELED
    // with null data is therefore reported as a user cancel.
    if (resultCode == Activity.RESULT_CANCELED) {
      listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
    } else if (data == null) {
      listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result."), null);
    } else if (resultCode != Activity.RESULT_OK) {
      listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
    } else {
      // With no extras, null reaches getResponseCode, which treats it as OK.
      int response = getResponseCode(data.getExtras() == null ? null : data.getExtras().get(RESPONSE_CODE));
      String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
      String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
      if (response != BILLING_RESPONSE_RESULT_OK) {
        listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
      } else if (purchaseData == null || signature == null) {
        listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature."), null);
      } else {
        Purchase purchase;
        try {
          // The constructor throws JSONException when the data is not JSON or has no productId.
          purchase = new Purchase(purchasingItemType, purchaseData, signature);
        } catch (JSONException e) {
          listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
          // The result still belonged to this flow, so the method returns true even though parsing
          // failed.
          return true;
        }
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success."), purchase);
      }
    }
    return true;
  }

  /**
   * Blocking: the owned subscriptions and, if querySkuDetails, the store details of the given
   * subscription SKUs. Call it off the main thread.
   */
  public Inventory queryInventory(boolean querySkuDetails, List<String> subsSkus) throws IabException {
    // Runs blocking calls to the service, and throws IllegalStateException before setup is done.
    checkSetupDone("queryInventory");
    try {
      Inventory inventory = new Inventory();
      // Without subscription support, an empty inventory is returned rather than an error.
      if (subscriptionsSupported) {
        queryPurchases(inventory);
        if (querySkuDetails) {
          querySkuDetails(inventory, subsSkus);
        }
      }
      return inventory;
    } catch (RemoteException e) {
      throw new IabException(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory."), e);
    } catch (JSONException e) {
      throw new IabException(new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory."), e);
    }
  }

  /**
   * Queries the owned purchases on a background thread; the listener is called on the main thread.
   */
  public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
      throws IabAsyncInProgressException {
    // The setup check and the async flag run on the calling thread, so a busy helper throws to the
    // caller before any thread starts.
    checkSetupDone("queryInventory");
    flagStartAsync("refresh inventory");
    // The Handler is built on the main looper, so the result is delivered there whichever thread
    // called this method.
    final Handler handler = new Handler(Looper.getMainLooper());
    new Thread(new Runnable() {
      @Override
      public void run() {
        IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        Inventory inventory = null;
        try {
          // Only owned purchases are read; no SKU details are requested.
          inventory = queryInventory(false, null);
        } catch (IabException e) {
          // Every failure is reported with IABHELPER_UNKNOWN_ERROR, and the original code survives
          // only in the text. For example, a service code 6 gives a message ending "(response: 6)
          // (response: -1008)".
          result = new IabResult(IABHELPER_UNKNOWN_ERROR, e.getMessage());
        }
        // The flag is released on the worker thread before posting, so dispose may run before the
        // callback; the disposed check below then suppresses the callback.
        flagEndAsync();
        final IabResult finalResult = result;
        final Inventory finalInventory = inventory;
        handler.post(new Runnable() {
          @Override
          public void run() {
            if (!disposed) {
              listener.onQueryInventoryFinished(finalResult, finalInventory);
            }
          }
        });
      }
    }).start();
  }

  private void queryPurchases(Inventory inventory) throws RemoteException, JSONException, IabException {
    String continuationToken = null;
    // The first call passes a null token. The loop repeats while the service returns a non-empty
    // continuation token.
    do {
      Bundle owned = service.getPurchases(3, context.getPackageName(), ITEM_TYPE_SUBS, continuationToken);
      int response = getResponseCode(owned.get(RESPONSE_CODE));
      if (response != BILLING_RESPONSE_RESULT_OK) {
        throw new IabException(new IabResult(response, "Error getting owned subscriptions."));
      }
      ArrayList<String> purchaseDataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
      ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
      // The data and signature lists are paired by index, so they must both be present and of
      // equal length.
      if (purchaseDataList == null || signatureList == null || purchaseDataList.size() != signatureList.size()) {
        throw new IabException(new IabResult(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields."));
      }
      for (int i = 0; i < purchaseDataList.size(); i++) {
        // Inventory keys purchases by SKU, so a later entry for the same SKU replaces an earlier
        // one.
        inventory.addPurchase(new Purchase(ITEM_TYPE_SUBS, purchaseDataList.get(i), signatureList.get(i)));
      }
      continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
    } while (continuationToken != null && continuationToken.length() > 0);
  }

  private void querySkuDetails(Inventory inventory, List<String> skus)
      throws RemoteException, JSONException, IabException {
    // With no SKUs, the service is not called and the inventory gets no details.
    if (skus == null || skus.isEmpty()) {
      return;
    }
    Bundle query = new Bundle();
    // The SKUs are copied because the Bundle takes an ArrayList.
    query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<>(skus));
    Bundle details = service.getSkuDetails(3, context.getPackageName(), ITEM_TYPE_SUBS, query);
    int response = getResponseCode(details.get(RESPONSE_CODE));
    if (response != BILLING_RESPONSE_RESULT_OK) {
      throw new IabException(new IabResult(response, "Error getting subscription SKU details."));
    }
    ArrayList<String> detailsList = details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
    if (detailsList == null) {
      throw new IabException(new IabResult(IABHELPER_BAD_RESPONSE, "getSkuDetails() returned a bundle with neither an error nor a details list."));
    }
    // Each entry is one JSON listing; one that cannot be parsed throws JSONException and aborts
    // the whole query.
    for (String json : detailsList) {
      inventory.addSkuDetails(new SkuDetails(json));
    }
  }

  /**
   * The service gives RESPONSE_CODE as an Integer or a Long; a missing one means OK.
   */
  private static int getResponseCode(Object code) {
    // A bundle without RESPONSE_CODE counts as success.
    if (code == null) {
      return BILLING_RESPONSE_RESULT_OK;
    }
    // Both Integer and Long become an int through Number, so Long 0 gives 0 (OK). Any other type
    // is treated as IABHELPER_BAD_RESPONSE.
    return (code instanceof Number) ? ((Number) code).intValue() : IABHELPER_BAD_RESPONSE;
  }

  private void checkSetupDone(String operation) {
    if (!setupDone) {
      throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }
  }

  /**
   * Synchronized, so the check and the set happen together and two callers cannot both take the
   * flag.
   */
  private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
    if (asyncInProgress) {
      throw new IabAsyncInProgressException("Can't start async operation (" + operation
          + ") because another async operation (" + asyncOperation + ") is in progress.");
    }
    asyncOperation = operation;
    asyncInProgress = true;
  }

  private synchronized void flagEndAsync() {
    asyncOperation = "";
    asyncInProgress = false;
  }
}
