/*
 * Runs UserLogin end to end against the running Parse server. It covers email sign-in for
 * unverified, first-time and returning users, a wrong password, the forgotten-password dialog, a
 * Facebook sign-in and splash routing for a signed-in user. Each test makes its own account
 * through TestSupport and clicks the activity's controls. It then waits for the latest toast as
 * the sign that the backend answered, and checks the started intent, the preferences and the
 * stored record.
 */
package my.solrotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import my.solrotor.module.tutorial.TutorialViewPager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserLoginTest {

	/**
	 * The Facebook test sets this system property to choose its account; clearing it after every
	 * test keeps it from carrying over to later tests in the same JVM.
	 */
	@After
	public void forgetFacebookAccount() {
		System.clearProperty("facebook.stub.account");
	}

	/**
	 * Every attempt gets a fresh UserLogin. The answer arrives later, so callers wait for a toast
	 * before reading the started intent.
	 */
	private static UserLogin signIn(String email, String password) {
		UserLogin login = Robolectric.buildActivity(UserLogin.class).setup().get();
		((EditText) login.findViewById(R.id.et_email)).setText(email);
		((EditText) login.findViewById(R.id.et_password)).setText(password);
		login.findViewById(R.id.iv_signin).performClick();
		return login;
	}

	private static void waitForToast(final String text) throws Exception {
		// Only the latest toast is compared, so a toast with the same text left over from an
		// earlier step would satisfy the wait at once.
		TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void anUnverifiedUserIsRefusedAndAfterTheMailLinkANewUserGoesToTheTutorial() throws Exception {
		final String email = TestSupport.uniqueEmail("newcomer");
		TestSupport.signUp(email, "pw", "Nina New");
		UserLogin login = signIn(email, "pw");
		waitForToast("Your account is not activated. Please check your inbox to complete the sign up.");
		assertNull(ParseUser.getCurrentUser());

		TestSupport.waitFor(() -> TestSupport.lastMailTo(email) != null);
		TestSupport.followMailLink(email);
		// UserSignUp sets this new-user flag (see UserSignUpTest), but signing up through REST
		// skips it, so it is set here by hand to reach the first-time path.
		PreferenceManager.getDefaultSharedPreferences(login).edit().putBoolean("is new user?", true).commit();
		login = signIn(email, "pw");
		waitForToast("Welcome Nina New");

		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(TutorialViewPager.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("SkipFindBuddies", false));
		assertTrue(((GlobalInit) login.getApplication()).getIsFirstTimeLogin());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(login).getBoolean("is new user?", true));
		assertEquals(ParseUser.getCurrentUser().getObjectId(),
				ParseInstallation.getCurrentInstallation().getParseUser("user").getObjectId());

		// Sending RESULT_OK back from the tutorial is what moves UserLogin on to MainActivity.
		shadowOf(login).receiveResult(next, android.app.Activity.RESULT_OK, null);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aReturningUserGoesToMainActivityAndAWrongPasswordIsRefused() throws Exception {
		final String email = TestSupport.uniqueEmail("returning");
		TestSupport.signUp(email, "pw", "Rita Return");
		TestSupport.waitFor(() -> TestSupport.lastMailTo(email) != null);
		TestSupport.followMailLink(email);

		UserLogin login = signIn(email, "wrong");
		waitForToast("Your email address and password do not match. Please try again.");
		// A wrong password starts no activity and leaves the same screen open for another try.
		assertNull(shadowOf(login).getNextStartedActivity());

		login = signIn(email, "pw");
		waitForToast("Welcome back Rita Return");
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// The returning-user path also finishes the login activity, so Back can't return to it.
		assertTrue(login.isFinishing());
	}

	/**
	 * The forgot-password link opens an AlertDialog with its own et_email field; the dialog's
	 * positive button sends the request.
	 */
	private static void requestReset(UserLogin login, String email) {
		login.findViewById(R.id.tv_forget_pw).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_email)).setText(email);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void passwordResetMailsTheLinkTellsAnUnknownEmailAndIgnoresAnEmptyOne() throws Exception {
		final String email = TestSupport.uniqueEmail("forgetful");
		TestSupport.signUp(email, "pw", "Fay Forget");
		UserLogin login = Robolectric.buildActivity(UserLogin.class).setup().get();

		requestReset(login, email);
		waitForToast("Please check your email inbox. An email has been sent to your email address. Click on the link to reset your password.");
		assertTrue(TestSupport.lastMailTo(email).getString("text").contains("request_password_reset"));

		requestReset(login, TestSupport.uniqueEmail("nobody"));
		waitForToast("A user with that email does not exist.");

		// Clearing the recorded toasts means the null below proves the empty address raised no
		// toast at all.
		ShadowToast.reset();
		requestReset(login, "");
		TestSupport.settle(500);
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void facebookSignInCreatesTheAccountFromTheProfileThenWelcomesItBack() throws Exception {
		System.setProperty("facebook.stub.account", "100003");
		JSONObject auth = new JSONObject().put("facebook",
				new JSONObject().put("id", "100003").put("access_token", "stub-token-100003"));
		// A POST with authData returns the existing user for that Facebook id, if there is one.
		// Deleting that objectId removes any account left by an earlier run, so the app's sign-in
		// below always takes the new-account path.
		String old = TestSupport.rest("POST", "/users", new JSONObject().put("authData", auth)).getString("objectId");
		TestSupport.rest("DELETE", "/users/" + old, null);

		UserLogin login = Robolectric.buildActivity(UserLogin.class).setup().get();
		login.findViewById(R.id.btn_fb_login).performClick();
		// A first Facebook sign-in goes to the tutorial, as a first email sign-in does.
		waitForToast("Welcome to Solrotor");
		assertEquals(TutorialViewPager.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		JSONObject stored = TestSupport.rest("GET", "/users/" + ParseUser.getCurrentUser().getObjectId(), null);
		assertEquals("Chloe Ng", stored.getString("name"));
		assertEquals("100003", stored.getString("fbuid"));
		assertEquals("chloe.ng@fb.example", stored.getString("email"));
		assertEquals("female", stored.getString("gender"));
		assertEquals(login.getString(R.string.default_rank), stored.getString("rank"));
		assertNotNull(stored.getJSONObject("photo").getString("url"));

		// Signing out and signing in again with the same account finds the user saved above, so
		// the welcome-back path and MainActivity follow.
		ParseUser.logOut();
		login = Robolectric.buildActivity(UserLogin.class).setup().get();
		login.findViewById(R.id.btn_fb_login).performClick();
		waitForToast("Welcome back Chloe Ng");
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signedInSplashScreenRoutesToMainActivity() throws Exception {
		// signedInUser leaves the SDK signed in, and with a current user the splash sends the app
		// to MainActivity instead of UserLogin.
		TestSupport.signedInUser("Sid Splash");
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		TestSupport.settle(100);
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}
}
