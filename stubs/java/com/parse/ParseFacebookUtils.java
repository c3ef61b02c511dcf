// Parse Facebook bridge stand-in (parsefacebookutils-v3 is not served); see README.md
package com.parse;

import android.app.Activity;
import android.content.Intent;

import com.facebook.Session;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;

import bolts.Continuation;
import bolts.Task;

/**
 * Stand-in for the Parse Facebook bridge (parsefacebookutils-v3, not served): logIn opens the
 * Facebook stand-in's session and signs in to the real Parse server with its auth data.
 */
public final class ParseFacebookUtils {

	private static Session session;

	private ParseFacebookUtils() {
	}

	/**
	 * Ignores the app id, which the real bridge uses to set up Facebook sign-in.
	 */
	public static void initialize(String appId) {
	}

	public static Session getSession() {
		return session;
	}

	public static void logIn(Collection<String> permissions, Activity activity, final LogInCallback callback) {
		session = new Session(activity);
		Session.setActiveSession(session);
		List<String> asked = new ArrayList<String>(permissions);
		session.openForRead(new Session.OpenRequest(activity).setPermissions(asked));
		if (!session.isOpened()) {
			callback.done(null, new ParseException(ParseException.OTHER_CAUSE, "Facebook sign-in failed."));
			return;
		}
		Map<String, String> authData = new HashMap<String, String>();
		String token = session.getAccessToken();
		authData.put("id", token.substring(token.lastIndexOf('-') + 1));
		authData.put("access_token", token);
		ParseUser.logInWithInBackground("facebook", authData).continueWith(new Continuation<ParseUser, Void>() {
			@Override
			public Void then(Task<ParseUser> task) {
				Exception error = task.getError();
				callback.done(task.getResult(), error == null ? null
						: error instanceof ParseException ? (ParseException) error
								: new ParseException(error));
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}

	public static void finishAuthentication(int requestCode, int resultCode, Intent data) {
		if (session != null) {
			session.onActivityResult(null, requestCode, resultCode, data);
		}
	}
}
