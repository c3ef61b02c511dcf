/*
 * Drives the hangout wizard, JioMainActivity, through its options-menu Next action. It then covers
 * JioReview, which publishes or edits a Post, and SelectBuddies, the buddy picker. The wizard's
 * steps are fragments in fl_jio_steps kept on a back stack: step() reads the one on top, and Back
 * pops to the one before. The tests check that entered values survive going back, recreation and a
 * German default locale, and that they reach the intent extras JioReview reads or the Post saved
 * on the server. Users come from TestSupport.signedInUser; the last one it creates is signed in
 * and acts as the host.
 */
package my.solrotor.module.action.jio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.facebook.Session;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import my.solrotor.GlobalInit;
import my.solrotor.R;
import my.solrotor.TestSupport;
import my.solrotor.parse.subclass.Post;

@RunWith(RobolectricTestRunner.class)
public class JioWizardTest {

	/**
	 * Venue JSON in the shape the tests hand to the first step and to JioReview;
	 * TestSupport.hangout saves a location with the same fields.
	 */
	private static final String VENUE = "{\"name\":\"Orchard Cinema\",\"type\":\"Foursquare\",\"id\":\"4b0000050000000000009aab\"}";

	/**
	 * The share test leaves an active Facebook session; clearing it after every test keeps that
	 * session out of the other tests.
	 */
	@After
	public void closeFacebook() {
		Session.setActiveSession(null);
	}

