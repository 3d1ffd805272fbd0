/*
 * Reports whether the device has a hardware step counter; the SDK check comes first, so the
 * feature is only queried on KitKat or later.
 */
package com.melvato.movecoachlib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class IsStepCounterAvailable {

    private static final String TAG = IsStepCounterAvailable.class.getSimpleName();

    public IsStepCounterAvailable() {

    }

    public boolean execute(Context context) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER));
    }
}
