/*
 * Wraps Google Play in-app billing, through IabHelper, as RxJava 1 observables. getInstance
 * creates a manager and starts billing setup at once. Only after setup succeeds does it register a
 * receiver for purchase-update broadcasts and emit the manager. After that, callers query
 * inventory and buy or upgrade a subscription. The host Activity must pass its activity results to
 * handleActivityResult so that a launched flow can finish. dispose must be called last: it
 * unregisters the receiver and releases the helper.
 */
package com.melvato.movecoachlib.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.melvato.movecoachlib.SharedPrefs;

import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.functions.Func0;
import rx.subjects.AsyncSubject;

public class PurchaseManager implements IabBroadcastReceiver.IabBroadcastListener {

  private static final String TAG = PurchaseManager.class.getSimpleName();
  public static final String SKU_TEST_PURCHASED = "android.test.purchased";
  public static final String SKU_TEST_CANCELED = "android.test.canceled";
  public static final String SKU_TEST_UNAVAILABLE = "android.test.item_unavailable";
  public static final String SKU_TEST_REFUNDED = "android.test.refunded";
  /**
   * Every purchase and upgrade flow is launched with this request code, and the host Activity's
   * results come back through handleActivityResult.
   */
  public static final int PURCHASE_REQUEST_CODE = 1234;
  private IabHelper iabHelper;
  private IabBroadcastReceiver iabBroadcastReceiver;
  private Context context;
  /**
   * Read once per instance from the stored user's email. It is sent as the developer payload with
   * every flow and checked again in verifyDeveloperPayload.
   */
  private String EXTRA_PURCHASE_TOKEN = SharedPrefs.getUser().email;

