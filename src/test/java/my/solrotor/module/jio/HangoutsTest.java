/*
 * Robolectric tests for the hangout tab of MainActivity, the past-hangouts screen, the guest list,
 * reminder alarms and banners, each checked both on screen and on the backend reached through
 * TestSupport. Each test makes its own users and hangouts, logs in the user whose view is under
 * test, and then opens the screen. The helpers below load the tab, pick out its Post rows, build
 * one row by event name and choose an item from a row's host-actions dialog. The fields main and
 * tab are set by openHangoutTab, so it must run before any assertion that reads them.
 */
package my.solrotor.module.jio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import my.solrotor.GlobalInit;
import my.solrotor.MainActivity;
import my.solrotor.R;
import my.solrotor.TestSupport;
import my.solrotor.module.feeds.FeedIndividual;
import my.solrotor.module.feeds.HangoutRSVP;
import my.solrotor.module.setting.RecommendBuddiesSingleActivity;
import my.solrotor.parse.subclass.Post;
import my.solrotor.parse.subclass.User;
import my.solrotor.util.DatabaseHandler;
import my.solrotor.util.DeviceRebootReceiver;

@RunWith(RobolectricTestRunner.class)
public class HangoutsTest {

	/**
	 * Activity under test, read by getNextStartedActivity to catch intents that the screens start
	 * instead of launching them.
	 */
	private MainActivity main;
	/**
	 * Root view of the fragment at pager position 0; null until openHangoutTab has run.
	 */
	private View tab;

	/** Opens MainActivity on the Hangout tab and waits for its lists. */
	private ListView openHangoutTab() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// instantiateItem on a pager that is already set up hands back its existing fragment, so
		// this reads the live tab and does not make a second copy.
		tab = ((Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView();
		// The lists load asynchronously, so reading the ListView before the progress bar is GONE
		// would give an empty adapter.
		TestSupport.waitFor(() -> tab.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		return (ListView) tab.findViewById(R.id.listview);
	}

	/**
	 * Skips adapter items that are not Post; the marker row that carries a category such as
	 * "upcoming" is itself a Post and is kept, so in the first test this returns two entries: the
	 * marker and Dinner.
	 */
	private static List<Post> rows(ListView list) {
		List<Post> posts = new ArrayList<Post>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof Post) {
				posts.add((Post) list.getAdapter().getItem(i));
			}
		}
		return posts;
	}

