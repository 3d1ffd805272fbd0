/*
 * Stand-in for Google Play's purchase screen (the activity behind the BUY_INTENT of the in-app
 * billing service), which can't be had here: no Google Play on these machines. No purchase can be
 * made, so it at once returns the result Play returns when the user backs out of the purchase:
 * RESULT_CANCELED with RESPONSE_CODE 1 (user canceled). Started only through the PendingIntent
 * that InAppBillingServiceStandIn.getBuyIntent hands out.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseScreenStandIn extends Activity {
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_USER_CANCELED));
        finish();
    }
}
