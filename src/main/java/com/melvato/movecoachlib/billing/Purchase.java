package com.melvato.movecoachlib.billing;

import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it: its purchase data JSON (INAPP_PURCHASE_DATA),
 * the item type it was bought as ("subs": the app sells subscriptions alone) and the data's
 * signature.
 */
public class Purchase {
  static final int PURCHASE_STATE_PURCHASED = 0;

  private final String itemType;
  private final String originalJson;
  private final String signature;
  private final String packageName;
  private final String sku;
  private final String purchaseToken;
  private final long purchaseTime;
  private final int purchaseState;
  private final String developerPayload;

  public Purchase(String itemType, String originalJson, String signature) throws JSONException {
    this.itemType = itemType;
    this.originalJson = originalJson;
    this.signature = signature;
    JSONObject o = new JSONObject(originalJson);
    this.packageName = o.optString("packageName");
    this.sku = o.getString("productId");
    this.purchaseToken = o.optString("purchaseToken");
    this.purchaseTime = o.optLong("purchaseTime");
    // A purchase whose state is missing does not count as purchased
    this.purchaseState = o.optInt("purchaseState", -1);
    this.developerPayload = o.optString("developerPayload");
  }

  public String getItemType() {
    return itemType;
  }

  public String getOriginalJson() {
    return originalJson;
  }

  public String getSignature() {
    return signature;
  }

  public String getSku() {
    return sku;
  }

  public String getDeveloperPayload() {
    return developerPayload;
  }

  long getPurchaseTime() {
    return purchaseTime;
  }

  int getPurchaseState() {
    return purchaseState;
  }

  /**
   * The receipt sent to the server (POST/DELETE iap). The server checks the signature of
   * originalJson; packageName, productId and purchaseToken identify the purchase.
   */
  public JsonObject toJsonReceipt() {
    JsonObject receipt = new JsonObject();
    receipt.addProperty("itemType", itemType);
    receipt.addProperty("packageName", packageName);
    receipt.addProperty("productId", sku);
    receipt.addProperty("purchaseToken", purchaseToken);
    receipt.addProperty("originalJson", originalJson);
    receipt.addProperty("signature", signature);
    return receipt;
  }
}
