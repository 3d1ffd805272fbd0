/*
 * Plain holder for a boolean outcome and an error message text.
 */
package com.melvato.movecoachlib;

public class BooleanResultWithError {
    private static final String TAG = BooleanResultWithError.class.getSimpleName();

    public boolean result;
    public String errorMessage;

}
