package my.solrotor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.parse.ParseUser;

/**
 * Routes to login or to MainActivity, then removes itself from the back stack.
 */
public class SplashScreen extends Activity {

	private static final String TAG = "SplashScreen";
	// Splash screen timer
	private static int SPLASH_TIME_OUT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.solrotor_splash_screen);
		proceed();
	}

	private void proceed() {

		// The delay is in milliseconds, so a value of 1 routes almost at once.
		new Handler().postDelayed(new Runnable() {

			/*
			 * Showing splash screen with a timer. This will be useful when you
			 * want to show case your app logo / company
			 */

			@Override
			public void run() {
				Intent i;
				ParseUser currentUser = ParseUser.getCurrentUser();
				// A user with no objectId has never been saved, so it is handled like no user at
				// all.
				if (currentUser == null || currentUser.getObjectId() == null) {
					// Start UserLogin Activity
					Log.d(TAG, "to UserLogin");
					i = new Intent(SplashScreen.this, UserLogin.class);
				} else {
					Bundle mBundle = getIntent().getExtras();
					if (mBundle != null) {
						Boolean mData = mBundle.getBoolean("DIRECT_TO_BUZZ");
						if (mData != null && mData) {
							Log.d(TAG, "to MainActivity 1");
							Intent myIntent = new Intent(SplashScreen.this, MainActivity.class);
							myIntent.putExtra("DIRECT_TO_BUZZ", mData);
						}
						else {
							Log.d(TAG, "to MainActivity 2");							
						}
						Intent myIntent = new Intent(SplashScreen.this, MainActivity.class);
					}
					else {
						Log.d(TAG, "to MainActivity 3");
					}
					// Start MainActivity
					i = new Intent(SplashScreen.this, MainActivity.class);
					i.putExtra("DIRECT_TO_BUZZ", getIntent().getBooleanExtra("DIRECT_TO_BUZZ", false));
				}
				// Only i is started. It carries on the direct-to-buzz flag to MainActivity.
				startActivity(i);
				finish();
				
			}
		}, SPLASH_TIME_OUT);
	}
}
