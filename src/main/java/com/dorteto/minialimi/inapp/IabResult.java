package com.dorteto.minialimi.inapp;

/**
 * The outcome of a billing call: the billing service's response code and a message for the user.
 */
public class IabResult {
	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == BillingHelper.RESPONSE_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String getMessage() {
		return message;
	}
}
