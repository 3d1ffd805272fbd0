package com.melvato.movecoachlib.billing;

import android.util.Log;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.model.SubscriptionInfo;
import com.melvato.movecoachlib.repository.FetchSubscriptionInfo;
import com.melvato.movecoachlib.repository.PostSubscriptionReceipt;

import java.util.ArrayList;

public class VerifyUserIsSubscribed {
  private static final String TAG = VerifyUserIsSubscribed.class.getSimpleName();
  private FetchSubscriptionInfo fetchSubscriptionInfo;
  private PostSubscriptionReceipt postSubscriptionReceipt;
  private PurchaseManager purchaseManager;

  public VerifyUserIsSubscribed() {
    fetchSubscriptionInfo = new FetchSubscriptionInfo();
    postSubscriptionReceipt = new PostSubscriptionReceipt();
  }

  public SubscriptionVerification verify() {
    // Mobile.RunCoach API -- Does the current user have a subscription that is still active?
    Log.i(TAG, "Checking with runcoach for subscription");
    SubscriptionInfo subscriptionInfo;
    try {
      subscriptionInfo = fetchSubscriptionInfo.execute()
          .toBlocking()
          .single();
    } catch (Exception e) {
      return new SubscriptionVerification(false, false);
    }
    if (subscriptionInfo.isSubscriptionValid()) {
      Log.i(TAG, "Found successful subscription from runcoach");
      return new SubscriptionVerification(true, true);
    } else {
      // Google Play -- Does the current user have a subscription that is still active?
      // set up the purchaseManager and its iabHelper
      try {
        purchaseManager = PurchaseManager.getInstance(App.getContext())
            .toBlocking()
            .single();
      } catch (Exception e) {
        return new SubscriptionVerification(false, false);
      }
      Inventory inventory;
      try {
        inventory = purchaseManager.getInventoryAndSkus(new ArrayList<String>())
            .toBlocking()
            .single();
        inventory.removeInvalidItems();
      } catch (Exception e) {
        purchaseManager.dispose();
        return new SubscriptionVerification(false, false);
      }
      // no active subscription on Google Play
      if (inventory.getActiveSubscription() == null) {
        purchaseManager.dispose();
        return new SubscriptionVerification(false, true);
      }
      // Upload Receipt to MoveCoach -- So that we can make sure the subscription is valid
      Boolean result;
      try {
        result = postSubscriptionReceipt
            .execute(inventory.getActiveSubscription())
            .toBlocking()
            .single();
      } catch (Exception e) {
        purchaseManager.dispose();
        return new SubscriptionVerification(true, false);
      }
      purchaseManager.dispose();
      return new SubscriptionVerification(result, true);
    }
  }
}
