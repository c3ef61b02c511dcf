/*
 * Makes each test's application start from a clean state before GlobalInit.onCreate runs. It
 * grants every permission the manifest requests, clears DatabaseHandler's static sInstance by
 * reflection so that a helper tied to an earlier test's context is not reused, and resets the
 * Parse SDK through ParseTestReset. super.onCreate comes last so that it sees all three.
 */
package my.solrotor;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.parse.ParseTestReset;

import my.solrotor.util.DatabaseHandler;

/**
 * The app's GlobalInit, started afresh for each test, with the permissions its manifest asks for
 * granted as an install would grant them.
 */
public class TestGlobalInit extends GlobalInit {

	@Override
	public void onCreate() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
			shadowOf(this).grantPermissions(info.requestedPermissions);
			// The reminders' database helper is a singleton; each test's application gets its own.
			java.lang.reflect.Field instance = DatabaseHandler.class.getDeclaredField("sInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
			// A missing package or field is a broken test setup, so it is rethrown unchecked to
			// fail the test.
			throw new IllegalStateException(e);
		}
		ParseTestReset.reset();
		super.onCreate();
	}
}
