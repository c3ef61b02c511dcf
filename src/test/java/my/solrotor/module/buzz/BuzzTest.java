/*
 * Tests the Buzz tab, which is page 2 of the MainActivity pager, against a Parse backend seeded
 * through TestSupport. Each test creates activity aimed at a user by saving Parse objects or
 * calling the FollowUser and UnFollowUser cloud functions. It then opens MainActivity through
 * openMain and checks three things: the unread counter in the static MainActivity.tv_buzz_count,
 * the rows on page 2, and the intents started by clicks. PushReceiver is fed hand-built RECEIVE
 * and OPEN intents to show that pushes reload the count or list and route to page 2. The fields
 * main and pager are set only by openMain, so it must run before either is read.
 */
package my.solrotor.module.buzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseCloud;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import my.solrotor.MainActivity;
import my.solrotor.R;
import my.solrotor.TestSupport;
import my.solrotor.module.feeds.FeedIndividual;
import my.solrotor.module.profile.ProfileOthers;
import my.solrotor.parse.subclass.Comment;
import my.solrotor.parse.subclass.Post;
import my.solrotor.parse.subclass.User;
import my.solrotor.util.PushReceiver;

@RunWith(RobolectricTestRunner.class)
public class BuzzTest {

	/**
	 * Both are assigned in openMain; JUnit makes a new instance for each test, so no test sees
	 * another's activity.
	 */
	private MainActivity main;
	private ViewPager pager;

	private View openMain() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		pager = (ViewPager) main.findViewById(R.id.pager);
		// Takes the page-2 fragment straight from the adapter without changing the current page,
		// so the tab can be inspected while page 0 is still showing.
		final View buzz = ((Fragment) pager.getAdapter().instantiateItem(pager, 2)).getView();
		// The progress bar going GONE marks the end of the tab's first load; callers read the
		// counter and list only after this.
		TestSupport.waitFor(() -> buzz.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		return buzz;
	}

