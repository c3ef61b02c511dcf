/*
 * Profile tab listing a user's posts. populateUserListview takes the profile owner from the
 * "buddy_id" argument, or else the current user, and calls GetProfileActivities. It gathers the
 * "approved" and "bojioed" post ids first, then flags each post under "feeds" against them. The
 * posts go to HangoutAdapter, and the list is stretched to full height. A broadcast receiver,
 * registered in onResume and removed in onDestroy, reruns the same load; tapping a post stores it
 * in GlobalInit and opens FeedIndividual.
 */
package my.solrotor.module.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import my.solrotor.GlobalInit;
import my.solrotor.R;
import my.solrotor.module.feeds.FeedIndividual;
import my.solrotor.module.jio.HangoutAdapter;
import my.solrotor.parse.subclass.Post;

public class TabFeeds extends Fragment {

	private static final String TAG = "TabFeeds";
	private Context context;
	private ListView lv_my_feeds;
	private ProgressBar progressBar;
	private TextView tv_empty_feeds;
	
	/**
	 * Filled on each load and read by isBojioed and isApproved while posts are flagged.
	 */
	private ArrayList<String> bojioeds = new ArrayList<String>();
	private ArrayList<String> approveds = new ArrayList<String>();
	
	private Boolean isMyProfile = false;
	
    // Reloads the feeds when a hangout or the profile picture changes
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// The context parameter here shadows the field; the broadcast only triggers a full
			// reload.
			populateUserListview();
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			final Bundle savedInstanceState) {

		context = getActivity();
		// Generate a view for Feeds tab
		View v = inflater.inflate(R.layout.profile_tab_feeds, container, false);
		lv_my_feeds = (ListView) v.findViewById(R.id.lv_my_feeds);
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		tv_empty_feeds = (TextView) v.findViewById(R.id.tv_empty_feeds);
		
		lv_my_feeds.setFocusable(false);
		
		populateUserListview();
		
		lv_my_feeds.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Get the selected item text from ListView
				Post selectedFeed = (Post) parent.getItemAtPosition(position);
				
				// Pass the post to other activity
				GlobalInit global = (GlobalInit) context.getApplicationContext();
				// The post travels through the application object, and the intent carries no
				// extras.
				global.setFeed(selectedFeed);
				
				// Open individual feed
				Intent intent = new Intent(context, FeedIndividual.class);
				startActivity(intent);
			}
		});
		
		return v;
	}

	private void populateUserListview() {
		
		Map<String, String> map = new HashMap<String, String>();
		
		Bundle bundle = this.getArguments();
		// Get extra data if coming to see others profile
		if (bundle != null && bundle.containsKey("buddy_id")) {
			// coming to see others profile, get and store other userId objectId on "who"
			map.put("who", bundle.getString("buddy_id"));
			isMyProfile = false;
		} else {
			map.put("who", ParseUser.getCurrentUser().getObjectId());
			isMyProfile = true;
		}
		
		ParseCloud.callFunctionInBackground("GetProfileActivities", map, new FunctionCallback<Map<String, ArrayList<Object>>>() {
			@Override
			public void done(Map<String, ArrayList<Object>> results, ParseException e) {
				ArrayList<Post> feeds = new ArrayList<Post>();
				// Hidden before the error check, so it goes away on failure as well.
				progressBar.setVisibility(View.GONE);
				
				if (e == null) {
					if (results != null) {
						// Each load starts its id lists afresh.
						approveds.clear();
						bojioeds.clear();
						// This first pass completes both id lists before any post is checked, so
						// the order of the map's entries does not matter.
						for (Map.Entry<String, ArrayList<Object>> entry : results.entrySet()) {
							if (entry.getKey().equals("approved")) {
								for (Object objectId : entry.getValue()) {
									// Each id is cast to String, so another type of value would
									// throw ClassCastException.
									approveds.add((String) objectId);
								}
							} else if (entry.getKey().equals("bojioed")) {
								for (Object objectId : entry.getValue()) {
									bojioeds.add((String) objectId);
								}
							}
						} // end of for
						
						for (Map.Entry<String, ArrayList<Object>> entry : results.entrySet()) {
							if (entry.getKey().equals("feeds")) {
								if (!entry.getValue().isEmpty()) {
									// Hides the empty message in case an earlier empty load had
									// shown it.
									tv_empty_feeds.setVisibility(View.GONE);
									for (Object obj : entry.getValue()) {
										Post post = (Post) obj;
										if (isBojioed(post.getObjectId())) {
											post.setBojioed(true);
										}
										
										if (isApproved(post.getObjectId())) {
											post.setApproved(true);
										}
										
										feeds.add(post);
									}
								} else {
									if (isMyProfile) {
										tv_empty_feeds.setVisibility(View.VISIBLE);
									}
								}
							}
						} // end of for
					} // end if
					
					// Built even when results is null, which leaves the list empty.
					HangoutAdapter hangoutAdapter = new HangoutAdapter(context, feeds);
					lv_my_feeds.setAdapter(hangoutAdapter);
					setListViewHeightBasedOnChildren(lv_my_feeds);
				} else {
					e.printStackTrace();
					Log.e(TAG, "Error while calling cloud function GetProfileActivities");
				}
			}
		});
	} // end of populateUserListview()
	
	/**
	 * Linear scan; with bojioeds ["a","b"], the id "b" returns true and "c" returns false.
	 */
	private boolean isBojioed(String objectId) {
		for (int i=0; i<bojioeds.size(); i++) {
			if (objectId.equals(bojioeds.get(i))) {
				return true;
			}
		}
		return false;
	}
	
	private boolean isApproved(String objectId) {
		for (int i=0; i<approveds.size(); i++) {
			if (objectId.equals(approveds.get(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same height sum as in TabBuddies, but the width spec is AT_MOST and each row starts from a
	 * null convertView, so every row is inflated anew.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
	    HangoutAdapter adapter = (HangoutAdapter) listView.getAdapter();
	    if (adapter != null) {
		    int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
		    int totalHeight = 0;
		    for (int i = 0; i < adapter.getCount(); i++) {
		        View view = null;
		        view = adapter.getView(i, view, listView);
		        if (i == 0)
		          view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		        view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
		        totalHeight += view.getMeasuredHeight();
		    }
		    ViewGroup.LayoutParams params = listView.getLayoutParams();
		    params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
		    listView.setLayoutParams(params);
		    listView.requestLayout();
	    }
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Receive intent broadcast after activity creation
		context.registerReceiver(receiver, new IntentFilter("New hangout is created"));
		context.registerReceiver(receiver, new IntentFilter("Hangout is edited"));
		context.registerReceiver(receiver, new IntentFilter("Hangout is deleted"));
		context.registerReceiver(receiver, new IntentFilter("Change a new profile picture"));
	}

	// The receiver stays registered while paused, so hangouts made on other screens reload the
	// list; it goes with the fragment.
	@Override
	public void onDestroy() {
		super.onDestroy();
		context.unregisterReceiver(receiver);
	}
	
	
}
