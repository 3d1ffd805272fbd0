/*
 * Gson target for a response envelope in which success is a status string, not a boolean. The
 * payload type is given by T.
 */
package com.melvato.movecoachlib.dto;

import com.google.gson.annotations.SerializedName;

public class LegacyResponse<T> {

    private static final String TAG = LegacyResponse.class.getSimpleName();

    @SerializedName("status")
    public String status;

    @SerializedName("response")
    public T response;

    // ==============================================================================================
    // Public Methods
    // ==============================================================================================

    public boolean isSuccessful() {
        // The status must be present, because a null status throws NullPointerException here. The
        // comparison ignores case, so "SUCCESS" counts.
        return status.equalsIgnoreCase("success");
    }
}
