/*
 * Robolectric tests that drive the app's onboarding and settings screens end to end and check each
 * outcome twice: once in the UI (views, dialogs, toasts, started intents) and once on the backend
 * through TestSupport.rest calls. The first-login chain runs tutorial → RecommendFollows →
 * RingChooser, or goes through RecommendBuddies when a Facebook session is open. The other tests
 * cover the ring limit, the settings rows and sign-out. Each activity is built from the intent the
 * previous one started, and results are fed back by hand with receiveResult. The Facebook active
 * session is static and shared across tests, so it is cleared after every test.
 */
package my.solrotor.module.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import my.solrotor.GlobalInit;
import my.solrotor.MainActivity;
import my.solrotor.R;
import my.solrotor.SplashScreen;
import my.solrotor.TestSupport;
import my.solrotor.UserLogin;
import my.solrotor.module.tutorial.TutorialViewPager;
import my.solrotor.parse.subclass.User;
import my.solrotor.util.CustomSwitch;
import my.solrotor.util.DatabaseHandler;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Session.activeSession is a static field, so a session opened in one test would otherwise
	 * still be active in the next.
	 */
	@After
	public void closeFacebook() {
		Session.setActiveSession(null);
	}

	/**
	 * Clicks the done button once for each of four pages, which is enough for the tests to see the
	 * tutorial finish or start its next screen.
	 */
	private static void finishTutorial(TutorialViewPager tutorial) {
		for (int page = 0; page < 4; page++) {
			tutorial.findViewById(R.id.btn_tutorial_done).performClick();
		}
	}

	/**
	 * Scans the adapter linearly and skips items that are not Ring. A missing name fails the test
	 * with that name instead of returning -1, which would only fail later inside getView.
	 */
	private static int rowOf(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Ring && name.equals(((Ring) item).getItemName())) {
				return i;
			}
		}
		throw new AssertionError("No ring " + name);
	}

	/** Chooses rings on RingChooser and saves them with Done and Yes. */
	private static void chooseRings(final RingChooser chooser, String... names) throws Exception {
		final ListView list = (ListView) chooser.findViewById(R.id.listview_ring);
		// The adapter is filled asynchronously, so the test waits for it to exist and hold more
		// than five rows before it looks up any names.
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 5);
		for (String name : names) {
			int at = rowOf(list, name);
			// Each click builds the row with getView, then uses the row index as both the position
			// and the id.
			list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
		}
		// Done opens a confirmation dialog. Its positive button saves, and the "Saved" toast is
		// the only sign the test has that the save finished.
		shadowOf(chooser).clickMenuItem(R.id.action_done);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void theFirstLoginChainWithSkipFindBuddiesFollowsChoosesRingsAndReturns() throws Exception {
		// The last signedInUser call leaves "New Comer" as the current user. The earlier two only
		// exist to be listed as people to follow.
		ParseUser plain = TestSupport.signedInUser("Pat Plain");
		ParseUser star = TestSupport.signedInUser("Ace Recommended");
		TestSupport.givePhoto(star);
		ParseUser me = TestSupport.signedInUser("New Comer");
		((GlobalInit) RuntimeEnvironment.getApplication()).setIsFirstTimeLogin(true);
		// The first-login flag is set just before this, and SkipFindBuddies is passed, so
		// finishing the tutorial is expected to open RecommendFollows rather than
		// RecommendBuddies.
		TutorialViewPager tutorial = Robolectric.buildActivity(TutorialViewPager.class,
				new Intent().putExtra("SkipFindBuddies", true)).setup().get();
		finishTutorial(tutorial);
		Intent toFollows = shadowOf(tutorial).getNextStartedActivity();
		assertEquals(RecommendFollows.class.getName(), toFollows.getComponent().getClassName());

		final RecommendFollows follows = Robolectric.buildActivity(RecommendFollows.class, toFollows).setup().get();
		final ListView people = (ListView) follows.findViewById(R.id.listview);
		TestSupport.waitFor(() -> people.getAdapter() != null && people.getAdapter().getCount() > 1);
		// Both indices stay -1 if a user is missing from the list, and getView(-1) then fails the
		// test.
		int at = -1, plainAt = -1;
		for (int i = 0; i < people.getAdapter().getCount(); i++) {
			Object item = people.getAdapter().getItem(i);
			if (item instanceof User && star.getObjectId().equals(((User) item).getObjectId())) {
				at = i;
			}
			if (item instanceof User && plain.getObjectId().equals(((User) item).getObjectId())) {
				plainAt = i;
			}
			// The signed-in user must never be offered as someone to follow.
			assertFalse(item instanceof User && me.getObjectId().equals(((User) item).getObjectId()));
		}
		View row = people.getAdapter().getView(at, null, people);
		final ImageView photo = (ImageView) row.findViewById(R.id.imgv_pic);
		TestSupport.waitFor(() -> photo.getDrawable() != null);
		// Rebinds the star's row to the plain user as a recycled convertView. Its photo must be
		// cleared, so a reused row never keeps the previous user's picture.
		people.getAdapter().getView(plainAt, row, people);
		assertEquals(null, photo.getDrawable());
		row = people.getAdapter().getView(at, row, people);
		row.findViewById(R.id.rl_follow_status).performClick();
		// The lambda below needs an effectively final copy of the index.
		final int starAt = at;
		// A freshly built row, not the clicked one, must show the followed label, which proves the
		// adapter's data changed.
		TestSupport.waitFor(() -> follows.getString(R.string.followed_buddy).equals(((TextView) people.getAdapter()
				.getView(starAt, null, people).findViewById(R.id.tv_follow_status)).getText().toString()));
		// The follow must also reach the server as exactly one follower.
		assertEquals(1, TestSupport.rest("GET", "/users/" + star.getObjectId(), null).getInt("followersCount"));

		shadowOf(follows).clickMenuItem(R.id.action_next);
		Intent toRings = shadowOf(follows).getNextStartedActivity();
		assertEquals(RingChooser.class.getName(), toRings.getComponent().getClassName());
		RingChooser chooser = Robolectric.buildActivity(RingChooser.class, toRings).setup().get();
		chooseRings(chooser, "Single", "Foodie");
		// Saving rings finishes the chooser and clears the first-login flag, so later logins skip
		// the chain.
		assertTrue(chooser.isFinishing());
		assertFalse(((GlobalInit) RuntimeEnvironment.getApplication()).getIsFirstTimeLogin());
		JSONArray rings = TestSupport.rest("GET", "/users/" + me.getObjectId(), null).getJSONArray("rings");
		assertEquals(2, rings.length());

		// Results are delivered by hand, innermost first. RESULT_OK from each screen finishes its
		// caller, and the tutorial passes RESULT_OK on to whoever started it.
		shadowOf(follows).receiveResult(toRings, Activity.RESULT_OK, null);
		assertTrue(follows.isFinishing());
		shadowOf(tutorial).receiveResult(toFollows, Activity.RESULT_OK, null);
		assertTrue(tutorial.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());
	}

	@Test
	public void withoutSkipTheChainFindsFacebookFriendsOnSolrotorAndSendsABuddyRequest() throws Exception {
		String friendEmail = TestSupport.uniqueEmail("fbfriend");
		String friendId = TestSupport.signUp(friendEmail, "secret", "Ben Lim");
		// The friend gets an fbuid through the REST API. Later the buddy list must include this
		// user, which ties the Facebook friend to a Solrotor account.
		TestSupport.rest("PUT", "/users/" + friendId, new JSONObject().put("fbuid", "100002"));
		TestSupport.signedInUser("Ana Onboard");
		Session session = new Session(RuntimeEnvironment.getApplication());
		Session.setActiveSession(session);
		session.openForRead(new Session.OpenRequest(null));

		RecommendFollows follows = Robolectric.buildActivity(RecommendFollows.class).setup().get();
		shadowOf(follows).clickMenuItem(R.id.action_next);
		Intent toBuddies = shadowOf(follows).getNextStartedActivity();
		assertEquals(RecommendBuddies.class.getName(), toBuddies.getComponent().getClassName());
		final RecommendBuddies buddies = Robolectric.buildActivity(RecommendBuddies.class, toBuddies).setup().get();
		final ListView list = (ListView) buddies.findViewById(R.id.listview);
		// The list is hidden until loading ends, so the test waits for both visibility and more
		// than one row.
		TestSupport.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() > 1);
		assertEquals(buddies.getString(R.string.has_solrotor_fb_friends),
				((TextView) buddies.findViewById(R.id.tv_fb_friends)).getText().toString());
		int at = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof User && friendId.equals(((User) list.getAdapter().getItem(i)).getObjectId())) {
				at = i;
			}
		}
		View row = list.getAdapter().getView(at, null, list);
		row.findViewById(R.id.rl_buddy_status).performClick();
		// The second tap is deliberate: the label must read "requested" and exactly one
		// BuddyRequest may exist, so a double tap must not send two requests.
		row.findViewById(R.id.rl_buddy_status).performClick();
		final TextView label = (TextView) row.findViewById(R.id.tv_buddy_status);
		TestSupport.waitFor(() -> buddies.getString(R.string.requested_buddy).equals(label.getText().toString()));
		TestSupport.waitFor(() -> TestSupport.buzzTo(friendId).length() > 0);
		// Gives any duplicate save time to land before the count, so a late second request would
		// still be caught.
		TestSupport.settle(500);
		assertEquals(1, com.parse.ParseQuery.getQuery(my.solrotor.parse.subclass.BuddyRequest.class)
				.whereEqualTo("fromWho", ParseUser.getCurrentUser()).count());
		assertEquals("buddy_request", TestSupport.buzzTo(friendId).getJSONObject(0).getString("type"));

		shadowOf(buddies).clickMenuItem(R.id.action_next);
		assertEquals(RingChooser.class.getName(), shadowOf(buddies).getNextStartedActivity().getComponent().getClassName());

		// With the network down, the single-screen buddy finder must report the failure in a toast
		// instead of showing an empty list.
		com.parse.ParseTestReset.networkDown();
		Robolectric.buildActivity(RecommendBuddiesSingleActivity.class).setup().get();
		TestSupport.waitFor(() -> "Cannot load your buddies. Try again.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aRingCategoryAtItsLimitRefusesMoreAndSavedRingsShowOnTheProfileTabAndInTheChooser() throws Exception {
		ParseUser me = TestSupport.signedInUser("Rin Ringer");
		RingChooser chooser = Robolectric.buildActivity(RingChooser.class).setup().get();
		// Married is refused, so only two of the three rings are saved, in the order chosen:
		// Single first, then Gamer. This shows Single and Married share a category whose limit is
		// already reached.
		chooseRings(chooser, "Single", "Married", "Gamer");
		JSONArray rings = TestSupport.rest("GET", "/users/" + me.getObjectId(), null).getJSONArray("rings");
		assertEquals(2, rings.length());
		assertEquals("Single", rings.getJSONObject(0).getString("name"));
		assertEquals("Gamer", rings.getJSONObject(1).getString("name"));
		// The icon URL is built from the ring's name under the server's image path.
		assertEquals("http://127.0.0.1:1337/img/ring/gamer/80x80.png", rings.getJSONObject(1).getString("icon"));

		// Refreshes the cached current user so the new chooser reads the saved rings instead of
		// stale local data.
		ParseUser.getCurrentUser().fetch();
		RingChooser again = Robolectric.buildActivity(RingChooser.class).setup().get();
		final ListView list = (ListView) again.findViewById(R.id.listview_ring);
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 5);
		assertTrue(((Ring) list.getAdapter().getItem(rowOf(list, "Gamer"))).isSelected());
		assertFalse(((Ring) list.getAdapter().getItem(rowOf(list, "Married"))).isSelected());
	}

	@Test
	public void settingsShowTheUserEditTheStatusSwitchPrivacyAndOpenTheirPages() throws Exception {
		ParseUser me = TestSupport.signedInUser("Seth Settings");
		SettingsMain settings = Robolectric.buildActivity(SettingsMain.class).setup().visible().get();
		assertEquals("Seth Settings", ((TextView) settings.findViewById(R.id.tv_name)).getText().toString());
		assertTrue(((TextView) settings.findViewById(R.id.tv_copyright)).getText().toString().contains("1.0"));

		// The status row opens a dialog whose only view is an EditText. The positive button saves
		// the text.
		settings.findViewById(R.id.rl_status).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("Out jioing");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final TextView status = (TextView) settings.findViewById(R.id.tv_status);
		// The label updates only after the save completes, so the test waits before it checks the
		// backend.
		TestSupport.waitFor(() -> "Out jioing".equals(status.getText().toString()));
		assertEquals("Out jioing", TestSupport.rest("GET", "/users/" + me.getObjectId(), null).getString("status"));

		CustomSwitch privacy = (CustomSwitch) settings.findViewById(R.id.switch_profile_privacy);
		// Unchecking the switch makes the profile private and checking it makes it public. Each
		// change is saved and confirmed with its own toast.
		privacy.setChecked(false);
		TestSupport.waitFor(() -> "Your profile is private now.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(TestSupport.rest("GET", "/users/" + me.getObjectId(), null).getBoolean("profileIsPrivate"));
		privacy.setChecked(true);
		TestSupport.waitFor(() -> "Your profile is public now.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(TestSupport.rest("GET", "/users/" + me.getObjectId(), null).getBoolean("profileIsPrivate"));

		// Parallel arrays: each row at index i must open the screen at the same index, so both
		// arrays must keep the same length and order.
		int[] rows = { R.id.rl_rings, R.id.rl_find_fb_friend, R.id.rl_user_guide, R.id.rl_terms_of_service, R.id.rl_privacy_policy };
		Class<?>[] screens = { RingChooser.class, RecommendBuddiesSingleActivity.class, TutorialViewPager.class,
				TermsOfService.class, PrivacyPolicy.class };
		for (int i = 0; i < rows.length; i++) {
			settings.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		}
		settings.findViewById(R.id.rl_about).performClick();
		assertEquals(settings.getString(R.string.about_solrotor_link), shadowOf(settings).getNextStartedActivity().getDataString());
		settings.findViewById(R.id.rl_faq).performClick();
		assertEquals(settings.getString(R.string.faq_link), shadowOf(settings).getNextStartedActivity().getDataString());
		settings.findViewById(R.id.rl_feedback).performClick();
		// Feedback starts a chooser that wraps the mail intent in EXTRA_INTENT. The address's @
		// appears percent-encoded as %40 in the mailto data.
		Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:" + settings.getString(R.string.solrotor_email_address).replace("@", "%40"), mail.getDataString());

		// Opened from settings, without the first-login flag set in this test, the tutorial just
		// finishes and starts no next screen.
		TutorialViewPager guide = Robolectric.buildActivity(TutorialViewPager.class).setup().get();
		finishTutorial(guide);
		assertTrue(guide.isFinishing());
		assertNull(shadowOf(guide).getNextStartedActivity());

		settings.findViewById(R.id.rl_invite_fb_friend).performClick();
		// Lets the invite dialog appear. After the positive click, idling the main looper runs the
		// posted callbacks that show the toast.
		TestSupport.settle(300);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("Request sent", ShadowToast.getTextOfLatestToast());

		// A failed save must leave both the label and the cached user's status at the old value,
		// so nothing is written locally before the server accepts it.
		com.parse.ParseTestReset.networkDown();
		settings.findViewById(R.id.rl_status).performClick();
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("Never saved");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> "Try again.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Out jioing", status.getText().toString());
		assertEquals("Out jioing", ((User) ParseUser.getCurrentUser()).getStatus());
	}

	@Test
	public void signingOutClosesFacebookSignsOutRemovesRemindersAndRoutesToSignIn() throws Exception {
		TestSupport.signedInUser("Sol Leaver");
		// A scheduled reminder gives sign-out something to remove from the local database.
		my.solrotor.parse.subclass.Post dinner = TestSupport.hangout("Last Dinner", TestSupport.daysFromNow(1), false);
		my.solrotor.util.SolrotorUtil.scheduleReminderNotification(RuntimeEnvironment.getApplication(), dinner.getDateFrom(), dinner);
		Session session = new Session(RuntimeEnvironment.getApplication());
		Session.setActiveSession(session);
		session.openForRead(new Session.OpenRequest(null));
		// MainActivity is built only so the test can check that sign-out finishes it as well.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SettingsMain settings = Robolectric.buildActivity(SettingsMain.class).setup().get();

		// One click must sign out of Parse, close the Facebook session, clear scheduled
		// notifications, open UserLogin and finish MainActivity.
		settings.findViewById(R.id.tv_sign_out).performClick();
		assertNull(ParseUser.getCurrentUser());
		assertTrue(session.isClosed());
		assertTrue(DatabaseHandler.getInstance(settings).getAllScheduledNotifications().isEmpty());
		assertEquals(UserLogin.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());

		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// With no current user left, the splash screen must route to UserLogin; the short settle
		// lets it decide.
		TestSupport.settle(100);
		assertEquals(UserLogin.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}
}
