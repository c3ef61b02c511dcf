/*
 * Shows the user's feed in a pull-to-refresh list, with a buddy-search header, a tap-to-refresh
 * fallback and a detail screen opened per post. Every load calls the Parse Cloud function
 * "GetFeeds" with no parameters and expects a map of lists keyed "approved", "bojioed" and
 * "feeds". The callback gathers the approved and bojioed post ids into two fragment fields, marks
 * matching posts, and installs a new FeedsListviewAdapter. Pull-to-refresh and the broadcast
 * receiver set isRefresh, and while it is true each load first clears the two id lists and
 * afterwards ends the refresh indicator. The receiver is registered in onResume for several app
 * actions and removed in onDestroy.
 */
package my.solrotor.module.feeds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import my.solrotor.GlobalInit;
import my.solrotor.MainActivity;
import my.solrotor.R;
import my.solrotor.lib.floatingbtn.FABshowHideOnScroll;
import my.solrotor.module.profile.SearchBuddy;
import my.solrotor.parse.subclass.Post;
import my.solrotor.util.CustomPullToRefreshListview;

public class FeedsMain extends Fragment {

	private static final String TAG = "FeedsMain";

	private CustomPullToRefreshListview listview_feeds;

	private ProgressBar progressBar;
	private TextView tv_no_feed;
	private LinearLayout linearl_refresh;
	private RelativeLayout btn_layout_tap_to_refresh;

	private EditText et_search_user;
	private RelativeLayout relativel_search_inner;	

	private Context context;

	/**
	 * Object ids of posts the user has bojioed and approved, filled from the "bojioed" and
	 * "approved" entries and read only by isBojioed and isApproved.
	 */
	private ArrayList<String> bojioeds = new ArrayList<String>();
	private ArrayList<String> approveds = new ArrayList<String>();
	
	/**
	 * Set only to true in this class, by pull-to-refresh and the receiver; the load callback reads
	 * it to decide whether to clear the id lists and end the refresh indicator.
	 */
	private Boolean isRefresh = false;

