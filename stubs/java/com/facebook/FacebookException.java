// Facebook SDK v3 stand-in (a sign-in service that cannot be had here); see README.md
package com.facebook;

/**
 * Stand-in for the Facebook SDK v3 (a sign-in service that cannot be had here): the error a
 * request or dialog hands back.
 */
public class FacebookException extends RuntimeException {
	public FacebookException(String message) {
		super(message);
	}
}
