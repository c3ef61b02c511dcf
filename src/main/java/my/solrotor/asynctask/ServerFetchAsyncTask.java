/*
 * Fetches a URL and passes the text of its response to a listener. The fetch runs in
 * doInBackground; the listener runs from onPostExecute. Set the listener before execute(), or the
 * result is dropped.
 */
package my.solrotor.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs a URL on a worker thread and hands the body to the listener on the UI thread; "" when the
 * fetch fails, so that callers' JSON parsing fails softly.
 */
public class ServerFetchAsyncTask extends AsyncTask<String, Void, String> {

	private static final String TAG = "ServerFetchAsyncTask";

	public interface OnServerFetchCompleted {
		void onServerFetchCompleted(String json);
	}

	private OnServerFetchCompleted listener;

	public void setServerFetchCompletedListener(OnServerFetchCompleted listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(String... urls) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// A status of 400 or more still yields text: the error stream's body, or "" when there
			// is none.
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
					: connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Reads 8 KB at a time until end of stream; a null stream leaves the body empty.
			for (int n; in != null && (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			return body.toString("UTF-8");
		} catch (Exception e) {
			Log.e(TAG, "Cannot fetch " + urls[0], e);
			return "";
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(String json) {
		if (listener != null) {
			listener.onServerFetchCompleted(json);
		}
	}
}
