/*
 * Pairs the subscription verdict with a flag telling whether the check itself completed.
 */
package com.melvato.movecoachlib.billing;

public class SubscriptionVerification {
  public boolean verified;
  public boolean successfullyChecked;

  public SubscriptionVerification(boolean verified, boolean successfullyChecked) {
    this.verified = verified;
    this.successfullyChecked = successfullyChecked;
  }
}
