/*
 * Checks the signed-out start without signing anyone in: the splash hands off to UserLogin, and a
 * sign-in with the password left blank is stopped inside the activity with a toast, the progress
 * bar never shown and no next activity started.
 */
package my.solrotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void signedOutSplashScreenRoutesToUserLogin() throws Exception {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// 100 ms of main-looper time is enough for the splash to post its routing intent.
		TestSupport.settle(100);

		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(UserLogin.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void signInWithAnEmptyFieldAsksForTheDetailsAndSendsNothing() throws Exception {
		UserLogin login = Robolectric.buildActivity(UserLogin.class).setup().get();
		((EditText) login.findViewById(R.id.et_email)).setText("someone@solrotor.example");

		login.findViewById(R.id.iv_signin).performClick();

		assertEquals("Please fill up your sign in details.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, login.findViewById(R.id.progressBar).getVisibility());
		// Running the looper for 300 ms gives any queued answer time to arrive, so a null next
		// activity means nothing was sent, not that the answer was still on its way.
		TestSupport.settle(300);
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}
