/* Stand-in for the Facebook Android SDK's FacebookError, which can't be had here. */
package com.facebook.android;

public class FacebookError extends Exception {

	public FacebookError(String message) {
		super(message);
	}
}
