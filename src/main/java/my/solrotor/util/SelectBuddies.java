/*
 * Screen for picking buddies to invite. It lists the current user's buddies from the GetBuddies
 * cloud function, swaps in SearchBuddies results while the search box holds text, and lets the
 * user tick buddy rows. Picks live in two parallel lists, selectedUserIds and selectedUserNames.
 * These are seeded from the caller's intent extras or from saved state, shown as a line of names,
 * and handed back as the result when Done is pressed. Every list rebuild re-ticks rows whose ids
 * are already picked, so ticks survive searching. Non-buddy rows open a profile instead, and the
 * invite link sends a Facebook app request, opening a Facebook session first when none is open.
 */
package my.solrotor.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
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

import my.solrotor.R;
import my.solrotor.module.profile.ProfileOthers;
import my.solrotor.parse.subclass.User;

public class SelectBuddies extends Activity implements
		CompoundButton.OnCheckedChangeListener {
	private static final String TAG = "SelectBuddies";
	private Context context;
	private EditText et_search_bud;
	private ImageView imgv_clear_search;
	private ListView listview;
	/**
	 * Reused across searches. For each non-empty group it holds a marker User built from the
	 * group's key, followed by that group's users.
	 */
	private ArrayList<User> searchResults = new ArrayList<User>();
	private SelectBuddiesAdapter adapter;
	/**
	 * Parallel to selectedUserNames: the name at index i belongs to the id at index i, and every
	 * add or remove touches both lists.
	 */
	private ArrayList<String> selectedUserIds = new ArrayList<String>();
	private ArrayList<String> selectedUserNames = new ArrayList<String>();
	private TextView tv_selected_buddies;
	private LinearLayout ll_invite_friends;
	private UiLifecycleHelper uiHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jio_select_buddies);

		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		context = this;
		et_search_bud = (EditText) findViewById(R.id.et_search_bud);
		imgv_clear_search = (ImageView) findViewById(R.id.imgv_clear_search);
		listview = (ListView) findViewById(R.id.listview);
		tv_selected_buddies = (TextView) findViewById(R.id.tv_selected_buddies);
		ll_invite_friends = (LinearLayout) findViewById(R.id.ll_invite_friends);

		tv_selected_buddies.setVisibility(View.GONE);
		listview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// The buddy list arrives in a callback, which checks selectedUserIds as it stands when the
		// callback runs.
		showDefaultSearchResults();
		
		// No session callback is given. The helper only receives this activity's lifecycle calls.
		uiHelper = new UiLifecycleHelper(this, null);
		uiHelper.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// making sure that selected ids are there
		if (intent.getStringArrayListExtra("selected invitees ids") != null) {
			selectedUserIds = intent
					.getStringArrayListExtra("selected invitees ids");
		}
		if (intent.getStringArrayListExtra("selected invitees names") != null) {
			selectedUserNames = intent
					.getStringArrayListExtra("selected invitees names");
			// The names line is shown only when the names extra is present.
			displaySelectedUsers();
		}
		// A recreated screen keeps the user's changes rather than the caller's selection.
		if (savedInstanceState != null) {
			// Read with the same keys that onSaveInstanceState writes.
			selectedUserIds = savedInstanceState.getStringArrayList("selected invitees ids");
			selectedUserNames = savedInstanceState.getStringArrayList("selected invitees names");
			displaySelectedUsers();
		}

		ll_invite_friends.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				checkForFacebookConnection();
			}
			
		});

		imgv_clear_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				et_search_bud.getText().clear();
				// Clearing the text also fires the watcher with an empty term.
				searchResults.clear();

				showDefaultSearchResults();
			}
		});

		et_search_bud.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each edit starts its own SearchBuddies call, and each callback rebuilds the
				// adapter, so the list shows whichever response is handled last.
				String searchTerm = et_search_bud.getText().toString();
				if (searchTerm.equals("")) {
					showDefaultSearchResults();
				} else {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("search", searchTerm);

					ParseCloud.callFunctionInBackground("SearchBuddies", map,
							new FunctionCallback<Map<String, ArrayList<User>>>() {
								public void done(Map<String, ArrayList<User>> results,
										ParseException e) {
						if (e == null) {
							if (!searchResults.isEmpty()) {
								searchResults.clear();
							}
							// Two passes over the map put the friends group before the nonfriends
							// group, whatever order the map iterates in.
							for (Map.Entry<String, ArrayList<User>> entry : results.entrySet()) {
								if (entry.getKey().equals("friends") && !entry.getValue().isEmpty()) {
									searchResults.add(new User(entry.getKey()));
									ArrayList<User> users = entry.getValue();
									for (int i = 0; i < users.size(); i++) {
										User user = users.get(i);
										// Each friend becomes a buddy row, ticked only if its id
										// is already picked.
										user.setSelected(false);
										user.setBuddy(true);
										if (!selectedUserIds.isEmpty()) {
											if (isUserAlreadySelected(user
													.getObjectId())) {
												user.setSelected(true);
											}
										}
										searchResults.add(user);
									}
								}
							}

							for (Map.Entry<String, ArrayList<User>> entry : results
									.entrySet()) {
								if (entry.getKey().equals("nonfriends") && !entry.getValue().isEmpty()) {
									searchResults.add(new User(entry.getKey()));
									// Non-friends are added as received, with no buddy or selected
									// flag set here.
									searchResults.addAll(entry.getValue());
								}
							}
						} else {
							Log.e(TAG,
									"Error while calling cloud function SearchBuddies");
							Toast.makeText(context,
									"Cannot search buddies. Try again",
									Toast.LENGTH_SHORT).show();
						}
						// This runs on failure too. searchResults is cleared only on success, so
						// the previous results are shown again.
						adapter = new SelectBuddiesAdapter(context, searchResults);
						listview.setAdapter(adapter);
					}
				});
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				User user = (User) parent.getItemAtPosition(position);
				String objId = user.getObjectId();
				String name = user.getName();
				if (user.isBuddy()) {
					CheckBox box = (CheckBox) view.findViewById(R.id.checkbox);

					if (user.isSelected()) {
						// The name at the same place goes with the id, since two buddies may
						// share a name.
						for (int i = 0; i < selectedUserIds.size(); i++) {
							if (objId.equals(selectedUserIds.get(i))) {
								selectedUserIds.remove(i);
								selectedUserNames.remove(i);
							}
						}

						user.setSelected(false);
					} else {
						// The id and name are appended together so the two lists stay aligned.
						selectedUserIds.add(objId);
						selectedUserNames.add(name);
						user.setSelected(true);
					}
					displaySelectedUsers();
					// The adapter redraws each row's checkbox from isSelected.
					adapter.notifyDataSetChanged();
				} else { // goes to buddy profile
					Intent intent = new Intent(context, ProfileOthers.class);
					intent.putExtra("buddy_id", user.getObjectId());
					startActivity(intent);
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes Facebook login results to the active session so the open callbacks in
		// checkForFacebookConnection are called.
		Session session = Session.getActiveSession();
	    if (session != null) {
	        session.onActivityResult(this, requestCode, resultCode, data);
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    uiHelper.onSaveInstanceState(outState);
	    // Stored under the same keys as the intent extras, which onCreate reads back after
	    // recreation.
	    outState.putStringArrayList("selected invitees ids", selectedUserIds);
	    outState.putStringArrayList("selected invitees names", selectedUserNames);
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    uiHelper.onPause();
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    uiHelper.onDestroy();
	}

	/**
	 * Shows every picked name followed by ", ", so ["Ann", "Bo"] gives "Ann, Bo, ". When nothing
	 * is picked, the line is hidden and its text emptied.
	 */
	private void displaySelectedUsers() {
		String nameDisplay = "";
		if (selectedUserNames.size() == 0) {
			tv_selected_buddies.setVisibility(View.GONE);
		} else {
			tv_selected_buddies.setVisibility(View.VISIBLE);
			for (int i = 0; i < selectedUserNames.size(); i++) {
				nameDisplay += selectedUserNames.get(i) + ", ";
			}
		}
		tv_selected_buddies.setText(nameDisplay);
	}

	/**
	 * Needs a signed-in ParseUser for its id. Only the "friends" entry is used, with no group
	 * marker rows. A null result leaves the current list in place, and an error only shows a
	 * toast.
	 */
	public void showDefaultSearchResults() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("who", ParseUser.getCurrentUser().getObjectId());

		ParseCloud.callFunctionInBackground("GetBuddies", map,
				new FunctionCallback<Map<String, ArrayList<User>>>() {
					public void done(Map<String, ArrayList<User>> results,
							ParseException e) {
						if (e == null) {
							if (results != null) {
								// User is passed without isBuddy and isHeader values
								ArrayList<User> defaultSearchResults = new ArrayList<User>();
								for (Map.Entry<String, ArrayList<User>> entry : results
										.entrySet()) {
									if (entry.getKey().equals("friends")) {
										ArrayList<User> users = entry
												.getValue();
										for (int i = 0; i < users.size(); i++) {
											User user = users.get(i);
											user.setSelected(false);
											user.setBuddy(true);
											if (!selectedUserIds.isEmpty()) {
												if (isUserAlreadySelected(user
														.getObjectId())) {
													user.setSelected(true);
												}
											}
											defaultSearchResults.add(user);
										}
									}
								}

								adapter = new SelectBuddiesAdapter(context,
										defaultSearchResults);
								listview.setAdapter(adapter);
							}
						} else {
							Log.e(TAG,
									"Error while calling cloud function GetBuddies");
							Toast.makeText(context,
									"Cannot display buddy list. Try again.",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	/**
	 * Linear scan of selectedUserIds, stopping at the first match.
	 */
	private Boolean isUserAlreadySelected(String objectId) {
		Boolean res = false;
		for (int i = 0; i < selectedUserIds.size(); i++) {
			if (objectId.equals(selectedUserIds.get(i))) {
				res = true;
				break;
			}
		}
		return res;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.done, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean actionTaken;

		// Returns both lists under the same keys the caller passed them in, then closes the
		// screen.
		if (item.getItemId() == R.id.action_done) {
			Intent intent = new Intent();
			intent.putStringArrayListExtra("selected invitees ids",
					selectedUserIds);
			intent.putStringArrayListExtra("selected invitees names",
					selectedUserNames);
			setResult(Activity.RESULT_OK, intent);
			finish();
			actionTaken = true;
		} else {
			actionTaken = super.onOptionsItemSelected(item);
		}
		return actionTaken;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}
	/**
	 * An open session goes straight to the dialog. Otherwise a read request with the permissions
	 * from fb_permissions is built. Once a session opens, a /me request confirms the account
	 * before the dialog is shown, and a null user gives a toast.
	 */
	private void checkForFacebookConnection(){
		Session session = Session.getActiveSession();
		// Proceed if account linked with Facebook;
		// Otherwise, link with Facebook automatically first
		if (session != null && session.isOpened()) {
			sendRequestDialog();
		}
		else{
			if (session == null) {
			    session = new Session(this);
			    Session.setActiveSession(session);
			}
			Session.OpenRequest request = new Session.OpenRequest(this);
			request.setPermissions(Arrays.asList(context.getResources().getStringArray(R.array.fb_permissions)));
			request.setCallback(new Session.StatusCallback() {
	
				@Override
				public void call(final Session session,
						SessionState state,
						Exception exception) {
					if (session.isOpened()) {
						Request.newMeRequest(session, new Request.GraphUserCallback() {

						@Override
						public void onCompleted(GraphUser user,
								Response response) {
							if (user != null) {
								sendRequestDialog();
							} else {
								Toast.makeText(getApplicationContext(), "Fail to connect to Facebook.", Toast.LENGTH_SHORT).show();
							}
						}
					}).executeAsync();
				}
			}
			});
	        // A session that is neither open nor closed, such as one just created, is opened with
	        // the request. Otherwise a new active session is opened with login UI allowed, and its
	        // callback runs the same /me check.
	        if (!session.isOpened() && !session.isClosed()) {
	            session.openForRead(request);	
	        } else {
	        	Session.openActiveSession(this, true, new Session.StatusCallback() {
	
					@Override
					public void call(final Session session,
							SessionState state,
							Exception exception) {
						if (session.isOpened()) {
							Request.newMeRequest(session, new Request.GraphUserCallback() {
	
							@Override
							public void onCompleted(GraphUser user,
									Response response) {
								if (user != null) {
									sendRequestDialog();
								} else {
									Toast.makeText(getApplicationContext(), "Fail to connect to Facebook.", Toast.LENGTH_SHORT).show();
								}
							}
						}).executeAsync();
					}
				}
			});
	        }
		}
	}
	/**
	 * Uses the active session, so it is called only once that session is open. Cancelling is
	 * silent, other errors give a toast, and a returned request id confirms the send.
	 */
	private void sendRequestDialog() {
		Bundle params = new Bundle();
	    params.putString("message", "You are invited to Solrotor!");
	    WebDialog.Builder builder = new WebDialog.Builder(this, Session.getActiveSession(), "apprequests", params);
	    builder.setOnCompleteListener(new WebDialog.OnCompleteListener() {
	        @Override
	        public void onComplete(Bundle values, FacebookException error) {
	        	if (error != null) {
			        if (error instanceof FacebookOperationCanceledException) {
			        	// Do nothing
			        } 
			        else {            	
			        	Toast.makeText(context, "Network Error", Toast.LENGTH_SHORT).show();
			        }
			    } else {
			    	final String requestId = values.getString("request");
			        if (requestId != null) {
			        	Toast.makeText(context, "Request sent", Toast.LENGTH_SHORT).show();
			        }
			    }
	        }
	    });
	    WebDialog webDialog = builder.build();
	    webDialog.show();
	}
}
