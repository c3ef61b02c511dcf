/*
 * Starts SplashScreen under Robolectric with native graphics and reads the intent it started, then
 * builds the activity that intent names, so each screen is reached the way startActivity would
 * reach it. Between steps the main looper is run through TestSupport.settle or waitFor, so answers
 * from the backend can reach the UI before the next started intent is read. At the end, the screen
 * that was reached is measured, laid out and drawn into a bitmap off screen.
 */
package my.solrotor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * The README's start command: runs the launcher activity (SplashScreen, through GlobalInit) as
 * Android would, follows it to the screen it routes to and writes that screen to
 * target/solrotor-screen.png. With -Dsolrotor.email and -Dsolrotor.password it signs in on
 * UserLogin first and writes the screen that the sign-in reaches.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// Runs the main looper for 200 ms so that work the splash queued there has run before its
		// started intent is read; read too soon, getNextStartedActivity can still be null.
		TestSupport.settle(200);
		Activity screen = follow(shadowOf(splash).getNextStartedActivity());

		String email = System.getProperty("solrotor.email");
		// Sign-in is tried only when the route landed on UserLogin and an email was given. A
		// missing password becomes an empty one, and StartTest shows that UserLogin answers an
		// empty field with a toast and sends nothing.
		if (screen instanceof UserLogin && email != null) {
			((EditText) screen.findViewById(R.id.et_email)).setText(email);
			((EditText) screen.findViewById(R.id.et_password)).setText(System.getProperty("solrotor.password", ""));
			screen.findViewById(R.id.iv_signin).performClick();
			final Activity login = screen;
			// The progress bar returning to GONE marks that the sign-in answer came back; waitFor
			// throws an AssertionError after 30 s if it never does.
			TestSupport.waitFor(() -> login.findViewById(R.id.progressBar).getVisibility() == View.GONE);
			TestSupport.settle(500);
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
			// A refused sign-in starts no activity, so next stays null and the login screen itself
			// is what gets written.
			Intent next = shadowOf(login).getNextStartedActivity();
			if (next != null) {
				screen = follow(next);
			}
		}
		// Three seconds of looper time let work queued by the final screen run before it is drawn.
		TestSupport.settle(3000);
		write(screen, "target/solrotor-screen.png");
		System.out.println("Reached " + screen.getClass().getSimpleName() + "; screen written to target/solrotor-screen.png");
	}

	/**
	 * Resolves the component's class name by reflection and drives that activity through setup and
	 * visible with the same intent, so its extras arrive as they would on device; an intent
	 * without a component throws here.
	 */
	private static Activity follow(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().visible().get();
	}

	/**
	 * The size is forced with an EXACTLY measure and a layout of 1080 x 1920, so the decor view is
	 * drawn at that size whatever layout Robolectric gave it; the quality argument of 100 has no
	 * effect on PNG output.
	 */
	private static void write(Activity activity, String path) throws Exception {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(path);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
