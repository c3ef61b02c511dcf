/*
 * The alarm's intent carries the notification id and event name under the two extra keys, which
 * SolrotorUtil also uses to build it. onReceive posts a notification that opens SplashScreen and
 * goes away when tapped.
 */
package my.solrotor.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import my.solrotor.R;
import my.solrotor.SplashScreen;

/**
 * Fires at a hangout's reminder time (set by SolrotorUtil): shows the reminder and clears its row
 * in DatabaseHandler.
 */
public class ReminderAlarmReceiver extends BroadcastReceiver {

	static final String EXTRA_NOTIFICATION_ID = "notification id";
	static final String EXTRA_EVENT_NAME = "event name";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Defaults to 0 when the extra is absent.
		int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0);
		String eventName = intent.getStringExtra(EXTRA_EVENT_NAME);

		// The id is also the request code, so each reminder keeps its own pending intent instead
		// of overwriting another's.
		PendingIntent open = PendingIntent.getActivity(context, notificationId, new Intent(context, SplashScreen.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(context).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("Hangout reminder").setContentText(eventName).setContentIntent(open)
				.setAutoCancel(true).build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId,
				notification);

		DatabaseHandler.getInstance(context).clearNotificationID(notificationId);
	}
}
