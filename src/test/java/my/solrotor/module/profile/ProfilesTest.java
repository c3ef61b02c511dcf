/*
 * Robolectric tests, run in native graphics mode, for the own profile at pager position 3 of
 * MainActivity, other users' profiles in ProfileOthers, incoming buddy requests and buddy search,
 * each checked on screen and on the backend through TestSupport.rest and buzzTo. Each test signs
 * users up so that the user whose view is tested comes last and stays logged in, or logs that user
 * in again. Profile sub-screens live in a FragmentTabHost and are reached through the tab helper,
 * which switches tabs before reading the child fragment's view.
 */
package my.solrotor.module.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import my.solrotor.MainActivity;
import my.solrotor.R;
import my.solrotor.TestSupport;
import my.solrotor.module.action.jio.JioReview;
import my.solrotor.parse.subclass.BuddyRequest;
import my.solrotor.parse.subclass.Post;
import my.solrotor.parse.subclass.User;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfilesTest {

	/**
	 * Switching tabs commits a child fragment transaction; settling first lets findFragmentByTag
	 * find the fragment and its view under the same tag.
	 */
	private static View tab(Fragment profile, String tag) throws Exception {
		FragmentTabHost tabs = (FragmentTabHost) profile.getView().findViewById(android.R.id.tabhost);
		tabs.setCurrentTabByTag(tag);
		TestSupport.settle(200);
		return profile.getChildFragmentManager().findFragmentByTag(tag).getView();
	}

	@Test
	public void theOwnProfileShowsTheUserAndTheirTabsAndChangesThePhoto() throws Exception {
		ParseUser buddy = TestSupport.signedInUser("Bud Dee");
		ParseUser me = TestSupport.signedInUser("Owen Own");
		// Owen signs up last, so he is the logged-in owner; one buddy makes the Buddy tab count 1.
		TestSupport.makeBuddies(me, buddy);
		// One ring entry, so the Ring tab is expected to list exactly one row.
		me.put("rings", new JSONArray().put(new JSONObject().put("name", "Foodie").put("icon", "http://127.0.0.1:1337/img/ring/foodie/80x80.png")));
		me.save();
		Post photos = new Post();
		photos.setType("Photos");
		photos.setUserId((User) me);
		photos.setPhoto(new ParseFile[] { new ParseFile("photo.jpg", java.nio.file.Files.readAllBytes(TestSupport.jpeg().toPath())) });
		((ParseFile) photos.getList("photo").get(0)).save();
		photos.save();
		TestSupport.hangout("Own Timeline Jio", TestSupport.daysFromNow(2), true);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		pager.setCurrentItem(3);
		Fragment profile = (Fragment) pager.getAdapter().instantiateItem(pager, 3);
		TestSupport.settle(200);
		View page = profile.getView();
		assertEquals("Owen Own", ((TextView) page.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("Newbie", ((TextView) page.findViewById(R.id.tv_rank)).getText().toString());
		// A new user starts at rank Newbie with zero followers.
		assertEquals("0 followers", ((TextView) page.findViewById(R.id.tv_followers)).getText().toString());

		final ListView activities = (ListView) tab(profile, "Profile").findViewById(R.id.lv_my_feeds);
		TestSupport.waitFor(() -> activities.getAdapter() != null && activities.getAdapter().getCount() == 1);
		// The timeline lists the hangout and not the Photos post.
		assertEquals("Own Timeline Jio", ((Post) activities.getAdapter().getItem(0)).getEventName());
		final GridView album = (GridView) tab(profile, "Album").findViewById(R.id.gridview);
		TestSupport.waitFor(() -> album.getAdapter() != null && album.getAdapter().getCount() == 1);
		View firstPhoto = album.getAdapter().getView(0, null, album);
		firstPhoto.findViewById(R.id.imgv).performClick();
		Intent full = shadowOf(main).getNextStartedActivity();
		assertEquals(my.solrotor.util.FullScreenDisplay.class.getName(), full.getComponent().getClassName());
		final ListView rings = (ListView) tab(profile, "Ring").findViewById(R.id.listview);
		TestSupport.waitFor(() -> rings.getAdapter() != null && rings.getAdapter().getCount() == 1);
		final ListView buddies = (ListView) tab(profile, "Buddy").findViewById(R.id.lv_myfriends);
		TestSupport.waitFor(() -> buddies.getAdapter() != null && buddies.getAdapter().getCount() == 1);
		assertEquals("Bud Dee", ((User) buddies.getAdapter().getItem(0)).getName());

		page.findViewById(R.id.imgv_photo).performClick();
		// Item 1 of the photo dialog starts a picker; the result is fed back as the JPEG fixture,
		// as if it had been picked.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(TestSupport.jpeg())));
		TestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "Change a new profile picture".equals(i.getAction())));
		// The upload stores the photo under a name ending in profile.jpg and then broadcasts the
		// change.
		assertTrue(TestSupport.rest("GET", "/users/" + me.getObjectId(), null).getJSONObject("photo")
				.getString("name").endsWith("profile.jpg"));
	}

	@Test
	public void anEmptyTimelineFillsWithANewHangoutAndItsReceiverGoesWithTheScreen() throws Exception {
		TestSupport.signedInUser("Emma Empty");
		// Keeps the controller so the activity can be taken through its lifecycle to destroy at
		// the end.
		org.robolectric.android.controller.ActivityController<MainActivity> controller =
				Robolectric.buildActivity(MainActivity.class).setup().visible();
		MainActivity main = controller.get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		pager.setCurrentItem(3);
		Fragment profile = (Fragment) pager.getAdapter().instantiateItem(pager, 3);
		TestSupport.settle(200);
		final View timeline = tab(profile, "Profile");
		TestSupport.waitFor(() -> timeline.findViewById(R.id.tv_empty_feeds).getVisibility() == View.VISIBLE);

		TestSupport.hangout("First Ever Jio", TestSupport.daysFromNow(2), false);
		// A hangout created on the server does not show until this broadcast makes the timeline
		// reload.
		main.sendBroadcast(new Intent("New hangout is created"));
		final ListView activities = (ListView) timeline.findViewById(R.id.lv_my_feeds);
		TestSupport.waitFor(() -> activities.getAdapter() != null && activities.getAdapter().getCount() == 1);
		assertEquals(View.GONE, timeline.findViewById(R.id.tv_empty_feeds).getVisibility());

		// After destroy, no receiver whose class name starts with TabFeeds or FeedsMain may stay
		// registered; startsWith also catches their nested and anonymous classes.
		controller.pause().stop().destroy();
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.anyMatch(r -> r.broadcastReceiver.getClass().getName().startsWith(TabFeeds.class.getName())
						|| r.broadcastReceiver.getClass().getName().startsWith(my.solrotor.module.feeds.FeedsMain.class.getName())));
	}

	/**
	 * Opens ProfileOthers for the given user id and waits until the status text is filled, which
	 * the test takes as the sign that the profile has loaded.
	 */
	private static ProfileOthers profileOf(ParseUser user) throws Exception {
		final ProfileOthers profile = Robolectric.buildActivity(ProfileOthers.class,
				new Intent().putExtra("buddy_id", user.getObjectId())).setup().visible().get();
		TestSupport.waitFor(() -> ((TextView) profile.findViewById(R.id.tv_status)).getText().length() > 0);
		return profile;
	}

	@Test
	public void anotherUsersProfileSendsABuddyRequestAndFollowsAndUnfollows() throws Exception {
		ParseUser third = TestSupport.signedInUser("Tia Third");
		ParseUser other = TestSupport.signedInUser("Oti Other");
		ParseUser me = TestSupport.signedInUser("Mo Me");
		final ProfileOthers profile = profileOf(other);
		final TextView add = (TextView) profile.findViewById(R.id.tv_add);
		final TextView follow = (TextView) profile.findViewById(R.id.tv_follow);
		final TextView followers = (TextView) profile.findViewById(R.id.tv_followers);
		assertEquals(profile.getString(R.string.add_buddy), add.getText().toString());

		add.performClick();
		// The label switches as soon as it is tapped, before the server confirms; the request row
		// and the buzz are awaited after that.
		assertEquals(profile.getString(R.string.buddy_requested), add.getText().toString());
		TestSupport.waitFor(() -> com.parse.ParseQuery.getQuery(BuddyRequest.class).whereEqualTo("fromWho", me)
				.whereEqualTo("toWho", other).count() == 1);
		TestSupport.waitFor(() -> TestSupport.buzzTo(other.getObjectId()).length() == 1);
		assertEquals("buddy_request", TestSupport.buzzTo(other.getObjectId()).getJSONObject(0).getString("type"));

		follow.performClick();
		TestSupport.waitFor(() -> "1 followers".equals(followers.getText().toString()));
		assertEquals(profile.getString(R.string.unfollow_buddy), follow.getText().toString());
		HashMap<String, String> who = new HashMap<String, String>();
		who.put("who", other.getObjectId());
		// A second FollowUser call for the same user must fail with DUPLICATE_VALUE; reaching the
		// next line means the backend accepted the duplicate.
		try {
			ParseCloud.callFunction("FollowUser", who);
			throw new AssertionError("Following twice was accepted");
		} catch (ParseException e) {
			assertEquals(ParseException.DUPLICATE_VALUE, e.getCode());
		}
		follow.performClick();
		TestSupport.waitFor(() -> profile.getString(R.string.follow_buddy).equals(follow.getText().toString()));
		TestSupport.waitFor(() -> TestSupport.rest("GET", "/users/" + other.getObjectId(), null).getInt("followersCount") == 0);

		TextView addThird = (TextView) profileOf(third).findViewById(R.id.tv_add);
		// With the network down the request fails, so the button must return to its unrequested
		// text, stay clickable and take the same colour as the follow button.
		com.parse.ParseTestReset.networkDown();
		addThird.performClick();
		TestSupport.waitFor(() -> "Couldn't send buddy request. Try again.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(profile.getString(R.string.add_buddy), addThird.getText().toString());
		assertTrue(addThird.isClickable());
		assertEquals(follow.getCurrentTextColor(), addThird.getCurrentTextColor());
	}

	@Test
	public void aBuddyIsJioedAndRemovedAndAPrivateProfileShowsOnlyToBuddies() throws Exception {
		ParseUser stranger = TestSupport.signedInUser("Sly Stranger");
		ParseUser buddy = TestSupport.signedInUser("Pip Private");
		// The profile is made private before the two users become buddies, so the buddy view is
		// tested against a private profile.
		buddy.put("profileIsPrivate", true);
		buddy.save();
		ParseUser me = TestSupport.signedInUser("Jo Jioer");
		TestSupport.makeBuddies(me, buddy);

		ProfileOthers profile = profileOf(buddy);
		assertEquals(View.VISIBLE, profile.findViewById(android.R.id.tabhost).getVisibility());
		// A buddy sees the tabs, and the private notice stays hidden.
		assertEquals(View.GONE, profile.findViewById(R.id.tv_private_profile).getVisibility());
		View jio = profile.findViewById(R.id.rl_jio);
		TestSupport.tap(jio);
		Intent review = shadowOf(profile).getNextStartedActivity();
		assertEquals(JioReview.class.getName(), review.getComponent().getClassName());
		final JioReview jioReview = Robolectric.buildActivity(JioReview.class, review).setup().get();
		// The invitee list puts a separator after each name, so a single invitee reads with a
		// trailing comma and space.
		TestSupport.waitFor(() -> ((TextView) jioReview.findViewById(R.id.tv_invitees)).getText().toString().equals("Pip Private, "));

		final TextView add = (TextView) profile.findViewById(R.id.tv_add);
		assertEquals(profile.getString(R.string.unadd_buddy), add.getText().toString());
		add.performClick();
		// optInt falls back to -1, so a missing field is never mistaken for zero.
		TestSupport.waitFor(() -> TestSupport.rest("GET", "/users/" + me.getObjectId(), null).optInt("friendsCount", -1) == 0);
		assertEquals("buddy_removed", TestSupport.buzzTo(buddy.getObjectId()).getJSONObject(0).getString("type"));

		ParseUser.logIn(stranger.getUsername(), "secret");
		// The stranger was never a buddy, so the private profile hides behind the notice.
		ProfileOthers hidden = profileOf(buddy);
		assertEquals(View.VISIBLE, hidden.findViewById(R.id.tv_private_profile).getVisibility());
	}

	@Test
	public void aBuddyRequestIsCountedListedAndAccepted() throws Exception {
		ParseUser me = TestSupport.signedInUser("Ray Receiver");
		ParseUser asker = TestSupport.signedInUser("Ash Asker");
		BuddyRequest request = new BuddyRequest();
		request.setFromWho((User) asker);
		request.setToWho((User) me);
		// The request is saved while the asker is still logged in; the receiver then logs back in
		// to see it.
		request.save();
		ParseUser.logIn(me.getUsername(), "secret");

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		pager.setCurrentItem(3);
		Fragment profile = (Fragment) pager.getAdapter().instantiateItem(pager, 3);
		TestSupport.settle(200);
		final View buddyTab = tab(profile, "Buddy");
		final TextView pending = (TextView) buddyTab.findViewById(R.id.tv_buddy_request);
		TestSupport.waitFor(() -> pending.getVisibility() == View.VISIBLE);
		// The pending label shows the count of requests addressed to the user.
		assertEquals("1 buddy requests", pending.getText().toString());
		pending.performClick();
		Intent list = shadowOf(main).getNextStartedActivity();
		MyBuddyRequest requests = Robolectric.buildActivity(MyBuddyRequest.class, list).setup().get();
		ListView rows = (ListView) requests.findViewById(R.id.listview);
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("Ash Asker", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
		row.findViewById(R.id.btn_accept).performClick();
		TestSupport.waitFor(() -> "You are buddies now.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "New buddy is added".equals(i.getAction())));
		// Accepting raises the receiver's friendsCount to 1 and sends the asker a
		// buddy_request_accepted buzz.
		assertEquals(1, TestSupport.rest("GET", "/users/" + me.getObjectId(), null).getInt("friendsCount"));
		assertEquals("buddy_request_accepted", TestSupport.buzzTo(asker.getObjectId()).getJSONObject(0).getString("type"));
	}

	@Test
	public void searchShowsFriendsAndNotFriendsFindsNothingForNoMatchAndInvitesFacebookFriends() throws Exception {
		// A token unique to this run, so the search matches only the two users made here; it is
		// typed in lower case although the names hold it mixed case.
		String token = "Qx" + Long.toString(System.nanoTime(), 36);
		ParseUser friend = TestSupport.signedInUser("Fritz " + token);
		TestSupport.signedInUser("Nils " + token);
		ParseUser me = TestSupport.signedInUser("Sue Searcher");
		TestSupport.makeBuddies(me, friend);
		SearchBuddy search = Robolectric.buildActivity(SearchBuddy.class).setup().visible().get();
		final ListView list = (ListView) search.findViewById(R.id.listview);
		// Before any text is typed, the list holds only the one buddy.
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

		((EditText) search.findViewById(R.id.et_search_buddy)).setText(token.toLowerCase());
		// Results come in two groups, each led by a marker User: friends, then nonfriends, for
		// four rows in all.
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 4);
		assertEquals("friends", ((User) list.getAdapter().getItem(0)).getUserCategory());
		assertEquals("Fritz " + token, ((User) list.getAdapter().getItem(1)).getName());
		assertEquals("nonfriends", ((User) list.getAdapter().getItem(2)).getUserCategory());
		assertEquals("Nils " + token, ((User) list.getAdapter().getItem(3)).getName());

		((EditText) search.findViewById(R.id.et_search_buddy)).setText("no-one-is-called-this");
		// A query that matches nobody leaves the adapter empty.
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 0);

		com.facebook.Session.setActiveSession(null);
		search.findViewById(R.id.ll_invite_friends).performClick();
		TestSupport.settle(300);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the queued main-thread work so the toast is shown before it is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("Request sent", ShadowToast.getTextOfLatestToast());
	}
}
