// Facebook SDK v3 stand-in (a sign-in service that cannot be had here); see README.md
package com.facebook;

/**
 * Stand-in for the Facebook SDK v3 RequestAsyncTask: runs its requests off the main thread and
 * hands each response to its callback on the main thread.
 */
public class RequestAsyncTask {

	private final Request[] requests;

	public RequestAsyncTask(Request... requests) {
		this.requests = requests;
	}

	/**
	 * Each call starts a new thread, unlike the SDK's AsyncTask, which refuses a second execute.
	 */
	public RequestAsyncTask execute() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (Request request : requests) {
					request.deliver(request.executeAndWait());
				}
			}
		}).start();
		return this;
	}
}
