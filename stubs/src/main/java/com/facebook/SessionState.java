/*
 * Stand-in for the Facebook SDK's sign-in, which can't be reached here: the states the app and
 * the stand-in Session use.
 */
package com.facebook;

public enum SessionState {
	CREATED, CREATED_TOKEN_LOADED, OPENED, CLOSED_LOGIN_FAILED, CLOSED;
}
