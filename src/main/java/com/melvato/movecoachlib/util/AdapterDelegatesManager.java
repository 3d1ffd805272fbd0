/*
 * Declares only a logging tag, with no other fields and no methods.
 */
package com.melvato.movecoachlib.util;

public class AdapterDelegatesManager {

    private static final String TAG = AdapterDelegatesManager.class.getSimpleName();


}
