/*
 * Sets up the Parse and Facebook clients once per process and then holds state that screens share.
 * onCreate registers the Parse subclasses, initializes Parse with the id, key and server from
 * string resources, starts the Facebook helper on top of it, and saves this device's installation.
 * The static flags are written by lifecycle callbacks and read without an instance. The instance
 * fields are a handoff: one screen stores a post or list here, then starts another screen that
 * reads it back through getApplicationContext().
 */
package my.solrotor;

import android.app.Application;
import android.util.Log;

import com.parse.Parse;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParseObject;

import java.util.ArrayList;

import my.solrotor.parse.subclass.Banner;
import my.solrotor.parse.subclass.BuddyRequest;
import my.solrotor.parse.subclass.Comment;
import my.solrotor.parse.subclass.Post;
import my.solrotor.parse.subclass.User;

/**
 * The application: connects to Parse and Facebook, and hands objects between screens. The static
 * flags tell the push receiver whether MainActivity and the Buzz page are on screen.
 */
public class GlobalInit extends Application {

	private static final String TAG = "GlobalInit";

	/**
	 * Static so that code holding no reference to this Application can read it; it is true only
	 * between a mainActivityResumed call and the next mainActivityPaused.
	 */
	private static boolean mainActivityVisible = false;
	private static boolean buzzMainViewing = false;

	/**
	 * Read by TutorialViewPager when it ends: true sends the user on to RecommendFollows, false
	 * just closes the guide.
	 */
	private boolean isFirstTimeLogin = false;
	private Post feed;
	/**
	 * The lists start empty, so getters never return null until a setter is passed null. Setters
	 * keep the caller's reference, so a screen that edits the list it got edits the one stored
	 * here.
	 */
	private ArrayList<Post> moreHangouts = new ArrayList<Post>();
	private ArrayList<User> attendingInvitees = new ArrayList<User>();
	private ArrayList<BuddyRequest> buddyRequests = new ArrayList<BuddyRequest>();

	@Override
	public void onCreate() {
		super.onCreate();

		// Subclasses first, so that ParseUser.getCurrentUser() comes back as a User.
		ParseObject.registerSubclass(User.class);
		ParseObject.registerSubclass(Post.class);
		ParseObject.registerSubclass(Comment.class);
		ParseObject.registerSubclass(BuddyRequest.class);
		ParseObject.registerSubclass(Banner.class);

		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(getString(R.string.parse_application_id))
				.clientKey(getString(R.string.parse_client_key))
				.server(getString(R.string.parse_server_url)).build());

		// Comes after Parse.initialize because the Facebook helper works through the Parse client
		// set up there.
		ParseFacebookUtils.initialize(getString(R.string.facebook_app_id));

		// Registers this device for pushes.
		ParseInstallation.getCurrentInstallation().saveInBackground();
		Log.d(TAG, "Parse initialized at " + getString(R.string.parse_server_url));
	}

	public static void mainActivityResumed() {
		mainActivityVisible = true;
	}

	public static void mainActivityPaused() {
		mainActivityVisible = false;
	}

	public static boolean getMainActivityLifeCycle() {
		return mainActivityVisible;
	}

	public static boolean isBuzzMainViewing() {
		return buzzMainViewing;
	}

	public static void setBuzzMainViewing(boolean viewing) {
		buzzMainViewing = viewing;
	}

	public boolean getIsFirstTimeLogin() {
		return isFirstTimeLogin;
	}

	public void setIsFirstTimeLogin(boolean isFirstTimeLogin) {
		this.isFirstTimeLogin = isFirstTimeLogin;
	}

	public Post getFeed() {
		return feed;
	}

	public void setFeed(Post feed) {
		this.feed = feed;
	}

	public ArrayList<Post> getMoreHangouts() {
		return moreHangouts;
	}

	public void setMoreHangouts(ArrayList<Post> moreHangouts) {
		this.moreHangouts = moreHangouts;
	}

	public ArrayList<User> getAttendingInvitees() {
		return attendingInvitees;
	}

	public void setAttendingInvitees(ArrayList<User> attendingInvitees) {
		this.attendingInvitees = attendingInvitees;
	}

	public ArrayList<BuddyRequest> getBuddyRequests() {
		return buddyRequests;
	}

	public void setBuddyRequests(ArrayList<BuddyRequest> buddyRequests) {
		this.buddyRequests = buddyRequests;
	}
}
