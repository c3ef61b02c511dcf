/*
 * Lists the hangouts held in GlobalInit's more-hangouts list with HangoutAdapter, and opens
 * FeedIndividual for a tapped row. The chosen Post is passed through GlobalInit.setFeed rather
 * than the Intent.
 */
package my.solrotor.module.jio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import my.solrotor.GlobalInit;
import my.solrotor.MainActivity;
import my.solrotor.R;
import my.solrotor.module.feeds.FeedIndividual;
import my.solrotor.parse.subclass.Post;

public class HangoutMore extends Activity {
	private static final String TAG = "HangoutMore";
	
	private ListView listview_more;
	private Context context; 
	private GlobalInit global;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jio_hangout_more);
		this.context = this;
		
		global = (GlobalInit) context.getApplicationContext();
		this.listview_more = (ListView) findViewById(R.id.listview_more);
		
		// The list comes from the application object and is read once, when the activity is
		// created.
		HangoutAdapter hangoutAdapter = new HangoutAdapter(context, global.getMoreHangouts());
		listview_more.setAdapter(hangoutAdapter);
		
		listview_more.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows hold Post objects, which are stored globally for FeedIndividual before it
				// starts.
				Post selectedFeed = (Post) parent.getItemAtPosition(position);
				global.setFeed(selectedFeed);
				Intent intent = new Intent(context, FeedIndividual.class);
				startActivity(intent);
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
