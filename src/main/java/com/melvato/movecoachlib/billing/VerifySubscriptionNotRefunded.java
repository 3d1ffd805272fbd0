package com.melvato.movecoachlib.billing;

import android.util.Log;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.repository.DeleteSubscription;

import java.util.ArrayList;

/**
 * Checks the purchase stored as the last purchase against the billing service: when the user no
 * longer owns it (refunded or revoked), the server is told to delete that subscription receipt and
 * the stored purchase is cleared. Blocking; DataManager runs it on its worker thread.
 */
public class VerifySubscriptionNotRefunded {
  private static final String TAG = VerifySubscriptionNotRefunded.class.getSimpleName();
  private DeleteSubscription deleteSubscription;

  public VerifySubscriptionNotRefunded() {
    deleteSubscription = new DeleteSubscription();
  }

  public void verify() {
    Purchase lastPurchase = SharedPrefs.getLastPurchase();
    if (lastPurchase == null) {
      return;
    }
    // Google Play -- Does the current user still own the stored purchase?
    PurchaseManager purchaseManager;
    try {
      purchaseManager = PurchaseManager.getInstance(App.getContext())
          .toBlocking()
          .single();
    } catch (Exception e) {
      return;
    }
    Inventory inventory;
    try {
      inventory = purchaseManager.getInventoryAndSkus(new ArrayList<String>())
          .toBlocking()
          .single();
      inventory.removeInvalidItems();
    } catch (Exception e) {
      purchaseManager.dispose();
      return;
    }
    purchaseManager.dispose();
    if (inventory.hasPurchase(lastPurchase.getSku())) {
      return;
    }
    Log.i(TAG, "Stored purchase is no longer owned, deleting it on runcoach");
    try {
      deleteSubscription.execute(lastPurchase)
          .toBlocking()
          .single();
    } catch (Exception e) {
      // the server was not told; the stored purchase stays so the next pass tries again
      return;
    }
    SharedPrefs.clearLastPurchase();
  }
}