  private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
    public void onIabPurchaseFinished(IabResult result,
                                      Purchase purchase) {
      if (iabHelper == null || result.isFailure() || result.getResponse() == -1005
          || !verifyDeveloperPayload(purchase) || result.getResponse() != 0) {
      }
    }
  };

  /**
   * Only getInstance calls this. The key string passed to IabHelper is read from the pk_part
   * string resource of the given context.
   */
  private PurchaseManager(Context context) {
    this.context = context;
    String b64EncodedPK = context.getString(com.melvato.movecoachlib.R.string.pk_part);
    this.iabHelper = new IabHelper(context, b64EncodedPK);
  }

  /**
   * Setup starts here, eagerly, not when someone subscribes. AsyncSubject keeps the manager and
   * replays it to subscribers that arrive after the callback has run, so blocking callers still
   * get it. Each call builds a new manager, and each manager that sets up successfully registers a
   * receiver that dispose must remove.
   */
  public static Observable<PurchaseManager> getInstance(Context context) {
    final PurchaseManager pm = new PurchaseManager(context);
    final AsyncSubject<PurchaseManager> async = AsyncSubject.create();
    // Set up billing, then emit the manager once ready
    pm.iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
      public void onIabSetupFinished(IabResult result) {
        // A failed setup, or a helper already cleared, turns into onError carrying the helper's
        // message, and no receiver is registered.
        if (!result.isSuccess() || pm.iabHelper == null) {
          async.onError(new Throwable(result.getMessage()));
          return;
        }
        // Dynamically register for broadcast messages about updated purchases.
        pm.iabBroadcastReceiver = new IabBroadcastReceiver(pm);
        IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        // The receiver is registered on the same context stored in the constructor, and dispose
        // unregisters it from that context.
        context.registerReceiver(pm.iabBroadcastReceiver, broadcastFilter);
        // AsyncSubject emits its last value only on completion, so onCompleted must follow onNext
        // or subscribers would wait forever.
        async.onNext(pm);
        async.onCompleted();
      }
    });
    return async;
  }


  /**
   * fromCallable defers the blocking queryInventory call until subscription and runs it on the
   * subscribing thread. An IabException from the query reaches the subscriber as onError. The list
   * is passed on as the SKUs to look up, and it may be empty.
   */
  public Observable<Inventory> getInventoryAndSkus(final List<String> subscriptionSkusToQuery) {
    return Observable.fromCallable(new Callable<Inventory>() {
      @Override
      public Inventory call() throws IabException {
        return iabHelper.queryInventory(true, subscriptionSkusToQuery);
      }
    });
  }

  public Observable<Purchase> purchaseOrUpgradeSubscription(final Activity activity,
                                                            final String SKU,
                                                            final Inventory inventory) {
    // If the inventory already holds an active subscription, the flow replaces that subscription's
    // SKU with the new one. For example, with active SKU "a" and requested SKU "b",
    // upgradeSubscription(activity, "b", "a") runs. Without an active subscription, the purchase
    // is a plain new one.
    Purchase activeSub = inventory.getActiveSubscription();
    return (activeSub != null)
        ? upgradeSubscription(activity, SKU, activeSub.getSku())
        : purchaseItem(activity, SKU);
  }


  private Observable<Purchase> purchaseItem(final Activity activity, final String SKU) {
    // defer creates a new AsyncSubject and launches a new flow for each subscription. If the
    // helper is already running another async operation, the subscriber gets that exception as an
    // error instead.
    return Observable.defer(new Func0<Observable<Purchase>>() {
      @Override
      public Observable<Purchase> call() {
        AsyncSubject<Purchase> async = AsyncSubject.create();
        Observable<Purchase> observable = async;
        try {
          iabHelper.launchSubscriptionPurchaseFlow(activity,
              SKU,
              PURCHASE_REQUEST_CODE,
              getPurchaseListener(async),
              EXTRA_PURCHASE_TOKEN);
        } catch (IabHelper.IabAsyncInProgressException e) {
          observable = Observable.error(e);
        }
        return observable;
      }
    });
  }


  private Observable<Purchase> upgradeSubscription(final Activity activity, final String SKU,
                                                   final String replacedSKU) {
    // Works like purchaseItem, but the upgrade flow also takes the SKU being replaced.
    return Observable.defer(new Func0<Observable<Purchase>>() {
      @Override
      public Observable<Purchase> call() {
        AsyncSubject<Purchase> async = AsyncSubject.create();
        Observable<Purchase> observable = async;
        try {
          iabHelper.launchSubscriptionUpgradeFlow(activity,
              SKU,
              PURCHASE_REQUEST_CODE,
              getPurchaseListener(async),
              replacedSKU,
              EXTRA_PURCHASE_TOKEN);
        } catch (IabHelper.IabAsyncInProgressException e) {
          observable = Observable.error(e);
        }
        return observable;
      }
    });
  }


  /**
   * Turns the helper's callback into one terminal event on the given subject. A disposed helper, a
   * failed result, code -1005 and a payload mismatch each raise an error with their own message.
   * Only code 0 with a matching payload emits the purchase and completes.
   */
  private IabHelper.OnIabPurchaseFinishedListener getPurchaseListener(final AsyncSubject<Purchase> async) {
    return new IabHelper.OnIabPurchaseFinishedListener() {
      public void onIabPurchaseFinished(IabResult result,
                                        Purchase info) {
        if (iabHelper == null) {
          async.onError(new Throwable("Purchase Manager was disposed!"));
        } else if (result.isFailure()) {
          async.onError(new Throwable(result.getMessage()));
        } else if (result.getResponse() == -1005) {
          async.onError(new Throwable("Purchase was cancelled"));
        } else if (result.getResponse() == 0) {
          // A successful result can still carry no purchase or a foreign payload, and either case
          // is rejected before anything is emitted.
          if (info == null || !verifyDeveloperPayload(info)) {
            async.onError(new Throwable("Purchase payload does not match"));
          } else {
            async.onNext(info);
            async.onCompleted();
          }
        }
      }
    };
  }

  // Listener that's called when we finish querying the items and subscriptions we own
  IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
    public void onQueryInventoryFinished(IabResult result,
                                         Inventory inventory) {
      if (iabHelper == null || result.isFailure()) {
        return;
      }

    }
  };

  /**
   * Each purchases-updated broadcast starts an async inventory query handled by
   * gotInventoryListener. If another async operation is already running, the exception is caught
   * and that refresh is skipped.
   */
  @Override
  public void receivedBroadcast() {
    try {
      iabHelper.queryInventoryAsync(gotInventoryListener);
    } catch (IabHelper.IabAsyncInProgressException e) {
    }
  }

  /**
   * Call this once, and only on a manager whose getInstance emitted, because only then was the
   * receiver registered. An async operation still in progress leaves only a printed stack trace.
   */
  public void dispose() {
    context.unregisterReceiver(iabBroadcastReceiver);
    try {
      iabHelper.dispose();
    } catch (IabHelper.IabAsyncInProgressException e) {
      e.printStackTrace();
    }
  }


  /**
   * Reads the developer payload of a purchase and checks that it matches the one sent with the purchase flow.
   */
  private boolean verifyDeveloperPayload(Purchase p) {
    String payload = p.getDeveloperPayload();
    // The payload must be non-null and equal to EXTRA_PURCHASE_TOKEN apart from letter case, so a
    // payload that differs only in capitals still passes.
    return payload != null && payload.equalsIgnoreCase(EXTRA_PURCHASE_TOKEN);
  }

  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    // The host Activity's onActivityResult should forward here, and the helper's boolean answer is
    // returned unchanged.
    return iabHelper.handleActivityResult(requestCode, resultCode, data);
  }
}
