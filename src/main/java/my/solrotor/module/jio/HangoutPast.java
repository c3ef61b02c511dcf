/*
 * Fetches past hangouts from the GetPastHangouts cloud function and lists them with
 * HangoutAdapter; tapping a row stores its Post in GlobalInit and opens FeedIndividual. The
 * progress bar stays visible until the callback runs, and the adapter is only attached there, so
 * the list stays empty until the server answers.
 */
package my.solrotor.module.jio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import my.solrotor.GlobalInit;
import my.solrotor.MainActivity;
import my.solrotor.R;
import my.solrotor.module.feeds.FeedIndividual;
import my.solrotor.parse.subclass.Post;

public class HangoutPast extends Activity {
	private static final String TAG = "HangoutPast";
	
	/**
	 * Starts empty so the adapter always gets a list, even when the call fails or returns null.
	 */
	private ArrayList<Post> pastHangouts = new ArrayList<Post>();
	private ListView listview_past;
	private Context context;
	private ProgressBar progressBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jio_hangout_past);

		this.context = this;
		this.listview_past = (ListView) findViewById(R.id.listview_past);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		
		
		listview_past.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Post selectedFeed = (Post) parent.getItemAtPosition(position);
				GlobalInit global = (GlobalInit) context.getApplicationContext();			
				global.setFeed(selectedFeed);
				Intent intent = new Intent(context, FeedIndividual.class);
				startActivity(intent);
			}
		});
		
		
		populateListview();
	}
	
	
	private void populateListview() {
	
		// No parameters are sent; the cloud function chooses which hangouts to return.
		Map<String,Object> params = new HashMap<String, Object>();
		ParseCloud.callFunctionInBackground("GetPastHangouts", params, new FunctionCallback<ArrayList<Post>>() {
			public void done(ArrayList<Post> pastFeeds, ParseException parseError) {
				// Hidden on success and on failure alike.
				progressBar.setVisibility(View.GONE);
				
				if (parseError == null) {
					// A null result keeps the empty list rather than replacing it.
					if ( pastFeeds != null )
						pastHangouts  = pastFeeds;
	
				}else {
					Log.e(TAG, "Error while calling cloud function GetPastHangouts");
					Toast.makeText( context, "Cannot display past hangout.", Toast.LENGTH_SHORT ).show();
					parseError.printStackTrace(); 
				}
				
				// Attached in both branches, so a failure shows an empty list with a toast instead
				// of leaving the list view without an adapter.
				HangoutAdapter hangoutAdapter = new HangoutAdapter(context, pastHangouts);
				listview_past.setAdapter(hangoutAdapter);
			}
		  });		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    // Respond to the action bar's Up/Home button
	    case android.R.id.home:
	        // CLEAR_TOP returns to an existing MainActivity in the back stack and removes the
	        // activities above it.
	        NavUtils.navigateUpTo(this, new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	        return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
 
}
