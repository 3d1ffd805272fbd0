package com.melvato.movecoachlib.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product's store listing, parsed from an entry of the billing service's DETAILS_LIST.
 */
public class SkuDetails {
  private final String sku;
  private final String price;

  public SkuDetails(String json) throws JSONException {
    JSONObject o = new JSONObject(json);
    this.sku = o.getString("productId");
    // The formatted price with its currency symbol, e.g. "$4.99"
    this.price = o.optString("price");
  }

  String getSku() {
    return sku;
  }

  public String getPrice() {
    return price;
  }
}
