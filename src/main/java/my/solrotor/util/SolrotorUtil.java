/*
 * Static helpers with no state of their own. The reminder methods keep one invariant: the id of a
 * DatabaseHandler reminder row is also the alarm's request code and the notification id. That lets
 * reminderIntent rebuild an equal PendingIntent from the id alone, to set or to cancel. The photo
 * methods share sampleSize and rotate: they read the bounds, decode at a power-of-two reduction,
 * then turn the image by its EXIF orientation. The Facebook method opens or reuses the active
 * session before showing the invite dialog.
 */
package my.solrotor.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import my.solrotor.R;
import my.solrotor.parse.subclass.Post;

/**
 * Helpers shared by the screens: keyboard, photos, venue search URL, installed map apps,
 * connectivity, the Facebook invite and the hangout reminders kept in DatabaseHandler.
 */
public class SolrotorUtil {

	private static final String TAG = "SolrotorUtil";
	/**
	 * Longest side a decoded photo may keep; sampleSize doubles its divisor until the image fits.
	 */
	private static final int MAX_PHOTO_SIDE = 1024;

	public static void hideSoftKeyboard(Context context, View v) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// A null view does nothing, since the window token comes from the view.
		if (v != null) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	/** Opens the keyboard on v; a null view (a feed row's comment button) opens nothing. */
	public static void showSoftKeyboard(Context context, View v) {
		if (v != null) {
			v.requestFocus();
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public static boolean isConnectingToInternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No connectivity service and no active network both count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * A picked gallery image (data.getData()) or a camera thumbnail (the "data" extra), scaled to
	 * at most MAX_PHOTO_SIDE and turned upright; null when it cannot be read.
	 */
	public static Bitmap handlePhotoOrientationAndSize(Context context, Intent data) {
		if (data == null) {
			return null;
		}
		Uri uri = data.getData();
		try {
			if (uri == null) {
				Bundle extras = data.getExtras();
				// Camera thumbnail path: the bitmap is returned as delivered, neither scaled nor
				// rotated.
				Object thumbnail = extras == null ? null : extras.get("data");
				return thumbnail instanceof Bitmap ? (Bitmap) thumbnail : null;
			}
			// The first pass reads only the width and height. decodeStream consumes its stream, so
			// each pass opens the uri again.
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			InputStream in = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, bounds);
			in.close();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize(bounds);
			in = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			in = context.getContentResolver().openInputStream(uri);
			// The EXIF orientation comes from a third stream; ORIENTATION_NORMAL is the default
			// when the tag is missing.
			int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			in.close();
			return rotate(bitmap, orientation);
		} catch (Exception e) {
			Log.e(TAG, "Cannot read the photo " + uri, e);
			return null;
		}
	}

	/** The photo the camera wrote to filePath, scaled and turned upright; null when unreadable. */
	public static Bitmap handleCameraPhoto(Context context, String filePath) {
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			// Fills outWidth and outHeight without allocating pixels.
			BitmapFactory.decodeFile(filePath, bounds);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize(bounds);
			Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
			int orientation = new ExifInterface(filePath).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			return rotate(bitmap, orientation);
		} catch (Exception e) {
			Log.e(TAG, "Cannot read the camera photo " + filePath, e);
			return null;
		}
	}

	/**
	 * Returns the smallest power of two that brings the longer side to MAX_PHOTO_SIDE or below by
	 * integer division. Example: 4000×3000 tries 4000, 2000, then 1000, and returns 4, so the
	 * photo decodes at about 1000×750.
	 */
	private static int sampleSize(BitmapFactory.Options bounds) {
		int sample = 1;
		while (Math.max(bounds.outWidth, bounds.outHeight) / sample > MAX_PHOTO_SIDE) {
			sample *= 2;
		}
		return sample;
	}

