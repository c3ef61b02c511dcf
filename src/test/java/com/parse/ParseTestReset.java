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
	}
}
