/*
 * Checks UserSignUp's form. The full path hands in a photo through onActivityResult, as a gallery
 * pick returns it, and saves the user. The refusals tested are an empty field, mismatched
 * passwords, an email already taken and a sign-up with the network cut off. Stored results are
 * read back from the server with the master key, and the verification mail is read from the
 * server's mail log.
 */
package my.solrotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserSignUpTest {

	/**
	 * Fills all four fields in one call; passing an empty string leaves that field blank.
	 */
	private static void fill(Activity a, String email, String name, String password, String confirm) {
		((EditText) a.findViewById(R.id.et_email)).setText(email);
		((EditText) a.findViewById(R.id.et_name)).setText(name);
		((EditText) a.findViewById(R.id.et_password)).setText(password);
		((EditText) a.findViewById(R.id.et_confirm_password)).setText(confirm);
	}

	@Test
	public void signUpWithAGalleryPhotoSavesTheUserAndSendsTheVerificationMail() throws Exception {
		final UserSignUp signUp = Robolectric.buildActivity(UserSignUp.class).setup().get();
		// The data Uri points at a freshly written JPEG file, in the same form a gallery pick
		// hands back.
		signUp.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(TestSupport.jpeg())));

		final String email = TestSupport.uniqueEmail("signup");
		fill(signUp, email, "Sam Sign", "pw1", "pw1");
		signUp.findViewById(R.id.btn_signup).performClick();
		// The activity finishes only after its save goes through, so this waits out both the photo
		// upload and the sign-up.
		TestSupport.waitFor(() -> signUp.isFinishing());

		JSONObject stored = TestSupport.storedUser(email);
		assertEquals("Sam Sign", stored.getString("name"));
		assertEquals(signUp.getString(R.string.default_rank), stored.getString("rank"));
		assertEquals(signUp.getString(R.string.default_status), stored.getString("status"));
		assertEquals(signUp.getString(R.string.default_title), stored.getString("title"));
		// Parse stores a file under a generated name ending in the given one, so only the end of
		// the name is checked.
		assertTrue(stored.getJSONObject("photo").getString("name").endsWith("profile.jpg"));
		assertFalse(stored.optBoolean("emailVerified"));
		assertTrue(TestSupport.lastMailTo(email).getString("text").contains("verify_email"));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(signUp).getBoolean("is new user?", false));
		// The new user is left signed out until the verification link is followed.
		assertNull(ParseUser.getCurrentUser());
		assertEquals(signUp.getString(R.string.toast_signup_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void signUpRefusesAnEmptyFieldDifferentPasswordsATakenEmailAndAFailedPhotoUpload() throws Exception {
		final UserSignUp signUp = Robolectric.buildActivity(UserSignUp.class).setup().get();

		fill(signUp, "", "No Mail", "pw", "pw");
		signUp.findViewById(R.id.btn_signup).performClick();
		// The empty-field and mismatch checks answer inside the activity without a request, so
		// their toasts are read at once without waiting.
		assertEquals(signUp.getString(R.string.toast_signup_form_not_complete), ShadowToast.getTextOfLatestToast());

		fill(signUp, TestSupport.uniqueEmail("differ"), "Dee Differ", "pw1", "pw2");
		signUp.findViewById(R.id.btn_signup).performClick();
		assertEquals(signUp.getString(R.string.toast_password_not_match), ShadowToast.getTextOfLatestToast());
		// A mismatch also empties both password fields, so the user has to type them again.
		assertEquals("", ((EditText) signUp.findViewById(R.id.et_password)).getText().toString());
		assertEquals("", ((EditText) signUp.findViewById(R.id.et_confirm_password)).getText().toString());

		String taken = TestSupport.uniqueEmail("taken");
		TestSupport.signUp(taken, "pw", "Tara Taken");
		fill(signUp, taken, "Tara Again", "pw", "pw");
		signUp.findViewById(R.id.btn_signup).performClick();
		final String takenText = signUp.getString(R.string.toast_taken_email);
		TestSupport.waitFor(() -> takenText.equals(ShadowToast.getTextOfLatestToast()));
		// A taken email keeps the form open, and the account that already had the email is still
		// stored.
		assertFalse(signUp.isFinishing());
		assertNotNull(TestSupport.storedUser(taken));

		final UserSignUp offline = Robolectric.buildActivity(UserSignUp.class).setup().get();
		// From here the SDK's requests fail, so this sign-up's save can't complete and the problem
		// toast shows instead of the form closing.
		com.parse.ParseTestReset.networkDown();
		fill(offline, TestSupport.uniqueEmail("offline"), "Olly Offline", "pw", "pw");
		offline.findViewById(R.id.btn_signup).performClick();
		final String problem = offline.getString(R.string.toast_signup_problem);
		TestSupport.waitFor(() -> problem.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(offline.isFinishing());
	}
}
