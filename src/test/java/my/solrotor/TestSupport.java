/*
 * Gives the tests their shared helpers. The main looper is advanced in 50 ms steps of both its own
 * clock and real time, so Parse callbacks posted from background threads get delivered. Touch
 * events are built by hand. The local Parse server is reached directly over HTTP with the master
 * key, to make or read data outside the app. The mail helpers read the server's mail log, one JSON
 * object per line with the newest last, which lets signedInUser chain sign-up, wait for the
 * verification mail, follow its link and log the SDK in. hangout and givePhoto save through the
 * SDK as the current user, so signedInUser must have run first.
 */
package my.solrotor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * What the tests share: waiting for the backend's answers on the main looper, and the backend's
 * REST API and mail file for the data a test makes or checks.
 */
public final class TestSupport {

	public static final String SERVER = "http://127.0.0.1:1337/parse";
	/**
	 * The path is relative, so it resolves against the working directory of the test run.
	 */
	private static final String MAIL_LOG = "stubs/server/run/mail.log";

	private TestSupport() {
	}

	/**
	 * Runs the main looper until the condition holds, letting its clock move on as real time
	 * passes; fails after 30 s.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The looper is idled before each check, so queued work runs even when the condition
		// already holds, and a true condition returns without sleeping. An exception thrown by the
		// condition ends the wait and propagates.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("Timed out waiting for the app");
	}

	/** A finger put down on the view's centre and lifted, as a touch listener sees a tap. */
	public static void tap(android.view.View v) {
		long now = android.os.SystemClock.uptimeMillis();
		// The centre is in the view's own coordinates; a view that was never laid out has size 0
		// and is tapped at (0, 0).
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 10, android.view.MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A finger pulled down the view, as a pull to refresh. */
	public static void drag(android.view.View v, float fromY, float toY) {
		long t = android.os.SystemClock.uptimeMillis();
		// x is fixed at 10. A single MOVE jumps straight to toY 50 ms after DOWN, and UP follows
		// 50 ms later at the same point.
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, fromY, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, 10, toY, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, 10, toY, 0));
	}

	/** Runs the main looper for a while, for checks that nothing happens. */
	public static void settle(long millis) throws Exception {
		// Unlike waitFor, this has no early exit and always uses the full time; 300 ms is about
		// six idle-and-sleep rounds.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	public static String uniqueEmail(String who) {
		// System.nanoTime makes each address different from those of earlier tests and runs
		// against the same server, so a sign-up never hits an email that is already taken.
		return who + "." + System.nanoTime() + "@solrotor.example";
	}

	/** A call to the backend's REST API with the master key; the answer's JSON. */
	public static JSONObject rest(String method, String path, JSONObject body) throws Exception {
		// path is appended as given, so callers must URL-encode any query string themselves, as
		// storedUser and buzzTo do.
		HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("X-Parse-Application-Id", "solrotor");
		connection.setRequestProperty("X-Parse-Master-Key", "solrotor-master-key");
		connection.setRequestProperty("Content-Type", "application/json");
		if (body != null) {
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			out.close();
		}
		// Codes of 400 and above are read from the error stream, so a Parse error comes back as
		// its JSON body instead of an IOException; an empty body gives an empty object.
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		String text = read(in);
		return text.isEmpty() ? new JSONObject() : new JSONObject(text);
	}

	/** Signs a user up through the REST API; the verification mail is written as for the app. */
	public static String signUp(String email, String password, String name) throws Exception {
		JSONObject user = new JSONObject().put("username", email).put("email", email).put("password", password)
				.put("name", name).put("status", "Hello").put("rank", "Newbie");
		// If the server refused the user, the error body has no objectId and getString throws a
		// JSONException.
		return rest("POST", "/users", user).getString("objectId");
	}

	/** The newest mail the backend wrote to this address, or null. */
	public static JSONObject lastMailTo(String email) throws Exception {
		// No log file means no mail has been sent yet; waitFor loops read the null as "not yet".
		if (!Files.exists(Paths.get(MAIL_LOG))) {
			return null;
		}
		List<String> lines = Files.readAllLines(Paths.get(MAIL_LOG), StandardCharsets.UTF_8);
		// Scans from the end so that the newest mail wins. Every line must be valid JSON with a
		// "to" field, or this throws.
		for (int i = lines.size() - 1; i >= 0; i--) {
			JSONObject mail = new JSONObject(lines.get(i));
			if (email.equals(mail.getString("to"))) {
				return mail;
			}
		}
		return null;
	}

	/** Follows the link in the newest mail to this address, as its reader would. */
	public static void followMailLink(String email) throws Exception {
		String text = lastMailTo(email).getString("text");
		// Takes everything from the first "http" onward, and trim drops the trailing whitespace. A
		// missing mail throws NullPointerException, and text without "http" throws
		// StringIndexOutOfBoundsException.
		String link = text.substring(text.indexOf("http"));
		HttpURLConnection connection = (HttpURLConnection) new URL(link.trim()).openConnection();
		// getResponseCode is called only to send the request; redirects are not followed and the
		// body is never read.
		connection.setInstanceFollowRedirects(false);
		connection.getResponseCode();
	}

	/** Signs up and verifies a user through the REST API, then signs the app in as that user. */
	public static com.parse.ParseUser signedInUser(String name) throws Exception {
		// The name is lowercased and its spaces become dots for the local part, so "Ab Cd" gives
		// "ab.cd." followed by the nanoTime.
		String email = uniqueEmail(name.toLowerCase().replace(' ', '.'));
		signUp(email, "secret", name);
		waitFor(() -> lastMailTo(email) != null);
		followMailLink(email);
		// logIn makes this user the SDK's current user and replaces any earlier one, so after
		// several calls the last user named is the one signed in.
		return com.parse.ParseUser.logIn(email, "secret");
	}

	/** The stored user with this username, read with the master key. */
	public static JSONObject storedUser(String username) throws Exception {
		String where = java.net.URLEncoder.encode(new JSONObject().put("username", username).toString(), "UTF-8");
		org.json.JSONArray results = rest("GET", "/users?where=" + where, null).getJSONArray("results");
		// Returns null when no user matches, otherwise the first match.
		return results.length() == 0 ? null : results.getJSONObject(0);
	}

	/** A hangout the signed-in user hosts, saved as JioReview saves one. */
	public static my.solrotor.parse.subclass.Post hangout(String name, java.util.Date when, boolean isPublic,
			com.parse.ParseUser... invitees) throws Exception {
		my.solrotor.parse.subclass.Post hangout = new my.solrotor.parse.subclass.Post();
		hangout.setType("Hangout");
		// The current user becomes the host, so a user must be signed in before this is called.
		hangout.setUserId((my.solrotor.parse.subclass.User) com.parse.ParseUser.getCurrentUser());
		hangout.setEventName(name);
		hangout.setDateFrom(when);
		hangout.setLocation(new JSONObject().put("name", "Orchard Cinema").put("type", "Foursquare")
				.put("id", "4b0000050000000000009aab"));
		hangout.setContent("Notes for " + name);
		hangout.setPublicEvent(isPublic);
		// Copied into a User array because setBuddies takes one; each invitee must really be a
		// User instance or the cast throws.
		my.solrotor.parse.subclass.User[] buddies = new my.solrotor.parse.subclass.User[invitees.length];
		for (int i = 0; i < invitees.length; i++) {
			buddies[i] = (my.solrotor.parse.subclass.User) invitees[i];
		}
		hangout.setBuddies(buddies);
		hangout.save();
		return hangout;
	}

	/** Makes two users buddies, as an accepted buddy request does. */
	public static void makeBuddies(com.parse.ParseUser a, com.parse.ParseUser b) throws Exception {
		// The friends relation is written on both users, in both directions, so the buddyship
		// shows from either side. The master key is what lets this edit a user other than the one
		// signed in.
		for (com.parse.ParseUser[] pair : new com.parse.ParseUser[][] { { a, b }, { b, a } }) {
			JSONObject pointer = new JSONObject().put("__type", "Pointer").put("className", "_User")
					.put("objectId", pair[1].getObjectId());
			// AddRelation adds to the existing friends and does not replace them, so repeated
			// calls accumulate buddies.
			rest("PUT", "/users/" + pair[0].getObjectId(), new JSONObject().put("friends",
					new JSONObject().put("__op", "AddRelation").put("objects", new org.json.JSONArray().put(pointer))));
		}
	}

	/** The menu an activity makes, with its action views, as the action bar would make it. */
	public static android.view.Menu optionsMenu(android.app.Activity activity) {
		// A new MenuBuilder is filled on every call, so a listener set up inside
		// onCreateOptionsMenu is set up again each time a test clicks an item.
		android.support.v7.view.menu.MenuBuilder menu = new android.support.v7.view.menu.MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	public static java.util.Date daysFromNow(double days) {
		// Two days is 2 × 24 × 3600 × 1000 = 172,800,000 ms; fractions work, so 0.5 gives twelve
		// hours.
		return new java.util.Date(System.currentTimeMillis() + (long) (days * 24 * 3600 * 1000));
	}

	/** A small JPEG file, as a gallery or camera hands one over. */
	public static java.io.File jpeg() throws Exception {
		// Every call creates a new file with a unique name in the default temp directory.
		java.io.File photo = java.io.File.createTempFile("photo", ".jpg");
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(android.graphics.Color.GREEN);
		java.io.FileOutputStream out = new java.io.FileOutputStream(photo);
		bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return photo;
	}

	/** Gives the signed-in user a profile photo, as a photo change on the profile page does. */
	public static void givePhoto(com.parse.ParseUser user) throws Exception {
		// The file is saved first, so the user record stores a reference to a file that is already
		// on the server.
		com.parse.ParseFile photo = new com.parse.ParseFile("profile.jpg", Files.readAllBytes(jpeg().toPath()));
		photo.save();
		user.put("photo", photo);
		user.save();
	}

	/** The buzz records sent to a user, newest first, read with the master key. */
	public static org.json.JSONArray buzzTo(String userId) throws Exception {
		// toWho is matched as a Pointer to _User, and order=-createdAt puts the newest record
		// first.
		JSONObject where = new JSONObject().put("toWho",
				new JSONObject().put("__type", "Pointer").put("className", "_User").put("objectId", userId));
		return rest("GET", "/classes/Buzz?order=-createdAt&where=" + java.net.URLEncoder.encode(where.toString(), "UTF-8"),
				null).getJSONArray("results");
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// A connection with no error stream gives a null stream, which reads as empty text.
		for (int n; in != null && (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}
}
