// Facebook SDK v3 stand-in (a sign-in service that cannot be had here); see README.md
package com.facebook;

import org.json.JSONObject;

/** Stand-in for the Facebook SDK v3: the answer to a Graph request. */
public class Response {

	/**
	 * No getter exposes the body, unlike the SDK's getGraphObject.
	 */
	private final JSONObject body;
	private final FacebookRequestError error;

	Response(JSONObject body, FacebookRequestError error) {
		this.body = body;
		this.error = error;
	}

	public FacebookRequestError getError() {
		return error;
	}

	@Override
	public String toString() {
		return "{Response: " + (error != null ? "error: " + error.getErrorMessage() : body) + "}";
	}
}
