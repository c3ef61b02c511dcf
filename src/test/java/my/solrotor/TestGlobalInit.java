package my.solrotor;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.parse.ParseTestReset;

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
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		ParseTestReset.reset();
		super.onCreate();
	}
}
