/*
 * Opens the terms-of-service address from a string resource in a WebView.
 */
package my.solrotor.module.setting;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import my.solrotor.R;

/** Shows the terms of service page. */
public class TermsOfService extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_page);
		((WebView) findViewById(R.id.webview)).loadUrl(getString(R.string.terms_of_service_link));
	}
}
