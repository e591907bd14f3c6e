// Stand-in for the billing client's result: a response code (0 is success) and a message.
package com.billing;

public class IabResult {
	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	@Override
	public String toString() {
		return response + " " + message;
	}
}
