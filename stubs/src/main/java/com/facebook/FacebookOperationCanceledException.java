/*
 * Stand-in for the Facebook SDK's sign-in, which can't be reached here: handed to the session
 * callbacks when the user cancels the login.
 */
package com.facebook;

public class FacebookOperationCanceledException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
