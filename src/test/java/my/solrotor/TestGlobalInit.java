package my.solrotor;

import com.parse.ParseTestReset;

/** The app's GlobalInit, started afresh for each test. */
public class TestGlobalInit extends GlobalInit {

	@Override
	public void onCreate() {
		ParseTestReset.reset();
		super.onCreate();
	}
}
