/*
 * Holds one purchasable product: the bundle suffix and label come from JSON, while price and owned
 * are filled later through setters. The SerializedName annotations give the same key names the
 * JsonObject constructor reads. getProductId joins the app's package name with the suffix.
 */
package com.melvato.movecoachlib.model;

import com.melvato.movecoachlib.App;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class RuncoachProduct {

    private static final String TAG = RuncoachProduct.class.getSimpleName();

    @SerializedName("bundle_suffix")
    private String bundleSuffix = "";

    @SerializedName("label")
    private String label = "";

    private String price = "";
    private boolean owned = false;

    public RuncoachProduct() {

    }

    public RuncoachProduct(JsonObject json) {
        // Both keys must be present as primitives, or construction fails.
        bundleSuffix = json.getAsJsonPrimitive("bundle_suffix").getAsString();
        label = json.getAsJsonPrimitive("label").getAsString();
    }

    // The product id is the package name followed by the bundle suffix, in lower case
    public String getProductId() {
        // For package "a.b" and suffix "Pro" the result is "a.b.pro".
        return (App.getContext().getPackageName() + "." + bundleSuffix).toLowerCase();
    }

    public String getBundleSuffix() {
        return bundleSuffix;
    }

    public void setBundleSuffix(String bundleSuffix) {
        this.bundleSuffix = bundleSuffix;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    // Skips the leading currency symbol of the price
    public double getPriceAsDouble() {
        // For "$4.99" this parses "4.99" to 4.99; it assumes a one-character symbol, and an empty
        // price makes substring throw.
        return Double.valueOf(getPrice().substring(1, getPrice().length()));
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public boolean isOwned() {
        return owned;
    }

    public void setOwned(boolean owned) {
        this.owned = owned;
    }
}
