/*
 * Opens the privacy-policy address from a string resource in a WebView.
 */
package my.solrotor.module.setting;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import my.solrotor.R;

/** Shows the privacy policy page. */
public class PrivacyPolicy extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_page);
		((WebView) findViewById(R.id.webview)).loadUrl(getString(R.string.privacy_policy_link));
	}
}
