/*
 * Gson target for a response envelope with a boolean success flag, an optional next-page URL and a
 * payload of type T. toString gives a one-line form for logging.
 */
package com.melvato.movecoachlib.dto;

import com.google.gson.annotations.SerializedName;

/**
 * A Class that represents a json response
 */
public class Response<T> {

    private static final String TAG = Response.class.getSimpleName();

    @SerializedName("success")
    public boolean success;

    @SerializedName("nextUrl")
    public String nextUrl;

    @SerializedName("response")
    public T response;

    // ==============================================================================================
    // Public Methods
    // ==============================================================================================

    public boolean isSuccessful() {
        return success;
    }

    @Override
    public String toString() {
        // The payload appears through its own toString, and "null" appears when it is missing.
        return "Response{" +
                "success=" + success +
                ", nextUrl='" + nextUrl + '\'' +
                ", response=" + response +
                '}';
    }
}
