package com.melvato.movecoachlib.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the billing service's "purchases updated" broadcast (registered by PurchaseManager for
 * com.android.vending.billing.PURCHASES_UPDATED) and hands it to the listener.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {

  public interface IabBroadcastListener {
    void receivedBroadcast();
  }

  private final IabBroadcastListener listener;

  public IabBroadcastReceiver(IabBroadcastListener listener) {
    this.listener = listener;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (listener != null) {
      listener.receivedBroadcast();
    }
  }
}
