/*
 * Sits in com.parse so it can reach package-level members. Call reset before each test's
 * application starts. Call networkDown only once Parse is initialized, since the next initialize
 * undoes it.
 */
package com.parse;

/**
 * Robolectric keeps static state between tests and Parse.initialize refuses a second call:
 * this forgets Parse's plugins before each test's application starts (Parse.destroy() fails under
 * Robolectric).
 */
public final class ParseTestReset {

	private ParseTestReset() {
	}

	public static void reset() {
		ParseCorePlugins.getInstance().reset();
		ParsePlugins.reset();
		Parse.eventuallyQueue = null;
		// Also undoes the short delay that networkDown may have left from an earlier test.
		ParseRequest.setDefaultInitialRetryDelay(ParseRequest.DEFAULT_INITIAL_RETRY_DELAY);
	}

	/**
	 * The network as the app sees it when it is down: its requests go to a closed port and fail
	 * without waiting between retries. Parse.initialize in the next test's application restores it.
	 */
	public static void networkDown() throws java.net.MalformedURLException {
		ParseRESTCommand.server = new java.net.URL("http://127.0.0.1:9/parse/");
		ParseRequest.setDefaultInitialRetryDelay(1);
	}
}
