package com.melvato.movecoachlib.model;

import com.google.gson.annotations.SerializedName;

/**
 * Wrapper for subscription information --
 * initialized from remote data
 */
public class SubscriptionInfo {

    private static final String TAG = SubscriptionInfo.class.getSimpleName();

    /**
     * Dates stay as the raw server string and are never parsed here. Gson builds this through the
     * implicit no-arg constructor, so a missing key leaves "" or false.
     */
    @SerializedName("expiresOn")
    private String expirationDate = "";

    @SerializedName("trial")
    private boolean trial = false;

    @SerializedName("subscriptionName")
    private String subscriptionName = "";

    @SerializedName("expired")
    private boolean expired = false;

    /**
     * Method returns subcription state check
     * @return Boolean TRUE: If this subscription is valid;
     * FALSE: Otherwise
     */
    public boolean isSubscriptionValid() {
        // Validity comes only from the server's expired flag. expirationDate is not consulted, so
        // a past date with expired=false still counts as valid.
        return !expired;
    }

    /**
     * method for getting subscription trial flag state
     * @return boolean TRUE if this is trial subscription;
     * FALSE: otherwise
     */
    public boolean isTrial() { return trial; }

    /**
     *
     * @return Get expiration data for the subscription
     */
    public String getExpirationDate() {
        return expirationDate;
    }

    /**
     *
     * @return string value describing subscription name
     *
     */
    public String getSubscriptionName() {
        return subscriptionName;
    }

    @Override
    public String toString() {
        return "SubscriptionInfo{" +
                "expirationDate='" + expirationDate + '\'' +
                ", trial=" + trial +
                ", subscriptionName='" + subscriptionName + '\'' +
                ", expired=" + expired +
                '}';
    }
}
