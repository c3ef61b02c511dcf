// Facebook SDK v3 stand-in (a sign-in service that cannot be had here); see README.md
package com.facebook;

/** Stand-in for the Facebook SDK v3: the user closed a dialog. */
public class FacebookOperationCanceledException extends FacebookException {
	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
