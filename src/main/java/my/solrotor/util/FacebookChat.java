/*
 * Runs as a short-lived screen. onCreate reads the shared hangout from GlobalInit. On an open
 * Facebook session it shows the send dialog at once; otherwise it opens a session with this
 * activity as the status callback. The dialog's outcome decides the toast and the activity result,
 * and every path ends in finish.
 */
package my.solrotor.util;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;

import java.util.Arrays;

import my.solrotor.GlobalInit;
import my.solrotor.R;
import my.solrotor.parse.subclass.Post;

/**
 * Sends the hangout in GlobalInit.getFeed() to the user's Facebook friends by a Messenger "send"
 * dialog, opening the Facebook session first if needed; finishes when the dialog closes.
 */
public class FacebookChat extends Activity implements Session.StatusCallback {

	private Post hangout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hangout = ((GlobalInit) getApplicationContext()).getFeed();

		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			showSendDialog(session);
		} else {
			// A closed session cannot be reopened, so a fresh one replaces it as the active
			// session.
			if (session == null || session.isClosed()) {
				session = new Session(this);
				Session.setActiveSession(session);
			}
			session.openForRead(new Session.OpenRequest(this).setCallback(this)
					.setPermissions(Arrays.asList(getResources().getStringArray(R.array.fb_permissions))));
		}
	}

	@Override
	public void call(Session session, SessionState state, Exception exception) {
		// Detaches at the first status change, so later changes on the shared session cannot show
		// a second dialog or call finish twice.
		session.removeCallback(this);
		if (session.isOpened()) {
			showSendDialog(session);
		} else {
			Toast.makeText(this, "Fail to connect to Facebook.", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	private void showSendDialog(Session session) {
		Bundle params = new Bundle();
		// Without a hangout the dialog still opens, only with no name, message or link.
		if (hangout != null) {
			params.putString("name", hangout.getEventName());
			params.putString("message", "Join me for " + hangout.getEventName());
			// The link is the hangout URL prefix from resources followed by the post's objectId.
			params.putString("link", getString(R.string.post_to_fb_hangout_parent_url) + hangout.getObjectId());
		}
		new WebDialog.Builder(this, session, "send", params).setOnCompleteListener(new WebDialog.OnCompleteListener() {
			@Override
			public void onComplete(Bundle values, FacebookException error) {
				if (error == null) {
					Toast.makeText(FacebookChat.this, "Sent", Toast.LENGTH_SHORT).show();
					// RESULT_OK only when the message was sent; a cancel or error leaves the
					// default result, and a cancel shows no toast.
					setResult(RESULT_OK);
				} else if (!(error instanceof FacebookOperationCanceledException)) {
					Toast.makeText(FacebookChat.this, "Network Error", Toast.LENGTH_SHORT).show();
				}
				finish();
			}
		}).build().show();
	}
}
