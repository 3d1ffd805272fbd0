package com.melvato.movecoachlib.billing;

/**
 * Outcome of a billing operation: a billing service response code (0 = OK, positive values come
 * from the service) or one of IabHelper's own codes (negative), with a message for the user/log.
 */
public class IabResult {
  private final int response;
  private final String message;

  public IabResult(int response, String message) {
    this.response = response;
    this.message = message + " (response: " + response + ")";
  }

  public int getResponse() {
    return response;
  }

  public String getMessage() {
    return message;
  }

  public boolean isSuccess() {
    return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
  }

  public boolean isFailure() {
    return !isSuccess();
  }
}
