/*
 * Lets the user find other users and invite Facebook friends. The list starts with the current
 * user's buddies from GetBuddies, switches to SearchBuddies results on each text change, and goes
 * back to the buddies when the text is emptied or cleared. Tapping a row opens ProfileOthers for
 * that user. The invite row opens a Facebook session if needed and then shows the app request
 * dialog. Each successful cloud answer replaces the list adapter, and the search callback drops
 * answers for text no longer in the field.
 */
package my.solrotor.module.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import my.solrotor.MainActivity;
import my.solrotor.R;
import my.solrotor.parse.subclass.User;

public class SearchBuddy extends Activity {
	
	private static final String TAG = "SearchBuddy";
	
	private Context context;
	/**
	 * Replaced with a new instance on every successful result rather than updated in place.
	 */
	private SearchBuddyAdapter adapter;
	private EditText et_search_buddy;
	private ImageView imgv_clear_search;
	private ListView listview;
	private LinearLayout ll_invite_friends;

	
	// Facebook
    private UiLifecycleHelper uiHelper;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_search_buddy);
		
		// Keeps the keyboard hidden when the screen opens, so the buddy list is visible first.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		context = this;
		
		et_search_buddy= (EditText) findViewById(R.id.et_search_buddy);
		imgv_clear_search = (ImageView) findViewById(R.id.imgv_clear_search);
		listview = (ListView) findViewById(R.id.listview);
		ll_invite_friends = (LinearLayout) findViewById(R.id.ll_invite_friends);
		
		showDefaultSearchResults();
		
		// Facebook
		uiHelper = new UiLifecycleHelper(this, null);
	    // The helper has no status callback, so session changes are handled by the callbacks built
	    // in checkForFacebookConnection.
	    uiHelper.onCreate(savedInstanceState);
		
	    
    	/*
    	 * LinearLayout: Invite Friends
    	 */
    	ll_invite_friends.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Connect to Facebook before sending the invitations
				checkForFacebookConnection();
				
			}
		});
    	
    	listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
				User buddy = (User) adapterview.getItemAtPosition(position);
				
				// Retrieve the buddy/nonbuddy profile
				Intent intent = new Intent(context, ProfileOthers.class);
				// ProfileOthers reads this object id from the same "buddy_id" key.
				intent.putExtra("buddy_id", buddy.getObjectId());
				startActivity(intent);
			}
		});
    	
    	imgv_clear_search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clearing the text also fires the text watcher below, which calls
				// showDefaultSearchResults for empty text as well.
				et_search_buddy.getText().clear();
				showDefaultSearchResults();
			}
		});
    	
    	et_search_buddy.addTextChangedListener(new TextWatcher() {				

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {					
				// Each edit starts its own cloud call: empty text reloads the buddies, and any
				// other text runs a search.
				if (et_search_buddy.getText().toString().equals(""))
					showDefaultSearchResults();
				else 
					showSearchResults();

			}					 

			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		});
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Passes the result of the Facebook login activity to the active session, so the status
	    // callback given to the open request can run.
	    Session session = Session.getActiveSession();
	    if (session != null) {
	        session.onActivityResult(this, requestCode, resultCode, data);
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}
	

	
	private void showSearchResults() {
		// Captured as the term of this call, so the callback can tell whether the field still
		// shows the same text.
		final String searchTerm = et_search_buddy.getText().toString();
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("search", searchTerm);
		
		ParseCloud.callFunctionInBackground("SearchBuddies", map, new FunctionCallback<Map<String, ArrayList<User>>>() {					
			public void done(Map<String, ArrayList<User>> result, ParseException e) {					
				// An answer for an older term is dropped, so the list follows the text.
				if (!searchTerm.equals(et_search_buddy.getText().toString())) {
					return;
				}
				if (e == null) {
					// Two passes fix the order, friends before nonfriends, whatever order the map
					// iterates in. Each non-empty group is headed by a User built from the group
					// name. For {nonfriends:[C], friends:[A,B]} the list becomes [friends-header,
					// A, B, nonfriends-header, C].
					ArrayList<User> searchResults = new ArrayList<User>();
					
					for (Map.Entry<String, ArrayList<User>> entry: result.entrySet()) {
						if (entry.getKey().equals("friends") && !entry.getValue().isEmpty()) {
							searchResults.add(new User(entry.getKey()));
							searchResults.addAll(entry.getValue());
						}
					}
					
					for (Map.Entry<String, ArrayList<User>> entry: result.entrySet()) {
						if (entry.getKey().equals("nonfriends") && !entry.getValue().isEmpty()) {
							searchResults.add(new User(entry.getKey()));
							searchResults.addAll(entry.getValue());
						}
					}

					
					// An empty result (no groups, or both empty) still sets an adapter, so the
					// list becomes empty.
					adapter = new SearchBuddyAdapter(context, searchResults);	
					listview.setAdapter(adapter);						
				}
				else {
					e.printStackTrace();
					Log.e(TAG, "Error while calling cloud function SearchBuddies");
					Toast.makeText(context, "Couldn't search friends. Try again.", Toast.LENGTH_SHORT).show();
				}

			}
		});			
		
	}
	
	public void showDefaultSearchResults() {
		HashMap<String, String> map = new HashMap<String, String>();
		// Needs a logged-in user, because the current user's object id is sent as "who".
		map.put("who", ParseUser.getCurrentUser().getObjectId());
		
		ParseCloud.callFunctionInBackground("GetBuddies", map, new FunctionCallback<Map<String, ArrayList<User>>>() {

			@Override
			public void done(Map<String, ArrayList<User>> buddies, ParseException e) {
				if (e == null) {
					// An empty map leaves whatever the list showed before.
					if (!buddies.isEmpty()) {
						ArrayList<User> defaultSearchResults = new ArrayList<User>();
						
						for (Map.Entry<String, ArrayList<User>> entry: buddies.entrySet()) {
							// Only the "friends" group is shown by default; other groups are
							// ignored.
							if (entry.getKey().equals("friends"))
								defaultSearchResults.addAll(entry.getValue());
						}
						
						adapter = new SearchBuddyAdapter(context, defaultSearchResults);	
						listview.setAdapter(adapter);	
					}					
				} else {
					e.printStackTrace();
					Log.e(TAG, "Error while calling cloud function GetBuddies");
				}
			}
			
		});
	}
	
	
	
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				NavUtils.navigateUpTo(this, new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				return true;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
    
    
    
    
    
    
    
	/*
	 * Facebook supporting methods
	 */
	
	@SuppressWarnings("deprecation")
	private void checkForFacebookConnection() {
		Session openSession = Session.getActiveSession();		
		// A session that is already open goes straight to the invite dialog.
		if (openSession != null && openSession.isOpened()) {
			sendRequestDialog();
		} else {
			Session session = openSession;
			
			// With no active session a new one is created and made active, so the login result can
			// be routed to it in onActivityResult.
			if (openSession == null) {
				session = new Session(this);
				Session.setActiveSession(session);
			}			
			
			Session.OpenRequest openRequest = new Session.OpenRequest(this);
			
			// Prompt the session to ask for permissions if a facebook session is not established yet
			String[] permissions = this.getResources().getStringArray(R.array.fb_permissions);
			openRequest.setPermissions(Arrays.asList(permissions));
			
			// Once the session opens, the current user is fetched, and the dialog is shown only if
			// that user comes back. Otherwise a toast reports the failure.
			openRequest.setCallback(new Session.StatusCallback() {
				
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					if (session.isOpened()) {
						Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
							
							@Override
							public void onCompleted(GraphUser user, Response response) {
								if (user != null) {
									sendRequestDialog();
								}
								else 
									Toast.makeText(getApplicationContext(), "Fail to connect to Facebook.", Toast.LENGTH_SHORT).show();
							}
						});
						request.executeAsync();
					}
				}
			});
						
			// A new session, neither opened nor closed, is opened with the request above. A closed
			// session goes through openActiveSession with the login UI allowed, and then follows
			// the same steps as the open-request callback.
			if (!session.isOpened() && !session.isClosed())
				session.openForRead(openRequest);
			else
				Session.openActiveSession(this, true, new Session.StatusCallback() {
					
					@Override
					public void call(Session session, SessionState state, Exception exception) {
						if (session.isOpened()) {
							Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
								
								@Override
								public void onCompleted(GraphUser user, Response response) {
									if (user != null) {
										sendRequestDialog();
									}
									else 
										Toast.makeText(getApplicationContext(), "Fail to connect to Facebook.", Toast.LENGTH_SHORT).show();
								}
							});
							request.executeAsync();
						}
					}
				});
		}
	}
	
	private void sendRequestDialog() {
	    Bundle params = new Bundle();
	    params.putString("message", "You are invited to Solrotor!");
	    // Opens the "apprequests" web dialog on the active session, with the invitation message as
	    // its only parameter.
	    WebDialog requestsDialog = (
	        new WebDialog.Builder(this,
	            Session.getActiveSession(),
	            "apprequests",
	            params))
	            .setOnCompleteListener(new WebDialog.OnCompleteListener() {

	                @Override
	                public void onComplete(Bundle values,
	                    FacebookException error) {
	                	
	                    // A cancel by the user shows nothing; any other error shows "Network
	                    // Error".
	                    if (error != null) {
	                        if (error instanceof FacebookOperationCanceledException) {
	                        	// Cancelled by the user; nothing to report
	                        } else {
	                            Toast.makeText(context, "Network Error", Toast.LENGTH_SHORT).show();
	                        }
	                    } else {
	                        // "Request sent" is shown only when the result holds a request id;
	                        // with no id nothing is shown.
	                        final String requestId = values.getString("request");
	                        if (requestId != null) {
	                            Toast.makeText(context, "Request sent",  Toast.LENGTH_SHORT).show();
	                        }
	                    }   
	                }

	            })
	            .build();
	    requestsDialog.show();
	}
	
	  
}