	/**
	 * Any broadcast this receiver is registered for reloads the feed as a refresh.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			isRefresh = true;
			populateFeedsListview();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		context = getActivity();
		View v = inflater.inflate(R.layout.feeds_main, container, false);

		listview_feeds = (CustomPullToRefreshListview)v.findViewById(R.id.listview_feeds);

		progressBar = (ProgressBar)v.findViewById(R.id.progressBar);
		tv_no_feed = (TextView)v.findViewById(R.id.tv_no_feed);
		linearl_refresh = (LinearLayout)v.findViewById(R.id.linearl_refresh);
		btn_layout_tap_to_refresh = (RelativeLayout)v.findViewById(R.id.btn_layout_tap_to_refresh);

		// Find friends start
		View header_find_friends = inflater.inflate(R.layout.find_friends_searchbox, null);

		// The search box and its text field both open SearchBuddy instead of taking typing in the
		// header.
		relativel_search_inner = (RelativeLayout)header_find_friends.findViewById(R.id.relativel_search_inner);
		et_search_user = (EditText)header_find_friends.findViewById(R.id.et_search_user);

		View.OnClickListener searchBuddiesListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SearchBuddy.class);
				startActivity(intent);
			}
		};

		relativel_search_inner.setOnClickListener(searchBuddiesListener);
		et_search_user.setOnClickListener(searchBuddiesListener);		

		// Find friends end

		btn_layout_tap_to_refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reloads without setting isRefresh, so the id lists are cleared only if an
				// earlier refresh already set it.
				populateFeedsListview();
			}
		});

		populateFeedsListview();

		listview_feeds.addHeaderView(header_find_friends, null, false);

		listview_feeds.setRefreshListener(new CustomPullToRefreshListview.OnRefreshListener() {

			@Override
			public void onRefresh(CustomPullToRefreshListview listView) {
				isRefresh = true;
				populateFeedsListview();
			}
		});

		listview_feeds.setOnTouchListener(new FABshowHideOnScroll(MainActivity.btn_jio));

		listview_feeds.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The addition + 2 is to offset the items in listview
				Post selectedFeed = (Post)parent.getItemAtPosition(position + 2);
				
				// The chosen post goes to FeedIndividual through the GlobalInit application object
				// rather than as an intent extra.
				GlobalInit global = (GlobalInit)context.getApplicationContext();
				global.setFeed(selectedFeed);
				
				Intent intent = new Intent(context, FeedIndividual.class);
				startActivity(intent);
			}
		});

		return v;
	}

	private void populateFeedsListview() {
		
		HashMap<String, Object> params = new HashMap<String, Object>();

		ParseCloud.callFunctionInBackground("GetFeeds", params, new FunctionCallback<Map<String, ArrayList<Object>>>(){

			@Override
			public void done(Map<String, ArrayList<Object>> results, ParseException e) {
				
				// A new list and, below, a new adapter are built on every load, so the old rows
				// are replaced rather than merged.
				final ArrayList<Post> feeds = new ArrayList<Post>();
				
				// The progress bar, empty message and refresh button are all hidden first; only
				// the branches below show one again.
				progressBar.setVisibility(View.GONE);
				tv_no_feed.setVisibility(View.GONE);
				linearl_refresh.setVisibility(View.GONE);
				
				// Without this, ids from earlier loads stay in the lists and new ones are appended
				// beside them.
				if(isRefresh) {
					approveds.clear();
					bojioeds.clear();
				}
				
				if(e == null) {
					
					if(results != null) {
						// Ids are gathered in a pass of their own before posts are marked, because
						// the result map's key order is not fixed and "feeds" may come before the
						// id lists.
						for(Map.Entry<String, ArrayList<Object>> entry : results.entrySet()) {
							if(entry.getKey().equals("approved"))
								for(Object objectId : entry.getValue())
									approveds.add((String)objectId);
							else if(entry.getKey().equals("bojioed"))
								for(Object objectId : entry.getValue())
									bojioeds.add((String)objectId);
						}
						
						for(Map.Entry<String, ArrayList<Object>> entry : results.entrySet()) {
							if(entry.getKey().equals("feeds")) {
								
								// An empty "feeds" list shows the no-feed message; a result with
								// no "feeds" key gives an empty list with no message.
								if(!entry.getValue().isEmpty()) {
									for(Object obj : entry.getValue()) {
										Post feed = (Post)obj;
										
										if(isBojioed(feed.getObjectId()))
											feed.setBojioed(true);
										if(isApproved(feed.getObjectId()))
											feed.setApproved(true);
										
										feeds.add(feed);										
									}
								} else {
									tv_no_feed.setVisibility(View.VISIBLE);
								}
							}
						}
					}

					// The adapter is set even when results is null, which gives an empty list.
					FeedsListviewAdapter adapter = new FeedsListviewAdapter(context, feeds);
					listview_feeds.setAdapter(adapter);
					if(isRefresh) {
						listview_feeds.finishRefreshing();
					}
					
				} else {
					e.printStackTrace();
					Log.e(TAG, "Error while calling cloud function GetFeeds");	
					
					// Only a connection failure offers tap-to-refresh. Other errors are just
					// logged. A failed refresh still ends the pull-to-refresh indicator.
					if(e.getCode() == ParseException.CONNECTION_FAILED)
						linearl_refresh.setVisibility(View.VISIBLE);
					if(isRefresh) {
						listview_feeds.finishRefreshing();
					}
				}
			}
		});
	}
	
	/**
	 * Linear scan of the bojioed ids, stopping at the first match; for example, with ["a", "b"]
	 * and "b" it returns true at index 1, and with an empty list it returns false.
	 */
	private boolean isBojioed(String objectId) {
		boolean result = false;
		for(int i = 0; i < bojioeds.size(); i++) {
			if(objectId.equals(bojioeds.get(i))) {
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Same scan over the approved ids; a null objectId would throw at equals.
	 */
	private boolean isApproved(String objectId) {
		boolean result = false;
		for(int x = 0; x < approveds.size(); x++) {
			if(objectId.equals(approveds.get(x))) {
				result = true;
				break;
			}
		}
		
		return result;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The same receiver is registered for each action name below every time onResume runs.
		context.registerReceiver(receiver, new IntentFilter("New post is created"));
		context.registerReceiver(receiver, new IntentFilter("New buddy is added"));
		context.registerReceiver(receiver, new IntentFilter("New follow"));
		context.registerReceiver(receiver, new IntentFilter("New hangout is created"));
		context.registerReceiver(receiver, new IntentFilter("Hangout is edited"));
		context.registerReceiver(receiver, new IntentFilter("Hangout is deleted"));
		context.registerReceiver(receiver, new IntentFilter("Post is deleted"));
		context.registerReceiver(receiver, new IntentFilter("I click bojio"));
		context.registerReceiver(receiver, new IntentFilter("I click approve"));
		context.registerReceiver(receiver, new IntentFilter("Change a new profile picture"));
	}

	// The receiver stays registered while paused, so posts made on other screens reload the feed;
	// it goes with the fragment.
	@Override
	public void onDestroy() {
		super.onDestroy();
		context.unregisterReceiver(receiver);
	}

	@Override
	public void setMenuVisibility(boolean visible) {
		super.setMenuVisibility(visible);

		// Show the Jio button again after a short delay
		if(visible && !MainActivity.btn_jio.isShown()) {
			// The button is shown after 300 ms, and any exception thrown while showing it is
			// swallowed.
			new Handler().postDelayed(new Runnable() {

				public void run() {                 
					try {
						MainActivity.btn_jio.show();
					} catch(Exception e) {}
				} 
			}, 300);
		}
	}

}
