/*
 * Tests the feed list in the "Feeds" child fragment of the profile page (pager page 3), plus the
 * single-post FeedIndividual screen, PostCompose, link routing through CustomProtocalHandler, and
 * rows built by FeedsListviewAdapter. Data is made with Parse saves, TestSupport helpers and raw
 * REST calls. status always posts as the current user, so the order of signedInUser and logIn
 * calls decides who owns each post. feedList drives the UI to the loaded feed. positionOf then
 * finds a post's row by objectId, because not every row is a Post. ParseTestReset.networkDown
 * forces network failure to check the error paths.
 */
package my.solrotor.module.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseCloud;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import my.solrotor.MainActivity;
import my.solrotor.R;
import my.solrotor.TestSupport;
import my.solrotor.module.action.jio.JioMainActivity;
import my.solrotor.module.action.post.PostCompose;
import my.solrotor.module.profile.ProfileOthers;
import my.solrotor.parse.subclass.Comment;
import my.solrotor.parse.subclass.Post;
import my.solrotor.parse.subclass.User;
import my.solrotor.util.FullScreenDisplay;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedsTest {

	/**
	 * The owner is whoever ParseUser.getCurrentUser() returns when this runs, not a parameter.
	 */
	private static Post status(String text) throws Exception {
		Post post = new Post();
		post.setType("Status");
		post.setUserId((User) ParseUser.getCurrentUser());
		post.setContent(text);
		post.save();
		return post;
	}

	/** The Feeds tab of the own-profile page, loaded. */
	private static ListView feedList(MainActivity main) throws Exception {
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// The page is made current before its fragment is fetched. The short settle comes before
		// the child lookup so the "Feeds" fragment is attached and findFragmentByTag does not
		// return null.
		pager.setCurrentItem(3);
		Fragment profile = (Fragment) pager.getAdapter().instantiateItem(pager, 3);
		TestSupport.settle(200);
		final View feeds = profile.getChildFragmentManager().findFragmentByTag("Feeds").getView();
		TestSupport.waitFor(() -> feeds.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		return (ListView) feeds.findViewById(R.id.listview_feeds);
	}

	/**
	 * Scans every row and skips items that are not Posts, such as the pull header at 0. A missing
	 * id, or an empty adapter, ends the test with an AssertionError that names the post.
	 */
	private static int positionOf(ListView list, String id) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Post && id.equals(((Post) item).getObjectId())) {
				return i;
			}
		}
		throw new AssertionError("Post " + id + " is not in the feed");
	}

	@Test
	public void theFeedShowsMyBuddiesPostsWithCountsApprovesBojiosAndReloadsOnANewPost() throws Exception {
		// The buddy posts before the reader signs in and they are made buddies, so the post is a
		// buddy's post in the reader's feed.
		ParseUser buddy = TestSupport.signedInUser("Fen Friend");
		Post hello = status("Hello from Fen");
		ParseUser me = TestSupport.signedInUser("Fay Feeder");
		TestSupport.makeBuddies(me, buddy);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		final ListView list = feedList(main);

		int at = positionOf(list, hello.getObjectId());
		View row = list.getAdapter().getView(at, null, list);
		assertEquals("Hello from Fen", ((TextView) row.findViewById(R.id.tv_note)).getText().toString());
		assertEquals("0", ((TextView) row.findViewById(R.id.tv_approve_count)).getText().toString());

		// A first approve raises the count from 0 to 1; a second tap on the same row does not
		// count again and shows the toast.
		row.findViewById(R.id.rl_approve).performClick();
		final TextView approves = (TextView) row.findViewById(R.id.tv_approve_count);
		TestSupport.waitFor(() -> "1".equals(approves.getText().toString()));
		row.findViewById(R.id.rl_approve).performClick();
		TestSupport.waitFor(() -> "You already Approve this.".equals(ShadowToast.getTextOfLatestToast()));
		row.findViewById(R.id.rl_bojio).performClick();
		final TextView bojios = (TextView) row.findViewById(R.id.tv_bojio_count);
		TestSupport.waitFor(() -> "1".equals(bojios.getText().toString()));
		// The approve is recorded as an approve_post entry in the post owner's buzz.
		assertEquals("approve_post", TestSupport.buzzTo(buddy.getObjectId()).getJSONObject(1).getString("type"));

		Post mine = status("A brand new post");
		// The broadcast action is what the feed listens for to reload. The poll waits until the
		// new post shows up, which proves the reload happened.
		main.sendBroadcast(new Intent("New post is created"));
		TestSupport.waitFor(() -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				if (list.getAdapter().getItem(i) instanceof Post
						&& mine.getObjectId().equals(((Post) list.getAdapter().getItem(i)).getObjectId())) {
					return true;
				}
			}
			return false;
		});
		// After reloading, the buddy's post still reports approved and bojioed, so that state
		// comes from the server and not only from the old row.
		Post reloaded = (Post) list.getAdapter().getItem(positionOf(list, hello.getObjectId()));
		assertTrue(reloaded.isApproved());
		assertTrue(reloaded.isBojioed());

		// With the network down, a pull shows the header at row 0. The poll checks that it hides
		// again after the failed refresh instead of staying visible.
		com.parse.ParseTestReset.networkDown();
		TestSupport.drag(list, 5, 600);
		final View pullHeader = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, pullHeader.getVisibility());
		TestSupport.waitFor(() -> pullHeader.getVisibility() == View.GONE);
	}

	@Test
	public void aPostWithoutAVenueShowsNoVenueErrorAndAHangoutShowsItsVenuePhoto() throws Exception {
		TestSupport.signedInUser("Val Venue");
		Post hello = status("Nowhere in particular");
		Post jio = TestSupport.hangout("Venue Photo Jio", TestSupport.daysFromNow(2), true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		ListView list = feedList(main);
		// Building the row of a post with no venue is enough to run its venue handling; the final
		// assertion checks that this raised no parse-error toast.
		list.getAdapter().getView(positionOf(list, hello.getObjectId()), null, list);
		final ImageView venue = (ImageView) list.getAdapter().getView(positionOf(list, jio.getObjectId()), null, list)
				.findViewById(R.id.img_venue_pic);
		// The hangout's venue photo loads into its row once the image arrives.
		TestSupport.waitFor(() -> venue.getDrawable() != null);
		assertFalse(ShadowToast.showedToast("Error while parsing Venue JSON"));
	}

	@Test
	public void aPostLoadsItsCommentsOldestFirstAndKeepsANewOne() throws Exception {
		ParseUser owner = TestSupport.signedInUser("Olga Owner");
		Post post = status("Comment on me");
		TestSupport.signedInUser("Cal Commenter");
		// The post belongs to the first user, but the screen is opened as the second user, who
		// becomes the commenter.
		Intent open = new Intent().putExtra("post id", post.getObjectId());

		final FeedIndividual first = Robolectric.buildActivity(FeedIndividual.class, open).setup().get();
		TestSupport.waitFor(() -> first.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		// Each send waits until the server holds that comment, so the two are saved in order
		// before the next is typed.
		for (String text : new String[] { "First!", "Second." }) {
			((EditText) first.findViewById(R.id.et_my_comment)).setText(text);
			first.findViewById(R.id.btn_send_comment).performClick();
			TestSupport.waitFor(() -> ParseQuery.getQuery(Comment.class).whereEqualTo("message", text)
					.whereEqualTo("postId", post).count() == 1);
		}
		// The post's commentsCount on the server must reach 2 before the screen is reopened.
		TestSupport.waitFor(() -> TestSupport.rest("GET", "/classes/Post/" + post.getObjectId(), null)
				.optInt("commentsCount") == 2);

		final FeedIndividual again = Robolectric.buildActivity(FeedIndividual.class, open).setup().get();
		final ListView comments = (ListView) again.findViewById(R.id.listview_comment);
		// The list holds more rows than the two comments, so the check waits for over three rows
		// and the loop keeps only Comment items, which must come oldest first.
		TestSupport.waitFor(() -> again.findViewById(R.id.progressBar).getVisibility() == View.GONE
				&& comments.getAdapter().getCount() > 3);
		ArrayList<String> shown = new ArrayList<String>();
		for (int i = 0; i < comments.getAdapter().getCount(); i++) {
			if (comments.getAdapter().getItem(i) instanceof Comment) {
				shown.add(((Comment) comments.getAdapter().getItem(i)).getMessage());
			}
		}
		assertEquals(Arrays.asList("First!", "Second."), shown);
		// Commenting leaves a comment_post entry in the post owner's buzz.
		assertEquals("comment_post", TestSupport.buzzTo(owner.getObjectId()).getJSONObject(0).getString("type"));

		FeedIndividual missing = Robolectric.buildActivity(FeedIndividual.class,
				new Intent().putExtra("post id", "noSuchPost1")).setup().get();
		// An id with no post makes FeedIndividual finish straight away.
		assertTrue(missing.isFinishing());

		int rows = comments.getAdapter().getCount();
		// A send that fails with the network down shows the toast and adds no row; the row count
		// taken before must stay the same.
		com.parse.ParseTestReset.networkDown();
		((EditText) again.findViewById(R.id.et_my_comment)).setText("Lost in the air");
		again.findViewById(R.id.btn_send_comment).performClick();
		TestSupport.waitFor(() -> "Cannot send your comment. Try again.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(rows, comments.getAdapter().getCount());
	}

	@Test
	public void aRecycledRowShowsNothingOfThePostItShowedBefore() throws Exception {
		// The hangouts are created while the buddy is current, so the buddy hosts both, and the
		// invite includes the reader. The custom one has a CustomLocation and no content. A user
		// with no name is added over REST and owns a plain status.
		ParseUser me = TestSupport.signedInUser("Rae Reader");
		ParseUser buddy = TestSupport.signedInUser("Rio Recycle");
		TestSupport.givePhoto(buddy);
		Post invite = TestSupport.hangout("Recycled Jio", TestSupport.daysFromNow(2), false, me);
		Post custom = TestSupport.hangout("Custom Jio", TestSupport.daysFromNow(3), false);
		custom.setLocation(new JSONObject().put("name", "My place").put("type", "CustomLocation"));
		custom.remove("content");
		custom.save();
		ParseUser.logIn(me.getUsername(), "secret");
		TestSupport.makeBuddies(me, buddy);
		Post mine = status("A note of mine");
		String nameless = TestSupport.rest("POST", "/users", new JSONObject().put("username", TestSupport.uniqueEmail("nameless"))
				.put("password", "secret")).getString("objectId");
		TestSupport.makeBuddies(me, ParseUser.createWithoutData(ParseUser.class, nameless));
		String plain = TestSupport.rest("POST", "/classes/Post", new JSONObject().put("type", "Status").put("content", "No name here")
				.put("userId", new JSONObject().put("__type", "Pointer").put("className", "_User").put("objectId", nameless)))
				.getString("objectId");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		ListView list = feedList(main);

		// Each later getView passes the previous row back as the view to reuse, so every post type
		// must reset what the row before it set.
		View row = list.getAdapter().getView(positionOf(list, invite.getObjectId()), null, list);
		assertTrue(row.findViewById(R.id.imgv_hangout_status).hasOnClickListeners());
		// The reader's own status shows host actions and its note. The hangout-status listener
		// from the invite row must not carry over, so performClick returns false.
		row = list.getAdapter().getView(positionOf(list, mine.getObjectId()), row, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.img_host_actions).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.tv_note).getVisibility());
		assertFalse(row.findViewById(R.id.imgv_hangout_status).performClick());
		// The custom-location hangout has no content, so its note and host actions are hidden, and
		// its venue picture and venue text take no clicks.
		row = list.getAdapter().getView(positionOf(list, custom.getObjectId()), row, list);
		assertEquals(View.GONE, row.findViewById(R.id.img_host_actions).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.tv_note).getVisibility());
		assertFalse(row.findViewById(R.id.img_venue_pic).performClick());
		assertFalse(row.findViewById(R.id.tv_venue).performClick());

		row = list.getAdapter().getView(positionOf(list, invite.getObjectId()), row, list);
		// The row keeps being reused, so host still points at the avatar view that the later rows
		// fill or clear.
		final ImageView host = (ImageView) row.findViewById(R.id.imgv_host);
		TestSupport.waitFor(() -> host.getDrawable() != null);
		// For an owner with no name or photo, the host name is blank and the avatar loaded for the
		// invite is cleared to null.
		row = list.getAdapter().getView(positionOf(list, plain), row, list);
		assertEquals("", ((TextView) row.findViewById(R.id.tv_host)).getText().toString());
		assertEquals(null, host.getDrawable());
	}

	@Test
	public void composingAPhotoCheckInWithABuddySavesItAndAnEmptyPostIsNotSent() throws Exception {
		ParseUser buddy = TestSupport.signedInUser("Tag Along");
		TestSupport.signedInUser("Poe Poster");
		final PostCompose compose = Robolectric.buildActivity(PostCompose.class).setup().visible().get();
		// Posting with nothing entered must leave the compose screen open.
		shadowOf(compose).clickMenuItem(R.id.action_post);
		TestSupport.settle(300);
		assertFalse(compose.isFinishing());

		((EditText) compose.findViewById(R.id.et_compose_msg)).setText("Look at this");
		compose.findViewById(R.id.tv_click_buddies).performClick();
		Intent pickBuddies = shadowOf(compose).getNextStartedActivity();
		assertEquals(my.solrotor.util.SelectBuddies.class.getName(), pickBuddies.getComponent().getClassName());
		// The buddy picker's result is answered with matching id and name lists, the same shape
		// the screen expects back.
		shadowOf(compose).receiveResult(pickBuddies, Activity.RESULT_OK, new Intent()
				.putStringArrayListExtra("selected invitees ids", new ArrayList<String>(Arrays.asList(buddy.getObjectId())))
				.putStringArrayListExtra("selected invitees names", new ArrayList<String>(Arrays.asList("Tag Along"))));
		compose.findViewById(R.id.tv_click_checkin).performClick();
		shadowOf(compose).receiveResult(shadowOf(compose).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("venue", "{\"name\":\"Marina Garden\",\"type\":\"Foursquare\",\"id\":\"4b0000020000000000003dde\"}"));
		compose.findViewById(R.id.tv_click_photo).performClick();
		// The second entry of the photo dialog starts an activity, which is answered with a JPEG
		// file URI; this adds one thumbnail to the strip.
		shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		shadowOf(compose).receiveResult(shadowOf(compose).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(TestSupport.jpeg())));
		assertEquals(1, ((LinearLayout) compose.findViewById(R.id.linearl_horiz_scrollview)).getChildCount());

		shadowOf(compose).clickMenuItem(R.id.action_post);
		TestSupport.waitFor(() -> compose.isFinishing());
		Post saved = ParseQuery.getQuery(Post.class).include("userId").whereEqualTo("userId", ParseUser.getCurrentUser()).getFirst();
		assertEquals("Photos", saved.getType());
		assertEquals("Look at this", saved.getContent());
		assertEquals(1, saved.getPhoto().length());
		assertEquals("Marina Garden", saved.getJSONObject("checkin").getString("name"));
		assertEquals(buddy.getObjectId(), saved.getBuddies().get(0).getObjectId());
		assertTrue(saved.getString("taggedContent").contains("buddy://" + buddy.getObjectId()));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "New post is created".equals(i.getAction())));

		// A row built straight from the adapter with no parent shows the saved photo; tapping it
		// opens FullScreenDisplay with that photo's url.
		View row = new FeedsListviewAdapter(compose, new ArrayList<Post>(Arrays.asList(saved))).getView(0, null, null);
		((LinearLayout) row.findViewById(R.id.linearl_photo)).getChildAt(0).performClick();
		Intent full = shadowOf(compose).getNextStartedActivity();
		assertEquals(FullScreenDisplay.class.getName(), full.getComponent().getClassName());
		assertEquals(saved.getPhoto().getJSONObject(0).getString("url"), full.getStringExtra("photo url"));
	}

	/**
	 * Checks that the package manager sends the VIEW intent to CustomProtocalHandler, runs it, and
	 * requires it to finish at once. It returns the intent the handler started, or null if it
	 * started none.
	 */
	private static Intent routed(String link) {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		assertEquals(CustomProtocalHandler.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(view, 0).activityInfo.name);
		CustomProtocalHandler handler = Robolectric.buildActivity(CustomProtocalHandler.class, view).setup().get();
		assertTrue(handler.isFinishing());
		return shadowOf(handler).getNextStartedActivity();
	}

	@Test
	public void linksOpenThePostTheProfileAndTheWizard() throws Exception {
		ParseUser other = TestSupport.signedInUser("Lou Linked");
		TestSupport.signedInUser("Lee Reader");

		Intent post = routed("solrotor://post?abc123");
		assertEquals(FeedIndividual.class.getName(), post.getComponent().getClassName());
		assertEquals("abc123", post.getStringExtra("post id"));
		Intent shared = routed("http://plans.example/post/xyz789");
		assertEquals("xyz789", shared.getStringExtra("post id"));
		Intent profile = routed("solrotor://buddy?" + other.getObjectId());
		assertEquals(ProfileOthers.class.getName(), profile.getComponent().getClassName());
		assertEquals(other.getObjectId(), profile.getStringExtra("buddy_id"));
		Intent tagged = routed("buddy://" + other.getObjectId());
		assertEquals(other.getObjectId(), tagged.getStringExtra("buddy_id"));
		Intent jio = routed("solrotor://jio?{\"name\":\"Supper\"}");
		assertEquals(JioMainActivity.class.getName(), jio.getComponent().getClassName());
		assertEquals("{\"name\":\"Supper\"}", jio.getStringExtra("banner_jio_json"));

		// With no user logged in, both buddy link forms start nothing.
		ParseUser.logOut();
		assertEquals(null, routed("buddy://" + other.getObjectId()));
		assertEquals(null, routed("solrotor://buddy?" + other.getObjectId()));
	}

	@Test
	public void anAvatarTouchOpensThatUsersProfile() throws Exception {
		ParseUser other = TestSupport.signedInUser("Ava Tar");
		Post hello = status("Avatar post");
		TestSupport.signedInUser("Tou Cher");
		// The post is fetched with its owner included, so the row can name and link the owner.
		Post fetched = ParseQuery.getQuery(Post.class).include("userId").get(hello.getObjectId());
		// A plain Activity is enough as the adapter's host; the profile intent is read from its
		// shadow.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		View row = new FeedsListviewAdapter(host, new ArrayList<Post>(Arrays.asList(fetched))).getView(0, null, null);
		View avatar = row.findViewById(R.id.imgv_host);
		// TestSupport.tap touches the avatar instead of calling performClick; that touch opens the
		// owner's profile.
		TestSupport.tap(avatar);
		Intent profile = shadowOf(host).getNextStartedActivity();
		assertEquals(ProfileOthers.class.getName(), profile.getComponent().getClassName());
		assertEquals(other.getObjectId(), profile.getStringExtra("buddy_id"));
	}

	@Test
	public void aStatusSharedToFacebookIsPostedToTheFeedAfterItIsSaved() throws Exception {
		TestSupport.signedInUser("Sha Rer");
		// The active Facebook session is static, so it is cleared before the test and again at the
		// end to avoid leaking into other tests.
		com.facebook.Session.setActiveSession(null);
		final PostCompose compose = Robolectric.buildActivity(PostCompose.class).setup().visible().get();
		compose.findViewById(R.id.tb_share_to_fb).performClick();
		// Turning on sharing asks for publish permission; the test waits until the session holds
		// publish_actions before typing.
		TestSupport.waitFor(() -> com.facebook.Session.getActiveSession().getPermissions().contains("publish_actions"));
		((EditText) compose.findViewById(R.id.et_compose_msg)).setText("Shared status");
		shadowOf(compose).clickMenuItem(R.id.action_post);
		TestSupport.waitFor(() -> compose.isFinishing());
		assertEquals(1, ParseQuery.getQuery(Post.class).whereEqualTo("userId", ParseUser.getCurrentUser())
				.whereEqualTo("content", "Shared status").count());
		// The feed post to Facebook is checked through the log, and only after the Parse save is
		// confirmed.
		TestSupport.waitFor(() -> org.robolectric.shadows.ShadowLog.getLogsForTag("FacebookStandIn").stream()
				.anyMatch(l -> l.msg.startsWith("POST me/feed") && l.msg.contains("Shared status")));
		com.facebook.Session.setActiveSession(null);
	}
}
