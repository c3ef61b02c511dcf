// Facebook SDK v3 stand-in (a sign-in service that cannot be had here); see README.md
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

/**
 * Stand-in for the Facebook SDK v3 WebDialog: shows the dialog's message with Send and Cancel.
 * Send completes with a new request id (for "apprequests") when the session is open; Cancel
 * completes with a FacebookOperationCanceledException.
 */
public class WebDialog {

	private static final String TAG = "FacebookStandIn";
	private static int requestCount = 0;

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class Builder {
		private final Context context;
		private final Session session;
		private final String action;
		private final Bundle parameters;
		private OnCompleteListener listener;

		public Builder(Context context, Session session, String action, Bundle parameters) {
			this.context = context;
			this.session = session;
			this.action = action;
			this.parameters = parameters == null ? new Bundle() : parameters;
		}

		public Builder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(this);
		}
	}

	private final Builder builder;

	private WebDialog(Builder builder) {
		this.builder = builder;
	}

	public void show() {
		new AlertDialog.Builder(builder.context).setTitle("Facebook")
				.setMessage(builder.parameters.getString("message", builder.action))
				.setPositiveButton("Send", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						complete();
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancel();
					}
				}).show();
	}

	private void complete() {
		if (builder.listener == null) {
			return;
		}
		// The SDK's builder throws on a session that is not open; this stub lets it through and
		// reports it here, on Send, to the listener.
		if (builder.session == null || !builder.session.isOpened()) {
			builder.listener.onComplete(null, new FacebookException("The session is not open."));
			return;
		}
		Bundle values = new Bundle();
		// Ids run request_1, request_2 and so on for the whole process.
		values.putString("request", "request_" + (++requestCount));
		Log.i(TAG, builder.action + " " + builder.parameters + " -> " + values);
		builder.listener.onComplete(values, null);
	}

	private void cancel() {
		if (builder.listener != null) {
			builder.listener.onComplete(null, new FacebookOperationCanceledException("User canceled the dialog"));
		}
	}
}
