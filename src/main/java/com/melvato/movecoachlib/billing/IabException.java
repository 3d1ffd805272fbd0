package com.melvato.movecoachlib.billing;

/**
 * Thrown by IabHelper's blocking calls when the billing service call fails.
 */
public class IabException extends Exception {

  public IabException(IabResult result) {
    super(result.getMessage());
  }

  public IabException(IabResult result, Exception cause) {
    super(result.getMessage(), cause);
  }
}