	private static void follow(ParseUser who) throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		// The cloud function gets only the target's objectId, so the follower is whichever user is
		// logged in at the moment of the call.
		params.put("who", who.getObjectId());
		ParseCloud.callFunction("FollowUser", params);
	}

	private static Intent push(String action) {
		// The payload goes in the "com.parse.Data" extra as a JSON string; the same alert text is
		// used for both push actions.
		return new Intent(action).putExtra("com.parse.Data", "{\"alert\":\"Someone: follow\"}");
	}

	@Test
	public void theBuzzTabListsWhatOthersDidCountsTheUnreadAndOpensTheirTargets() throws Exception {
		// The order of steps matters: the first user posts, then signedInUser makes the second
		// user current, and that user follows and comments. This leaves two buzz entries for the
		// first user.
		ParseUser me = TestSupport.signedInUser("Bea Buzzed");
		final Post post = new Post();
		post.setType("Status");
		post.setUserId((User) me);
		post.setContent("Buzz me");
		post.save();
		ParseUser other = TestSupport.signedInUser("Carl Caller");
		follow(me);
		Comment comment = new Comment();
		comment.setMessage("Nice");
		comment.setUserId((User) other);
		comment.setType("Status");
		comment.setPostId(post);
		comment.save();
		// Polls the first user's buzz until both entries, the follow and the comment, exist, so
		// the count seen on opening is fixed at 2.
		TestSupport.waitFor(() -> TestSupport.buzzTo(me.getObjectId()).length() == 2);
		// The first user logs back in before MainActivity is built, so the tab loads that user's
		// buzz.
		ParseUser.logIn(me.getUsername(), "secret");

		View buzz = openMain();
		assertEquals("2", MainActivity.tv_buzz_count.getText().toString());
		pager.setCurrentItem(2);
		final ListView list = (ListView) buzz.findViewById(R.id.listview);
		// Showing the tab clears the counter to empty text rather than "0"; this is polled, not
		// asserted at once.
		TestSupport.waitFor(() -> "".equals(MainActivity.tv_buzz_count.getText().toString()));
		// Row 0 is the comment and row 1 the follow: the comment was saved last, and the list is
		// newest first.
		View newest = list.getAdapter().getView(0, null, list);
		assertEquals("Carl Caller commented on your post.", ((TextView) newest.findViewById(R.id.tv_buzz)).getText().toString());
		assertEquals("Carl Caller follows you.",
				((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_buzz)).getText().toString());
		// Viewing also marks entries read on the server, which is checked through the first
		// entry's unread flag.
		TestSupport.waitFor(() -> !TestSupport.buzzTo(me.getObjectId()).getJSONObject(0).getBoolean("unread"));

		// A comment entry opens FeedIndividual with the post's id, and a follow entry opens
		// ProfileOthers with the actor's id.
		list.performItemClick(newest, 0, 0);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(FeedIndividual.class.getName(), open.getComponent().getClassName());
		assertEquals(post.getObjectId(), open.getStringExtra("post id"));
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		open = shadowOf(main).getNextStartedActivity();
		assertEquals(ProfileOthers.class.getName(), open.getComponent().getClassName());
		assertEquals(other.getObjectId(), open.getStringExtra("buddy_id"));
	}

	@Test
	public void withNoBuzzThePageSaysSo() throws Exception {
		// A new user has no buzz, so the empty-state text shows and the counter stays blank
		// instead of "0".
		TestSupport.signedInUser("Quinn Quiet");
		View buzz = openMain();
		assertEquals(View.VISIBLE, buzz.findViewById(R.id.tv_no_buzz).getVisibility());
		assertEquals("", MainActivity.tv_buzz_count.getText().toString());
	}

	@Test
	public void aPushReloadsTheCountElsewhereAndTheListOnTheBuzzPage() throws Exception {
		// The second user signed in is current when openMain runs. The follow below happens after
		// loading, so only the push can surface it.
		ParseUser fan = TestSupport.signedInUser("Fan One");
		ParseUser star = TestSupport.signedInUser("Star Struck");
		View buzz = openMain();
		ParseUser.logIn(fan.getUsername(), "secret");
		follow(star);
		ParseUser.logIn(star.getUsername(), "secret");

		// A RECEIVE push while page 0 is showing updates the counter to "1" without the tab being
		// opened.
		new PushReceiver().onReceive(main, push("com.parse.push.intent.RECEIVE"));
		TestSupport.waitFor(() -> "1".equals(MainActivity.tv_buzz_count.getText().toString()));

		pager.setCurrentItem(2);
		final ListView list = (ListView) buzz.findViewById(R.id.listview);
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
		// The unfollow is done as the follower; after the next push, with page 2 now current, the
		// list reloads and grows to two rows.
		ParseUser.logIn(fan.getUsername(), "secret");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("who", star.getObjectId());
		ParseCloud.callFunction("UnFollowUser", params);
		ParseUser.logIn(star.getUsername(), "secret");
		new PushReceiver().onReceive(main, push("com.parse.push.intent.RECEIVE"));
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
	}

	@Test
	public void openingAPushShowsTheBuzzPageOrStartsTheAppOnIt() throws Exception {
		TestSupport.signedInUser("Ola Opener");
		openMain();
		assertEquals(0, pager.getCurrentItem());
		// With the activity in front, OPEN switches the existing pager to page 2; settle lets that
		// switch run before the check.
		new PushReceiver().onReceive(main, push("com.parse.push.intent.OPEN"));
		TestSupport.settle(200);
		assertEquals(2, pager.getCurrentItem());

		// Once main is paused, the same OPEN push no longer moves its pager. It starts
		// MainActivity from the application context with DIRECT_TO_BUZZ set to true.
		main.onPause();
		new PushReceiver().onReceive(RuntimeEnvironment.getApplication(), push("com.parse.push.intent.OPEN"));
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
		assertTrue(start.getBooleanExtra("DIRECT_TO_BUZZ", false));
		// An activity built from that intent ends up on page 2 after settling.
		MainActivity opened = Robolectric.buildActivity(MainActivity.class, start).setup().visible().get();
		TestSupport.settle(800);
		assertEquals(2, ((ViewPager) opened.findViewById(R.id.pager)).getCurrentItem());
	}
}
