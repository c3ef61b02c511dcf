/*
 * Profile tab listing a user's buddies. populateListview takes the profile owner from the
 * "buddy_id" argument, or else the current user, and calls the cloud function GetBuddies. The
 * callback sorts result entries into buddies (keys containing "friends") and pending requests
 * (keys containing "requested"). It then fills the list through TabBuddiesAdapter, stretches the
 * list to its full content height and, on one's own profile, shows a tappable request count.
 * Tapping the count hands the requests to MyBuddyRequest through GlobalInit; tapping a buddy opens
 * ProfileOthers with that buddy's id.
 */
package my.solrotor.module.profile;

import android.content.Context;
import android.content.Intent;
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
import my.solrotor.parse.subclass.BuddyRequest;
import my.solrotor.parse.subclass.User;

public class TabBuddies extends Fragment {

	private static final String TAG = "TabBuddies";
	private Context context;
	private ListView lv_myfriends;
	private TextView tv_buddy_request;
	private View sepline;
	private ProgressBar progressBar;
	private TextView tv_empty_buddies;
	
	/**
	 * Set in populateListview; only the owner's own profile shows the empty message and the
	 * request link.
	 */
	private Boolean isMyProfile = false;
	
	/**
	 * Null until the GetBuddies callback runs; the request link that reads it is only made visible
	 * after the callback has assigned it.
	 */
	private ArrayList<BuddyRequest> buddyRequests;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			final Bundle savedInstanceState) {

		context = getActivity();
		// Generate a view for Buddies tab
		View v = inflater.inflate(R.layout.profile_tab_buddies, container, false);
		lv_myfriends = (ListView) v.findViewById(R.id.lv_myfriends);
		tv_buddy_request = (TextView) v.findViewById(R.id.tv_buddy_request);
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		tv_empty_buddies = (TextView) v.findViewById(R.id.tv_empty_buddies);
		sepline = v.findViewById(R.id.sepline);
		
		lv_myfriends.setFocusable(false);
		
		populateListview();
		
		tv_buddy_request.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Open Buddy Requests listview
				Intent intent = new Intent(context, MyBuddyRequest.class);
				
				// Pass the buddyrequest array to other activity
				GlobalInit global = (GlobalInit) context.getApplicationContext();
				// The list goes by reference through the application object, not as an intent
				// extra.
				global.setBuddyRequests(buddyRequests);
				startActivity(intent);
			}
		});
		
		// Switch to Individual buddy profile interface, when user click on one of the row view
		lv_myfriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Get the selected item text from ListView
				User user = (User) parent.getItemAtPosition(position);
				
				Intent intent = new Intent(context, ProfileOthers.class);
				intent.putExtra("buddy_id", user.getObjectId());
				startActivity(intent);
			}
		});

		return v;
	}

	private void populateListview() {
		// Store the profile owner's objectId on "who"
		HashMap<String, String> map = new HashMap<String, String>();
		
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
		
		ParseCloud.callFunctionInBackground("GetBuddies", map, new FunctionCallback<Map<String, ArrayList<Object>>>() {
			@Override
			public void done(Map<String, ArrayList<Object>> results, ParseException e) {
				ArrayList<User> buddies = new ArrayList<User>();
				// Recreated on every result, so the count shown reflects only the latest load.
				buddyRequests = new ArrayList<BuddyRequest>();
				
				// Hidden before the error check, so it disappears on failure too.
				progressBar.setVisibility(View.GONE);
				
				if (e == null) {
					if (results != null) {
						for (Map.Entry<String, ArrayList<Object>> entry : results.entrySet()) {
							// Keys are matched by substring, and every value under a matching key
							// is cast, so a non-User entry would throw ClassCastException.
							if (entry.getKey().contains("friends")) {
								if (!entry.getValue().isEmpty()) {
									for (Object buddy : entry.getValue()) {
										buddies.add((User) buddy);
									}
								}
								else {
									if (isMyProfile) {
										tv_empty_buddies.setVisibility(View.VISIBLE);
									}
								}
							} else if (entry.getKey().contains("requested")) {
								for (Object buddyRequest : entry.getValue()) {
									buddyRequests.add((BuddyRequest) buddyRequest);
								}
							}
						}
					
						TabBuddiesAdapter adapter = new TabBuddiesAdapter(context, buddies);
						lv_myfriends.setAdapter(adapter);
					    // Must run after setAdapter, because it reads the adapter back from the
					    // list.
					    setListViewHeightBasedOnChildren(lv_myfriends);
					    
					    // If have buddy request, display textview
					    if (isMyProfile && !buddyRequests.isEmpty()) {
					    	tv_buddy_request.setVisibility(View.VISIBLE);
					    	sepline.setVisibility(View.VISIBLE);
					    	// The string resource holds the token NUM, which becomes the count;
					    	// with 3 requests, NUM becomes "3".
					    	tv_buddy_request.setText(context.getString(R.string.buddy_request).replace("NUM", Integer.toString(buddyRequests.size())));
					    }
					} // end if
				    
				} else {
					Log.e(TAG, "Error while calling cloud function GetBuddies");
				}
			}
		});
	} // end of populateListview()
	
	/**
	 * Adds up the measured height of each row plus a divider between rows; 4 rows of 100 px with 2
	 * px dividers give 400 + 3*2 = 406. One row view is passed back as convertView on each pass.
	 * With no rows the height is minus one divider height.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
	    TabBuddiesAdapter listAdapter = (TabBuddiesAdapter) listView.getAdapter();
	    if (listAdapter != null) {
		    // Uses the list's current width, which is 0 if the list has not been laid out yet.
		    int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
		    int totalHeight = 0;
		    View view = null;
		    for (int i = 0; i < listAdapter.getCount(); i++) {
		        view = listAdapter.getView(i, view, listView);
		        // Only the first row receives layout params, and later passes reuse that view.
		        if (i == 0)
		          view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		        view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
		        totalHeight += view.getMeasuredHeight();
		    }
		    ViewGroup.LayoutParams params = listView.getLayoutParams();
		    params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		    listView.setLayoutParams(params);
		    listView.requestLayout();
	    }
	}
	
}
