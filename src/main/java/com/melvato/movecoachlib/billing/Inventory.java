package com.melvato.movecoachlib.billing;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What IabHelper.queryInventory found: the purchases the user owns and the store details of the
 * products asked about, each keyed by SKU.
 */
public class Inventory {
  private final Map<String, SkuDetails> skuDetails = new LinkedHashMap<>();
  private final Map<String, Purchase> purchases = new LinkedHashMap<>();

  Inventory() {
  }

  void addSkuDetails(SkuDetails d) {
    skuDetails.put(d.getSku(), d);
  }

  void addPurchase(Purchase p) {
    purchases.put(p.getSku(), p);
  }

  public SkuDetails getSkuDetails(String sku) {
    return skuDetails.get(sku);
  }

  public boolean hasPurchase(String sku) {
    return purchases.containsKey(sku);
  }

  /**
   * Drops the purchases that are not in the purchased state (cancelled or refunded), so that
   * hasPurchase and getActiveSubscription count only what the user really holds.
   */
  public void removeInvalidItems() {
    Iterator<Purchase> i = purchases.values().iterator();
    while (i.hasNext()) {
      if (i.next().getPurchaseState() != Purchase.PURCHASE_STATE_PURCHASED) {
        i.remove();
      }
    }
  }

  /**
   * The subscription the user currently holds: the latest purchased subscription, or null when
   * there is none.
   */
  public Purchase getActiveSubscription() {
    Purchase active = null;
    for (Purchase p : purchases.values()) {
      if (p.getPurchaseState() == Purchase.PURCHASE_STATE_PURCHASED
          && (active == null || p.getPurchaseTime() > active.getPurchaseTime())) {
        active = p;
      }
    }
    return active;
  }
}
