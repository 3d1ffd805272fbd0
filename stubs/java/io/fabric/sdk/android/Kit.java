// Stand-in for Fabric's Kit, which can't be had here (Fabric is not served): a part Fabric.with
// starts.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {

    protected abstract void onStart(Context context);
}
