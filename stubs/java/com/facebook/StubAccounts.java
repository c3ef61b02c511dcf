// Facebook SDK v3 stand-in (a sign-in service that cannot be had here); see README.md
package com.facebook;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the Facebook SDK v3 stand-in: the accounts it knows, read from the accounts file in
 * stubs/facebook (system property facebook.stub.accounts). The signed-in account is the file's
 * "me", or the id in the system property facebook.stub.account.
 */
final class StubAccounts {

	private StubAccounts() {
	}

	static JSONObject file() {
		String path = System.getProperty("facebook.stub.accounts", "stubs/facebook/accounts.json");
		try {
			InputStream in = new FileInputStream(new File(path));
			byte[] buffer = new byte[in.available()];
			int read = 0;
			while (read < buffer.length) {
				read += in.read(buffer, read, buffer.length - read);
			}
			in.close();
			return new JSONObject(new String(buffer, "UTF-8"));
		} catch (Exception e) {
			throw new FacebookException("Cannot read the Facebook stand-in's accounts: " + path);
		}
	}

	static String meId() {
		String id = System.getProperty("facebook.stub.account");
		return id != null ? id : file().optString("me");
	}

	static JSONObject account(String id) {
		JSONArray accounts = file().optJSONArray("accounts");
		for (int i = 0; accounts != null && i < accounts.length(); i++) {
			if (id.equals(accounts.optJSONObject(i).optString("id"))) {
				return accounts.optJSONObject(i);
			}
		}
		return null;
	}

	static List<JSONObject> friends(String id) {
		List<JSONObject> friends = new ArrayList<JSONObject>();
		JSONObject me = account(id);
		JSONArray ids = me == null ? null : me.optJSONArray("friends");
		for (int i = 0; ids != null && i < ids.length(); i++) {
			JSONObject friend = account(ids.optString(i));
			if (friend != null) {
				friends.add(friend);
			}
		}
		return friends;
	}

	/** The token the server's Facebook auth stand-in accepts for this account. */
	static String token(String id) {
		return "stub-token-" + id;
	}
}
