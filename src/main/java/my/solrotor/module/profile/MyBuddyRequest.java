/*
 * Shows the buddy requests that BuzzMain stored in GlobalInit, one row per request with the
 * sender's name and photo and an accept button. Accepting calls a cloud function. On success the
 * row is removed and a NOTIFY_NEW_BUDDY broadcast goes out so other screens can update. On failure
 * the row stays for another try.
 */
package my.solrotor.module.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import my.solrotor.GlobalInit;
import my.solrotor.R;
import my.solrotor.SolrotorConstants;
import my.solrotor.parse.subclass.BuddyRequest;
import my.solrotor.parse.subclass.User;
import my.solrotor.util.PhotoCircleTransform;

/**
 * The buddy requests sent to the user (GlobalInit's list); accepting one makes the two users
 * buddies.
 */
public class MyBuddyRequest extends Activity {

	private Context context;
	private ArrayAdapter<BuddyRequest> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the hangout guest-list layout only for its ListView.
		setContentView(R.layout.hangout_rsvp);
		context = this;

		GlobalInit global = (GlobalInit) getApplicationContext();
		// The adapter works on GlobalInit's own list, so removing an accepted request also drops
		// it from the list stored there.
		adapter = new ArrayAdapter<BuddyRequest>(this, R.layout.rowview_buddy_request, global.getBuddyRequests()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView != null ? convertView
						: LayoutInflater.from(context).inflate(R.layout.rowview_buddy_request, parent, false);
				final BuddyRequest request = getItem(position);
				// Name and photo come from the sender the request carries; the photo is loaded
				// only when the sender has one.
				User from = request.getFromWho();
				((TextView) row.findViewById(R.id.tv_name)).setText(from.getName());
				if (from.getPhoto() != null) {
					Picasso.with(context).load(from.getPhoto().getUrl()).transform(new PhotoCircleTransform())
							.into((ImageView) row.findViewById(R.id.imgv_pic));
				}
				// The listener is set again on every getView, so a reused row accepts the request
				// it now shows, not the one it showed before.
				row.findViewById(R.id.btn_accept).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						accept(request);
					}
				});
				return row;
			}
		};
		((ListView) findViewById(R.id.listview)).setAdapter(adapter);
	}

	private void accept(final BuddyRequest request) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("requestId", request.getObjectId());
		ParseCloud.callFunctionInBackground(SolrotorConstants.FUNCTION_ACCEPT_BUDDY_REQUEST, params,
				new FunctionCallback<Object>() {
					@Override
					public void done(Object result, ParseException e) {
						if (e == null) {
							adapter.remove(request);
							sendBroadcast(new Intent(SolrotorConstants.NOTIFY_NEW_BUDDY));
							Toast.makeText(context, "You are buddies now.", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(context, "Couldn't accept the request. Try again.", Toast.LENGTH_SHORT).show();
						}
					}
				});
	}
}
