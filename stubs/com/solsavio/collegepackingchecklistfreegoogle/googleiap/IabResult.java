/*
 * Stand-in for the Google Play billing result (see IabHelper): response 0 is success.
 */
package com.solsavio.collegepackingchecklistfreegoogle.googleiap;

public class IabResult {

	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String toString() {
		return "IabResult: " + message + " (response " + response + ")";
	}
}
