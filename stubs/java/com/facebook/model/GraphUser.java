// Facebook SDK v3 stand-in (a sign-in service that cannot be had here); see README.md
package com.facebook.model;

import org.json.JSONObject;

/** Stand-in for the Facebook SDK v3: a Graph user, read from the stand-in's accounts file. */
public class GraphUser {

	private final JSONObject json;

	/**
	 * In the SDK GraphUser is an interface; this stub is a class built on the JSON.
	 */
	public GraphUser(JSONObject json) {
		this.json = json;
	}

	public String getId() {
		return json.optString("id", null);
	}

	public String getName() {
		return json.optString("name", null);
	}

	public String getFirstName() {
		return json.optString("first_name", null);
	}

	public String getMiddleName() {
		return json.optString("middle_name", null);
	}

	public String getLastName() {
		return json.optString("last_name", null);
	}

	public String getLink() {
		return json.optString("link", null);
	}

	public String getBirthday() {
		return json.optString("birthday", null);
	}

	public Object getProperty(String name) {
		return json.opt(name);
	}
}
