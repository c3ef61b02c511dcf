/*
 * Lists the invitees that the previous screen stored in GlobalInit, using HangoutRSVPAdapter for
 * the rows; that list must be set before this activity starts.
 */
package my.solrotor.module.feeds;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import my.solrotor.GlobalInit;
import my.solrotor.R;

/** A hangout's guest list: who is going (checked) and the invitees who have not answered. */
public class HangoutRSVP extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hangout_rsvp);
		GlobalInit global = (GlobalInit) getApplicationContext();
		((ListView) findViewById(R.id.listview)).setAdapter(new HangoutRSVPAdapter(this, global.getAttendingInvitees()));
	}
}