	/**
	 * Builds a fresh view for the first Post whose event name matches, passing no convertView, so
	 * its click listeners are live even though it is not attached to the list; the AssertionError
	 * names the missing event so the failure is readable.
	 */
	private static View row(ListView list, String eventName) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Post && eventName.equals(((Post) item).getEventName())) {
				return list.getAdapter().getView(i, null, list);
			}
		}
		throw new AssertionError("No row for " + eventName);
	}

	/**
	 * The guest is signed up first and the host last, so the host is the current user on return;
	 * tests that need the guest's view log the guest back in. Index 0 is the host and index 1 the
	 * guest.
	 */
	private static ParseUser[] hostAndGuest(String host, String guest) throws Exception {
		ParseUser g = TestSupport.signedInUser(guest);
		ParseUser h = TestSupport.signedInUser(host);
		return new ParseUser[] { h, g };
	}

	/**
	 * Picks a dialog item by position; the tests show that 2 sends a reminder, 3 asks to delete
	 * and 4 shares.
	 */
	private static void chooseHostAction(View row, int item) {
		row.findViewById(R.id.img_host_actions).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(dialog).clickOnItem(item);
	}

	@Test
	public void myHangoutsShowUnderTheirHeadersWithBannersMoreAndPast() throws Exception {
		ParseUser[] users = hostAndGuest("Hal Host", "Gus Guest");
		// The guest is the invitee; the hangout one day ahead is upcoming and the one two days
		// back is past.
		TestSupport.hangout("Dinner", TestSupport.daysFromNow(1), false, users[1]);
		TestSupport.hangout("Old Lunch", TestSupport.daysFromNow(-2), false, users[1]);
		// Logs the guest in again, because hostAndGuest left the host signed in.
		ParseUser.logIn(users[1].getUsername(), "secret");

		ListView list = openHangoutTab();
		List<Post> posts = rows(list);
		assertEquals("upcoming", posts.get(0).getHangoutCategory());
		assertEquals("Dinner", posts.get(1).getEventName());
		// Only the marker and Dinner are listed, so Old Lunch is kept out of the main list and
		// appears only on the past screen.
		assertEquals(2, posts.size());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.tv_past).getVisibility());
		// With a single upcoming hangout the "more" link stays hidden while the "past" link shows.
		assertEquals(View.GONE, tab.findViewById(R.id.tv_more).getVisibility());
		assertTrue(((ViewPager) tab.findViewById(R.id.viewpager)).getAdapter().getCount() > 0);

		tab.findViewById(R.id.tv_past).performClick();
		Intent past = shadowOf(main).getNextStartedActivity();
		assertEquals(HangoutPast.class.getName(), past.getComponent().getClassName());
		// The past screen is built from the captured intent, so whatever extras the tab put on it
		// reach HangoutPast.
		final HangoutPast pastScreen = Robolectric.buildActivity(HangoutPast.class, past).setup().get();
		TestSupport.waitFor(() -> pastScreen.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		ListView pastList = (ListView) pastScreen.findViewById(R.id.listview_past);
		assertEquals("Old Lunch", ((Post) pastList.getAdapter().getItem(0)).getEventName());
	}

	@Test
	public void aUserWithNoHangoutsSeesTheEmptyMessage() throws Exception {
		TestSupport.signedInUser("Nora Nothing");
		ListView list = openHangoutTab();
		assertTrue(rows(list).isEmpty());
		// With no Post rows at all, the empty-state layout replaces the list.
		assertEquals(View.VISIBLE, tab.findViewById(R.id.ll_no_hangouts).getVisibility());
	}

	@Test
	public void goingToAHangoutRecordsItTellsTheHostAndSetsTheReminder() throws Exception {
		ParseUser[] users = hostAndGuest("Hana Host", "Gia Guest");
		Post dinner = TestSupport.hangout("Supper", TestSupport.daysFromNow(1), false, users[1]);
		TestSupport.hangout("Gone Brunch", TestSupport.daysFromNow(-1), false, users[1]);
		ParseUser.logIn(users[1].getUsername(), "secret");

		ListView list = openHangoutTab();
		View supper = row(list, "Supper");
		// The guest is not the host, so the host-actions icon stays hidden on the row.
		assertEquals(View.GONE, supper.findViewById(R.id.img_host_actions).getVisibility());
		View status = supper.findViewById(R.id.imgv_hangout_status);
		assertEquals(HangoutBean.NOT_GOING, status.getTag());
		status.performClick();
		// The RSVP runs asynchronously; the tag turns from NOT_GOING to GOING only after it
		// finishes.
		TestSupport.waitFor(() -> HangoutBean.GOING.equals(status.getTag()));

		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "RSVP state changed".equals(i.getAction())));
		// Parse REST query for users in the rsvp relation of this Post, URL-encoded so it can go
		// in the where parameter.
		JSONObject where = new JSONObject().put("$relatedTo", new JSONObject().put("key", "rsvp").put("object",
				new JSONObject().put("__type", "Pointer").put("className", "Post").put("objectId", dinner.getObjectId())));
		JSONArray going = TestSupport.rest("GET", "/users?where=" + java.net.URLEncoder.encode(where.toString(), "UTF-8"), null)
				.getJSONArray("results");
		assertEquals(users[1].getObjectId(), going.getJSONObject(0).getString("objectId"));
		// The host, at index 0, receives a hangout_coming buzz.
		assertEquals("hangout_coming", TestSupport.buzzTo(users[0].getObjectId()).getJSONObject(0).getString("type"));

		Context app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertEquals(1, alarms.getScheduledAlarms().size());
		// Exactly one alarm is set, and it fires at the hangout's start time rather than ahead of
		// it.
		assertEquals(dinner.getDateFrom().getTime(), alarms.getNextScheduledAlarm().triggerAtTime);

		tab.findViewById(R.id.tv_past).performClick();
		final HangoutPast past = Robolectric.buildActivity(HangoutPast.class, shadowOf(main).getNextStartedActivity()).setup().get();
		TestSupport.waitFor(() -> past.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		View over = row((ListView) past.findViewById(R.id.listview_past), "Gone Brunch");
		assertEquals(HangoutBean.OVER, over.findViewById(R.id.imgv_hangout_status).getTag());
		// A past hangout shows OVER and has no click listener, so its RSVP can no longer be
		// changed.
		assertFalse(over.findViewById(R.id.imgv_hangout_status).hasOnClickListeners());
	}

	@Test
	public void theReminderAlarmNotifiesClearsItsRowAndARebootSetsPendingOnesAgain() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		TestSupport.signedInUser("Rex Remind");
		Post picnic = TestSupport.hangout("Picnic", TestSupport.daysFromNow(2), false);
		// Schedules the reminder directly, without going through the RSVP flow.
		my.solrotor.util.SolrotorUtil.scheduleReminderNotification(app, picnic.getDateFrom(), picnic);
		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager alarms = shadowOf(alarmManager);

		// Cancelling leaves AlarmManager empty, much as a reboot would; the boot receiver then has
		// to rebuild the alarm from state kept outside AlarmManager.
		alarmManager.cancel(alarms.getNextScheduledAlarm().operation);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		new DeviceRebootReceiver().onReceive(app, new Intent("android.intent.action.BOOT_COMPLETED"));
		assertEquals(1, alarms.getScheduledAlarms().size());

		// The PendingIntent's saved intent goes straight to the receiver, standing in for the
		// alarm firing.
		Intent fired = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
		new my.solrotor.util.ReminderAlarmReceiver().onReceive(app, fired);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Picnic", shadowOf(notifications).getAllNotifications().get(0).extras.getCharSequence("android.text").toString());
		// Firing the reminder also clears its pending row from the local database, so a later
		// reboot does not set it again.
		assertTrue(DatabaseHandler.getInstance(app).getPendingScheduledNotifications().isEmpty());
	}

	@Test
	public void theHostRemindsSharesAndDeletesAHangoutWhileTheAppStaysOpen() throws Exception {
		ParseUser[] users = hostAndGuest("Hugo Host", "Gwen Guest");
		final Post party = TestSupport.hangout("Party", TestSupport.daysFromNow(3), false, users[1]);
		ListView list = openHangoutTab();

		chooseHostAction(row(list, "Party"), 2);
		TestSupport.waitFor(() -> "Reminder is sent out!".equals(ShadowToast.getTextOfLatestToast()));
		// The reminder reaches the guest, at index 1, as a hangout_reminder buzz.
		assertEquals("hangout_reminder", TestSupport.buzzTo(users[1].getObjectId()).getJSONObject(0).getString("type"));

		chooseHostAction(row(list, "Party"), 4);
		Intent share = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The share text ends with a link to the post that contains its object id.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://plans.example/post/" + party.getObjectId()));

		chooseHostAction(row(list, "Party"), 3);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> "This hangout is deleted. ".equals(ShadowToast.getTextOfLatestToast()));
		// Parse answers 101 (object not found) once the Post is deleted.
		assertEquals(101, TestSupport.rest("GET", "/classes/Post/" + party.getObjectId(), null).getInt("code"));
		// Deleting from the tab must not finish MainActivity.
		assertFalse(main.isFinishing());
	}

	@Test
	public void deletingFromTheFeedListKeepsMainActivityOpen() throws Exception {
		TestSupport.signedInUser("Fia Feed");
		final Post brunch = TestSupport.hangout("Brunch", TestSupport.daysFromNow(3), false);
		main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		// Builds the feed adapter around a one-item list and renders its row with no parent, so
		// the delete runs through the feed row's own dialog.
		View feedRow = new my.solrotor.module.feeds.FeedsListviewAdapter(main, new ArrayList<Post>(java.util.Arrays.asList(brunch)))
				.getView(0, null, null);
		chooseHostAction(feedRow, 3);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> "This hangout is deleted. ".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(main.isFinishing());
	}

	@Test
	public void theGuestListShowsWhoIsGoingAndWhoHasNotAnswered() throws Exception {
		ParseUser ann = TestSupport.signedInUser("Ann Attend");
		ParseUser ben = TestSupport.signedInUser("Ben Busy");
		ParseUser host = TestSupport.signedInUser("Hep Host");
		// Ann and Ben are both invited; the host signs up last and so is current.
		Post movie = TestSupport.hangout("Movie", TestSupport.daysFromNow(1), false, ann, ben);
		ParseUser.logIn(ann.getUsername(), "secret");
		java.util.HashMap<String, Object> rsvp = new java.util.HashMap<String, Object>();
		rsvp.put("hangoutId", movie.getObjectId());
		rsvp.put("coming", true);
		// Ann RSVPs through the cloud function while she is logged in; Ben never answers.
		com.parse.ParseCloud.callFunction("RSVPHangout", rsvp);
		TestSupport.givePhoto(ann);
		ParseUser.logIn(host.getUsername(), "secret");

		// Includes buddies and userId so the fetched Post carries its related users.
		Post fetched = com.parse.ParseQuery.getQuery(Post.class).include("buddies").include("userId").get(movie.getObjectId());
		((GlobalInit) RuntimeEnvironment.getApplication()).setFeed(fetched);
		FeedIndividual page = Robolectric.buildActivity(FeedIndividual.class).setup().get();
		page.findViewById(R.id.tv_rsvp_count).performClick();
		Intent guests = shadowOf(page).getNextStartedActivity();
		assertEquals(HangoutRSVP.class.getName(), guests.getComponent().getClassName());

		HangoutRSVP list = Robolectric.buildActivity(HangoutRSVP.class, guests).setup().get();
		ListView listview = (ListView) list.findViewById(R.id.listview);
		User first = (User) listview.getAdapter().getItem(0);
		User second = (User) listview.getAdapter().getItem(1);
		assertEquals("Ann Attend", first.getName());
		assertTrue(first.isSelected());
		assertEquals("Ben Busy", second.getName());
		// Guests who are going come first, marked selected; those who have not answered follow,
		// unselected.
		assertFalse(second.isSelected());
		View row = listview.getAdapter().getView(0, null, listview);
		final ImageView photo = (ImageView) row.findViewById(R.id.imgv_pic);
		TestSupport.waitFor(() -> photo.getDrawable() != null);
		// Reusing Ann's row for Ben must clear the photo she loaded, or a recycled row would show
		// the previous guest's picture.
		listview.getAdapter().getView(1, row, listview);
		assertEquals(null, photo.getDrawable());
	}

	@Test
	public void aBannerTapCountsTheViewAndOpensItsTarget() throws Exception {
		TestSupport.signedInUser("Bea Banner");
		ListView list = openHangoutTab();
		ViewPager banners = (ViewPager) tab.findViewById(R.id.viewpager);
		Fragment first = (Fragment) banners.getAdapter().instantiateItem(banners, 0);
		// Gives the banner fragment time to load its arguments and view.
		TestSupport.settle(200);
		String bannerId = first.getArguments().getString("Banner object id");
		// Reads the count before the tap so the test depends only on the increase, not on earlier
		// runs.
		int before = TestSupport.rest("GET", "/classes/Banner/" + bannerId, null).getInt("viewCount");

		first.getView().findViewById(R.id.imgv_banner).performClick();
		assertEquals(RecommendBuddiesSingleActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// The count update is asynchronous, so the test waits for exactly one more view.
		TestSupport.waitFor(() -> TestSupport.rest("GET", "/classes/Banner/" + bannerId, null).getInt("viewCount") == before + 1);
		assertNotNull(list);
	}
}
