/*
 * Thrown when a query reports an expired access token (code 190).
 */
package com.dalmelia.facebook;

public class UnauthorizedFacebookException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public UnauthorizedFacebookException() {
		super();
	}
}
