// Facebook SDK v3 stand-in (a sign-in service that cannot be had here); see README.md
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK v3 Request (a sign-in service): "me" and "me/friends" answer from
 * the stand-in's accounts file; a POST to "me/feed" or "me/photos" is logged and answers with a
 * new post id. Callbacks arrive on the main thread, as the SDK's do.
 */
public class Request {

	private static final String TAG = "FacebookStandIn";
	private static int postCount = 0;

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod method;
	private Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod method, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters == null ? new Bundle() : parameters;
		this.method = method == null ? HttpMethod.GET : method;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		final Request request = new Request(session, "me", null, HttpMethod.GET, null);
		request.callback = new Callback() {
			@Override
			public void onCompleted(Response response) {
				if (callback != null) {
					callback.onCompleted(response.getError() == null ? new GraphUser(request.answer) : null, response);
				}
			}
		};
		return request;
	}

	public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
		final Request request = new Request(session, "me/friends", null, HttpMethod.GET, null);
		request.callback = new Callback() {
			@Override
			public void onCompleted(Response response) {
				if (callback == null) {
					return;
				}
				List<GraphUser> friends = null;
				if (response.getError() == null) {
					friends = new ArrayList<GraphUser>();
					// The friends are read again from the accounts file, not from the response,
					// whose answer holds only a count; the SDK instead builds the list from the
					// data the server returns.
					for (JSONObject friend : StubAccounts.friends(session().getUserId())) {
						friends.add(new GraphUser(friend));
					}
				}
				callback.onCompleted(friends, response);
			}

			private Session session() {
				return request.session;
			}
		};
		return request;
	}

	private JSONObject answer;

	/** Runs the request and returns its response; callers are on a worker thread or the stand-in's. */
	Response executeAndWait() {
		if (session == null || !session.isOpened()) {
			return new Response(null, new FacebookRequestError(FacebookRequestError.Category.AUTHENTICATION_REOPEN_SESSION,
					"The session is not open."));
		}
		String me = session.getUserId();
		try {
			// Only a GET of "me" or "me/friends" and a POST to "me/feed" or "me/photos" get an
			// answer; any other method and path gives a BAD_REQUEST error in this stub, whereas
			// the SDK sends every path to the Graph API.
			if (method == HttpMethod.GET && graphPath.equals("me")) {
				answer = StubAccounts.account(me);
			} else if (method == HttpMethod.GET && graphPath.equals("me/friends")) {
				answer = new JSONObject().put("count", StubAccounts.friends(me).size());
			} else if (method == HttpMethod.POST && (graphPath.equals("me/feed") || graphPath.equals("me/photos"))) {
				if (!session.getPermissions().contains("publish_actions")) {
					return new Response(null, new FacebookRequestError(FacebookRequestError.Category.PERMISSION,
							"publish_actions is needed to post."));
				}
				answer = new JSONObject().put("id", me + "_" + (++postCount));
				Log.i(TAG, "POST " + graphPath + " " + parameters + " -> " + answer);
			} else {
				return new Response(null, new FacebookRequestError(FacebookRequestError.Category.BAD_REQUEST,
						"Unknown path " + graphPath));
			}
		} catch (JSONException e) {
			return new Response(null, new FacebookRequestError(FacebookRequestError.Category.CLIENT, e.getMessage()));
		}
		return new Response(answer, null);
	}

	public RequestAsyncTask executeAsync() {
		RequestAsyncTask task = new RequestAsyncTask(this);
		task.execute();
		return task;
	}

	void deliver(final Response response) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onCompleted(response);
				}
			}
		});
	}
}