	private static Bitmap rotate(Bitmap bitmap, int orientation) {
		if (bitmap == null) {
			return null;
		}
		// Only the 90, 180 and 270 EXIF rotations turn the image; every other value, mirrored ones
		// included, leaves it as decoded.
		int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
				: orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
						: orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
		if (degrees == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// Builds a new filtered bitmap; for 90 and 270 its width and height swap.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/** The venue explore URL near latLong ("lat,lng"), for query, or for any venue when "". */
	public static String constructFoursquareURL(Context context, String latLong, String query) {
		String encodedQuery;
		try {
			// Example: query "nasi lemak" is encoded as nasi+lemak, and a null query becomes the
			// empty string; latLong goes in as given, unencoded.
			encodedQuery = URLEncoder.encode(query == null ? "" : query, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			encodedQuery = "";
		}
		// Fills each placeholder of the URL template from string resources and the two arguments.
		return context.getString(R.string.foursquare_explore_url)
				.replace("CLIENT_SECRET", context.getString(R.string.foursquare_client_secret))
				.replace("CLIENTID", context.getString(R.string.foursquare_client_id))
				.replace("VERSION", context.getString(R.string.foursquare_version))
				.replace("LATLNG", latLong).replace("QUERY", encodedQuery);
	}

	public static boolean isGoogleMapInstalled(Context context) {
		return isInstalled(context, "com.google.android.apps.maps");
	}

	public static boolean isWazeInstalled(Context context) {
		return isInstalled(context, "com.waze");
	}

	private static boolean isInstalled(Context context, String packageName) {
		try {
			// getApplicationInfo throws NameNotFoundException when the package is absent, which
			// gives the false case.
			context.getPackageManager().getApplicationInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Opens a Facebook session if needed and confirms it with the current Facebook user, then shows
	 * the "apprequests" invite dialog.
	 */
	public static void checkForFacebookConnection(final Activity activity, final Context context) {
		Session session = Session.getActiveSession();
		// Already open: invite at once without checking the user again.
		if (session != null && session.isOpened()) {
			sendRequestDialog(activity, context);
			return;
		}
		Session.StatusCallback callback = new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				// States other than opened are ignored, so a failed login shows nothing; only a me
				// request that returns a user leads to the dialog.
				if (session.isOpened()) {
					Request.newMeRequest(session, new Request.GraphUserCallback() {
						public void onCompleted(GraphUser user, Response response) {
							if (user != null) {
								sendRequestDialog(activity, context);
							} else {
								Toast.makeText(context, "Fail to connect to Facebook.", Toast.LENGTH_SHORT).show();
							}
						}
					}).executeAsync();
				}
			}
		};
		// With no active session, a new one becomes active before opening.
		if (session == null) {
			session = new Session(context);
			Session.setActiveSession(session);
		}
		// A session neither opened nor closed is opened for read with the app's permissions. A
		// closed one cannot reopen, so openActiveSession makes a new one with the login UI
		// allowed.
		if (!session.isOpened() && !session.isClosed()) {
			session.openForRead(new Session.OpenRequest(activity).setCallback(callback)
					.setPermissions(Arrays.asList(context.getResources().getStringArray(R.array.fb_permissions))));
		} else {
			Session.openActiveSession(activity, true, callback);
		}
	}

	private static void sendRequestDialog(Activity activity, final Context context) {
		Bundle params = new Bundle();
		params.putString("message", "You are invited to Solrotor!");
		// Uses whichever session is active at this moment.
		new WebDialog.Builder(activity, Session.getActiveSession(), "apprequests", params)
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					@Override
					public void onComplete(Bundle values, FacebookException error) {
						if (error != null) {
							if (!(error instanceof FacebookOperationCanceledException)) {
								Toast.makeText(context, "Network Error", Toast.LENGTH_SHORT).show();
							}
						} else if (values.getString("request") != null) {
							Toast.makeText(context, "Request sent", Toast.LENGTH_SHORT).show();
						}
					}
				}).build().show();
	}

	/**
	 * Keeps a reminder for the hangout in DatabaseHandler and sets an alarm for its time; the row
	 * id is the alarm's and the notification's id.
	 */
	public static void scheduleReminderNotification(Context context, Date when, Post hangout) {
		// Without a time, a hangout or a saved objectId, nothing is stored or scheduled.
		if (when == null || hangout == null || hangout.getObjectId() == null) {
			return;
		}
		long id = DatabaseHandler.getInstance(context).addScheduledNotification(hangout.getObjectId(), "1",
				hangout.getEventName(), when);
		// Only a positive row id gets an alarm; the long is narrowed to int for the request code
		// and notification id.
		if (id > 0) {
			setReminderAlarm(context, when, hangout.getEventName(), (int) id);
		}
	}

	public static void removeReminderNotification(Context context, String hangoutId) {
		DatabaseHandler db = DatabaseHandler.getInstance(context);
		// The id must be read before the row is removed, since the cancel needs it.
		int id = db.getScheduledNotificationID(hangoutId);
		if (id > 0) {
			cancelReminderAlarm(context, id);
		}
		db.removeScheduledNotification(hangoutId);
	}

	public static void removeAllReminderNotifications(Context context) {
		DatabaseHandler db = DatabaseHandler.getInstance(context);
		ArrayList<HashMap<String, String>> reminders = db.getAllScheduledNotifications();
		for (HashMap<String, String> reminder : reminders) {
			// Each stored id is parsed back to int to rebuild its PendingIntent. Every alarm is
			// cancelled before the tables are reset.
			cancelReminderAlarm(context, Integer.parseInt(reminder.get(DatabaseHandler.SCHEDULED_NOTIFICATION_ID)));
		}
		db.resetScheduledNotificationTables();
	}

	/**
	 * Sets the alarm again for an id that already has a row, because alarms do not survive a
	 * reboot; no row is written.
	 */
	public static void resubmitReminderNotificationAfterDeviceReboot(Context context, Date when, String eventName,
			int notificationId) {
		setReminderAlarm(context, when, eventName, notificationId);
	}

	private static PendingIntent reminderIntent(Context context, String eventName, int notificationId) {
		Intent intent = new Intent(context, ReminderAlarmReceiver.class);
		intent.putExtra(ReminderAlarmReceiver.EXTRA_NOTIFICATION_ID, notificationId);
		intent.putExtra(ReminderAlarmReceiver.EXTRA_EVENT_NAME, eventName);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same id.
		return PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static void setReminderAlarm(Context context, Date when, String eventName, int notificationId) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP takes wall-clock milliseconds and wakes the device; a time already past fires
		// at once.
		alarmManager.set(AlarmManager.RTC_WAKEUP, when.getTime(), reminderIntent(context, eventName, notificationId));
	}

	private static void cancelReminderAlarm(Context context, int notificationId) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// PendingIntent matching ignores extras, so a null event name still finds the alarm that
		// was set with the real one.
		alarmManager.cancel(reminderIntent(context, null, notificationId));
	}
}