	/**
	 * Builds the menu afresh and clicks the Next action view, then idles the looper so that the
	 * fragment transaction has run before step() reads the top fragment.
	 */
	private static void next(Activity wizard) {
		TestSupport.optionsMenu(wizard).findItem(R.id.action_next).getActionView().performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static Fragment step(JioMainActivity wizard) {
		return wizard.getSupportFragmentManager().findFragmentById(R.id.fl_jio_steps);
	}

	/**
	 * Tomorrow at the given time in the default time zone, with seconds and milliseconds zeroed.
	 * That lets it equal a date rebuilt from the pickers or parsed back from Date.toString, which
	 * keep neither.
	 */
	private static Date tomorrowAt(int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	@Test
	public void theWizardCarriesNameVenueNoonTimeAndInviteesToTheReview() throws Exception {
		// The buddy signs in first and the host last, so the host is the current user when the
		// wizard opens.
		ParseUser buddy = TestSupport.signedInUser("Bo Buddy");
		ParseUser host = TestSupport.signedInUser("Wiz Host");
		TestSupport.makeBuddies(host, buddy);
		JioMainActivity wizard = Robolectric.buildActivity(JioMainActivity.class).setup().visible().get();

		((EditText) step(wizard).getView().findViewById(R.id.et_event)).setText("Lunch");
		// Delivers a venue result to the first step, in the form the venue picker returns it.
		step(wizard).onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("venue", VENUE));
		next(wizard);
		Date noon = tomorrowAt(12, 30);
		Calendar c = Calendar.getInstance();
		c.setTime(noon);
		TimePicker time = (TimePicker) step(wizard).getView().findViewById(R.id.timepickerv);
		((DatePicker) step(wizard).getView().findViewById(R.id.datepickerv)).updateDate(c.get(Calendar.YEAR),
				c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		time.setCurrentHour(12);
		time.setCurrentMinute(30);

		// Going back to the first step and forward again must keep the date and time set on the
		// pickers; the name is changed on the way to check that the edit is carried too.
		wizard.onBackPressed();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		((EditText) step(wizard).getView().findViewById(R.id.et_event)).setText("Long Lunch");
		next(wizard);
		time = (TimePicker) step(wizard).getView().findViewById(R.id.timepickerv);
		assertEquals(12, (int) time.getCurrentHour());
		assertEquals(30, (int) time.getCurrentMinute());

		next(wizard);
		final Fragment buddies = step(wizard);
		final ListView list = (ListView) buddies.getView().findViewById(R.id.listview);
		// The buddy list loads from the server, so the wait is for exactly one row: the host's
		// only buddy.
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// The adapter makes the row view that is passed as the clicked view; the click selects
		// that buddy as an invitee.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		next(wizard);

		Intent review = shadowOf(wizard).getNextStartedActivity();
		assertEquals(JioReview.class.getName(), review.getComponent().getClassName());
		assertEquals("Long Lunch", review.getStringExtra("event name"));
		assertEquals(VENUE, review.getStringExtra("selected venue"));
		// The time travels as Date.toString text, so it matches only because tomorrowAt zeroed the
		// seconds and milliseconds.
		assertEquals(noon.toString(), review.getStringExtra("selected time"));
		assertEquals(buddy.getObjectId(), review.getStringArrayListExtra("selected invitees ids").get(0));
	}

	@Test
	public void aRecreatedWizardKeepsItsStepAndDroppingOneOfTwoNamesakesKeepsTheOther() throws Exception {
		// The base-36 nanoTime token makes the shared name unique to this run, so the two
		// namesakes can't be confused with users from earlier runs.
		String token = "Nm" + Long.toString(System.nanoTime(), 36);
		ParseUser first = TestSupport.signedInUser("Sam " + token);
		ParseUser second = TestSupport.signedInUser("Sam " + token);
		ParseUser host = TestSupport.signedInUser("Rex Recreate");
		TestSupport.makeBuddies(host, first);
		TestSupport.makeBuddies(host, second);
		org.robolectric.android.controller.ActivityController<JioMainActivity> controller =
				Robolectric.buildActivity(JioMainActivity.class).setup().visible();
		JioMainActivity wizard = controller.get();
		((EditText) step(wizard).getView().findViewById(R.id.et_event)).setText("Twins");
		next(wizard);
		next(wizard);
		final ListView list = (ListView) step(wizard).getView().findViewById(R.id.listview);
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		// Select row 0, select row 1, then unselect row 0. Both rows have the same name, so only
		// row 1's user should remain, which shows that the selection is kept by user and not by
		// name.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		String kept = ((my.solrotor.parse.subclass.User) list.getAdapter().getItem(1)).getObjectId();

		// recreate destroys and rebuilds the activity from its saved state. The back stack must
		// come back with three entries, and Next must still carry the name and the single kept
		// invitee.
		wizard = controller.recreate().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(3, wizard.getSupportFragmentManager().getBackStackEntryCount());
		next(wizard);
		Intent review = shadowOf(wizard).getNextStartedActivity();
		assertEquals(JioReview.class.getName(), review.getComponent().getClassName());
		assertEquals("Twins", review.getStringExtra("event name"));
		assertEquals(java.util.Arrays.asList(kept), review.getStringArrayListExtra("selected invitees ids"));
		// One name in the list means the dropped namesake's name went with its id, and not both.
		assertEquals(java.util.Arrays.asList("Sam " + token), review.getStringArrayListExtra("selected invitees names"));
	}

	@Test
	public void onAGermanDeviceAChosenTimeReopensInTheWizardAndIsPublished() throws Exception {
		java.util.Locale before = java.util.Locale.getDefault();
		// Date.toString writes English day and month names in every locale, so this checks that
		// the time text is still read back correctly under a German default. The finally block
		// restores the locale for later tests.
		java.util.Locale.setDefault(java.util.Locale.GERMANY);
		try {
			ParseUser host = TestSupport.signedInUser("Gerd Zeit");
			JioMainActivity wizard = Robolectric.buildActivity(JioMainActivity.class).setup().visible().get();
			next(wizard);
			wizard.onBackPressed();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			next(wizard);
			// Next, Back and Next again must land on the time step again.
			assertTrue(step(wizard) instanceof SelectTimeFragment);

			Date evening = tomorrowAt(19, 45);
			JioReview review = Robolectric.buildActivity(JioReview.class, reviewIntent("Abendessen", VENUE, evening))
					.setup().visible().get();
			done(review);
			TestSupport.waitFor(() -> "Invitation is sent out to your buddies!".equals(ShadowToast.getTextOfLatestToast()));
			// Equal to the exact Date means the time text round-tripped to the same instant.
			assertEquals(evening, ParseQuery.getQuery(Post.class).whereEqualTo("userId", host).getFirst().getDateFrom());
		} finally {
			java.util.Locale.setDefault(before);
		}
	}

	/**
	 * Builds the intent the wizard sends to JioReview. The source extra selects the
	 * review-unpublished mode, and invitee ids and names travel as parallel lists in the same
	 * order.
	 */
	private static Intent reviewIntent(String name, String venue, Date when, ParseUser... invitees) {
		ArrayList<String> ids = new ArrayList<String>();
		ArrayList<String> names = new ArrayList<String>();
		for (ParseUser u : invitees) {
			ids.add(u.getObjectId());
			names.add(u.getString("name"));
		}
		return new Intent(RuntimeEnvironment.getApplication(), JioReview.class)
				.putExtra("Identify the sources which call JioReview", "review unpublished hangout")
				.putStringArrayListExtra("selected invitees ids", ids).putStringArrayListExtra("selected invitees names", names)
				.putExtra("event name", name).putExtra("selected venue", venue).putExtra("notes", "See you")
				.putExtra("selected time", when.toString());
	}

	/**
	 * Unlike next(), this does not idle the looper; publishing answers later, so callers wait for
	 * a toast.
	 */
	private static void done(Activity review) {
		TestSupport.optionsMenu(review).findItem(R.id.action_done).getActionView().performClick();
	}

	@Test
	public void publishingSavesTheHangoutAtItsNoonTimeAndAnnouncesIt() throws Exception {
		ParseUser buddy = TestSupport.signedInUser("Pam Pal");
		ParseUser host = TestSupport.signedInUser("Pub Host");
		Date noon = tomorrowAt(12, 15);
		final JioReview review = Robolectric.buildActivity(JioReview.class, reviewIntent("Noon Tea", VENUE, noon, buddy))
				.setup().visible().get();
		((EditText) review.findViewById(R.id.et_notes)).setText("Typed notes");
		// A venue result arriving after notes were typed must not overwrite them.
		review.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("venue", VENUE));
		assertEquals("Typed notes", ((EditText) review.findViewById(R.id.et_notes)).getText().toString());
		done(review);
		TestSupport.waitFor(() -> "Invitation is sent out to your buddies!".equals(ShadowToast.getTextOfLatestToast()));

		Post saved = ParseQuery.getQuery(Post.class).whereEqualTo("userId", host).whereEqualTo("eventName", "Noon Tea").getFirst();
		assertEquals(noon, saved.getDateFrom());
		assertEquals("Hangout", saved.getType());
		assertEquals("Typed notes", saved.getContent());
		assertEquals("Orchard Cinema", saved.getLocation().getString("name"));
		assertEquals(buddy.getObjectId(), saved.getBuddies().get(0).getObjectId());
		// The new hangout is announced with a broadcast, and Robolectric records every broadcast
		// sent by the application.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "New hangout is created".equals(i.getAction())));

		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// After the negative button of the success dialog, the review finishes and returns
		// RESULT_OK to whoever opened it.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(review.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(review).getResultCode());
	}

	@Test
	public void aReviewWithoutNameVenueOrTimeSavesNothing() throws Exception {
		TestSupport.signedInUser("Nil Host");
		JioReview review = Robolectric.buildActivity(JioReview.class, reviewIntent("", VENUE, tomorrowAt(18, 0)))
				.setup().visible().get();
		done(review);
		assertEquals("Please fill up the event name.", ShadowToast.getTextOfLatestToast());

		// An empty venue string counts as no venue.
		review = Robolectric.buildActivity(JioReview.class, reviewIntent("No Venue", "", tomorrowAt(18, 0))).setup().visible().get();
		done(review);
		assertEquals("Please select a venue.", ShadowToast.getTextOfLatestToast());

		// Overwriting "selected time" with an empty string after reviewIntent set it leaves only
		// the time missing.
		review = Robolectric.buildActivity(JioReview.class, reviewIntent("No Time", VENUE, tomorrowAt(18, 0))
				.putExtra("selected time", "")).setup().visible().get();
		done(review);
		assertEquals("Please select a time.", ShadowToast.getTextOfLatestToast());
		// 300 ms of looper time lets any save that got past the checks reach the server before the
		// count expects none.
		TestSupport.settle(300);
		assertEquals(0, ParseQuery.getQuery(Post.class).whereEqualTo("userId", ParseUser.getCurrentUser()).count());
	}

	@Test
	public void publishingWithFacebookShareAsksToPublishPostsAndSendsByMessenger() throws Exception {
		TestSupport.signedInUser("Fab Host");
		// An open read-only session is what the share path has to extend with publish_actions
		// before it posts.
		Session session = new Session(RuntimeEnvironment.getApplication());
		Session.setActiveSession(session);
		session.openForRead(new Session.OpenRequest(null));
		final JioReview review = Robolectric.buildActivity(JioReview.class, reviewIntent("Shared Jio", VENUE, tomorrowAt(20, 0)))
				.setup().visible().get();
		review.findViewById(R.id.tb_share_to_fb).performClick();
		done(review);
		// Waits until a log line under this tag shows a feed post whose text carries the event
		// name, meaning the share ran.
		TestSupport.waitFor(() -> ShadowLog.getLogsForTag("FacebookStandIn").stream()
				.anyMatch(l -> l.msg.startsWith("POST me/feed") && l.msg.contains("Let's hang out: Shared Jio")));
		assertTrue(session.getPermissions().contains("publish_actions"));
		// Asking again for a permission the session already has must not publish again: the count
		// below stays 1.
		session.requestNewPublishPermissions(new Session.NewPermissionsRequest(review, java.util.Arrays.asList("publish_actions")));
		TestSupport.settle(500);
		assertEquals(1, ParseQuery.getQuery(Post.class).whereEqualTo("userId", ParseUser.getCurrentUser())
				.whereEqualTo("eventName", "Shared Jio").count());

		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The positive button of the dialog that follows opens FacebookChat to send the invite as
		// a message.
		Intent chat = shadowOf(review).getNextStartedActivity();
		assertEquals(my.solrotor.util.FacebookChat.class.getName(), chat.getComponent().getClassName());
		// FacebookChat, built from that intent, shows its own dialog; confirming it sends the
		// message, shows "Sent" and returns RESULT_OK.
		my.solrotor.util.FacebookChat sender = Robolectric.buildActivity(my.solrotor.util.FacebookChat.class, chat).setup().get();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("Sent", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(sender).getResultCode());
		// Passing that result back to the review is what finishes it.
		shadowOf(review).receiveResult(chat, Activity.RESULT_OK, null);
		assertTrue(review.isFinishing());
	}

	@Test
	public void editingAPublicHangoutKeepsItPublicAndTellsTheInvitees() throws Exception {
		ParseUser guest = TestSupport.signedInUser("Eve Guest");
		TestSupport.signedInUser("Ed Host");
		// hangout() saves as the current user, so the user signed in second is the host and the
		// guest is its only invitee.
		Post hangout = TestSupport.hangout("Draft Plan", TestSupport.daysFromNow(2), true, guest);
		// include("buddies") fetches the invitees along with the post. setFeed puts the post on
		// GlobalInit before JioReview opens in edit mode with the same id.
		Post fetched = ParseQuery.getQuery(Post.class).include("buddies").get(hangout.getObjectId());
		((GlobalInit) RuntimeEnvironment.getApplication()).setFeed(fetched);
		Intent edit = new Intent(RuntimeEnvironment.getApplication(), JioReview.class)
				.putExtra("Identify the sources which call JioReview", "Edit published hangout")
				.putExtra("editable hangout id", hangout.getObjectId());
		JioReview review = Robolectric.buildActivity(JioReview.class, edit).setup().visible().get();
		assertEquals("Draft Plan", ((EditText) review.findViewById(R.id.et_event_name)).getText().toString());
		((EditText) review.findViewById(R.id.et_event_name)).setText("Final Plan");
		done(review);
		TestSupport.waitFor(() -> "Your buddies will receive the hangout's updates!".equals(ShadowToast.getTextOfLatestToast()));

		JSONObject stored = TestSupport.rest("GET", "/classes/Post/" + hangout.getObjectId(), null);
		assertEquals("Final Plan", stored.getString("eventName"));
		assertTrue(stored.getBoolean("publicEvent"));
		// Editing leaves the invitee a Buzz of type "post"; buzzTo orders newest first, so index 0
		// is that one.
		assertEquals("post", TestSupport.buzzTo(guest.getObjectId()).getJSONObject(0).getString("type"));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "Hangout is edited".equals(i.getAction())));
	}

	@Test
	public void aBannerEventOrASuggestedEventLinkFillsTheFirstStep() throws Exception {
		TestSupport.signedInUser("Lin Link");
		String json = "{\"name\":\"Movie night\",\"notes\":\"Popcorn\",\"location\":" + VENUE + "}";
		JioMainActivity wizard = Robolectric.buildActivity(JioMainActivity.class,
				new Intent().putExtra("banner_jio_json", json)).setup().visible().get();
		assertEquals("Movie night", ((EditText) step(wizard).getView().findViewById(R.id.et_event)).getText().toString());
		assertEquals("Orchard Cinema", ((TextView) step(wizard).getView().findViewById(R.id.tv_venue)).getText().toString());

		String page = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/server/static/suggestions.html")), "UTF-8");
		int start = page.indexOf("href='jio://") + 6;
		// Swapping the sample name for an encoded one means the event name must be URL-decoded,
		// %20 to a space and %23 to #.
		String link = page.substring(start, page.indexOf('\'', start)).replace("Movie night", "Coffee%20%23catchup");
		android.webkit.WebView webview = (android.webkit.WebView) step(wizard).getView().findViewById(R.id.webview);
		// The wizard's WebViewClient takes jio links itself, returning true, and fills the first
		// step from the link.
		assertTrue(shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, link));
		assertEquals("Coffee #catchup", ((EditText) step(wizard).getView().findViewById(R.id.et_event)).getText().toString());
	}

	@Test
	public void theBuddyPickerReturnsTheChosenBuddiesAndOpensANonBuddysProfile() throws Exception {
		String token = "Bq" + Long.toString(System.nanoTime(), 36);
		ParseUser buddy = TestSupport.signedInUser("Bud " + token);
		ParseUser stranger = TestSupport.signedInUser("Stan " + token);
		ParseUser me = TestSupport.signedInUser("Pia Picker");
		TestSupport.makeBuddies(me, buddy);
		org.robolectric.android.controller.ActivityController<my.solrotor.util.SelectBuddies> controller =
				Robolectric.buildActivity(my.solrotor.util.SelectBuddies.class).setup().visible();
		my.solrotor.util.SelectBuddies picker = controller.get();
		final ListView list = (ListView) picker.findViewById(R.id.listview);
		// Before any search, only buddies are listed, so there is one row.
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// Selected names are joined with a trailing ", " after each name.
		assertEquals("Bud " + token + ", ", ((TextView) picker.findViewById(R.id.tv_selected_buddies)).getText().toString());

		((EditText) picker.findViewById(R.id.et_search_bud)).setText(token);
		// Searching for the token lists four rows, and row 1 is the buddy chosen earlier, still
		// marked selected.
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 4);
		assertTrue(((my.solrotor.parse.subclass.User) list.getAdapter().getItem(1)).isSelected());
		// Clicking row 3, a user who is not a buddy, opens that user's profile with buddy_id
		// instead of selecting them.
		list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
		Intent profile = shadowOf(picker).getNextStartedActivity();
		assertEquals(stranger.getObjectId(), profile.getStringExtra("buddy_id"));

		// After recreation the selection must survive, and Done returns it in the result intent as
		// parallel id and name lists.
		picker = controller.recreate().get();
		shadowOf(picker).clickMenuItem(R.id.action_done);
		Intent chosen = shadowOf(picker).getResultIntent();
		assertEquals(buddy.getObjectId(), chosen.getStringArrayListExtra("selected invitees ids").get(0));
		assertEquals("Bud " + token, chosen.getStringArrayListExtra("selected invitees names").get(0));
	}
}
