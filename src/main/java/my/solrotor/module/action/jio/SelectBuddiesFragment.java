/*
 * A fragment that lets the user pick buddies to invite. It first shows the current user's buddies
 * from the cloud function GetBuddies, and swaps that list for SearchBuddies results while the
 * search box holds text. Tapping a buddy row toggles it in two index-aligned lists of ids and
 * names, which are handed to the host activity after every toggle; tapping any other row opens
 * that user's profile instead. A separate row opens or reuses a Facebook session and then shows an
 * app-request dialog, with the UiLifecycleHelper driven from the fragment's own lifecycle
 * callbacks.
 */
package my.solrotor.module.action.jio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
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
import my.solrotor.util.SelectBuddiesAdapter;

public class SelectBuddiesFragment extends Fragment{

	private Context context;
	private TextView tv_selected_buddies;
	private LinearLayout ll_invite_friends;
	private View myInflatedView;

	/**
	 * The host receives the fragment's own list objects, not snapshots, so later toggles keep
	 * changing the lists it holds.
	 */
	public interface selectBuddiesFragmentListener {
		public void selectedBuddies(ArrayList<String> userIds,ArrayList<String> userNames);
	}

	private selectBuddiesFragmentListener myListener;

	/**
	 * Besides users, this list holds one entry built from the map key "friends" or "nonfriends"
	 * ahead of each non-empty group.
	 */
	private ArrayList<User> searchResults = new ArrayList<User>();
	/**
	 * Kept parallel to selectedUserNames: the name at index i belongs to the id at index i, and
	 * every add and remove touches both lists.
	 */
	private ArrayList<String> selectedUserIds = new ArrayList<String>();
	private ArrayList<String> selectedUserNames = new ArrayList<String>();
	private EditText et_search_bud;
	private ListView listview;
	private SelectBuddiesAdapter adapter;
	private ImageView imgv_clear_search;
	private Activity activity;

	private static final String TAG = "SelectBuddies";

	private UiLifecycleHelper uiHelper;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement the listener; otherwise attaching fails with a
			// ClassCastException.
			myListener = (selectBuddiesFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement dataPasser"); 
		}
		// Kept for the UiLifecycleHelper and the WebDialog builder, which are given this activity
		// rather than the application context.
		this.activity=activity;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		myInflatedView = inflater.inflate(R.layout.jio_select_buddies, container,false);

		// The application context is used for adapters, toasts and the profile intent.
		context = getActivity().getApplicationContext();

		et_search_bud = (EditText)myInflatedView.findViewById(R.id.et_search_bud);
		imgv_clear_search = (ImageView)myInflatedView.findViewById(R.id.imgv_clear_search);
		listview = (ListView)myInflatedView.findViewById(R.id.listview);
		tv_selected_buddies = (TextView)myInflatedView.findViewById(R.id.tv_selected_buddies);
		ll_invite_friends  = (LinearLayout)myInflatedView.findViewById(R.id.ll_invite_friends);
		
		// The label stays hidden until at least one name is selected.
		tv_selected_buddies.setVisibility(View.GONE);
		listview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		// Selection marks are applied inside the async callback, using selectedUserIds as it
		// stands when the answer arrives.
		showDefaultSearchResults();		

		uiHelper = new UiLifecycleHelper(activity, null);
		uiHelper.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		// If buddies were already selected, extract the info from bundle
		// to initialise appropriate variables
		if (bundle != null) {
			// These keys must match the ones the caller used when it put the earlier selection
			// into the arguments.
			selectedUserIds=bundle.getStringArrayList("selected invitees ids");
			selectedUserNames=bundle.getStringArrayList("selected invitees names");
			displaySelectedUsers();
		}
		
		ll_invite_friends.setOnClickListener(new View.OnClickListener() {
	          @Override
	          public void onClick(View v) { 
	        	  checkForFacebookConnection();
	          }
			});
		
		imgv_clear_search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				et_search_bud.getText().clear();
				searchResults.clear();
				showDefaultSearchResults();							
			}
		});

		et_search_bud.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				final String searchTerm = et_search_bud.getText().toString();
				// Empty text restores the plain buddy list instead of calling the search function.
				if (searchTerm.equals(""))
					showDefaultSearchResults();
				else {
					// Call cloudcode function SearchBuddies with the search term
					HashMap<String, String> hm = new HashMap<String, String>();
					hm.put("search", searchTerm);
					// The answer is expected as a map whose keys "friends" and "nonfriends" each
					// hold a list of users.
					ParseCloud.callFunctionInBackground("SearchBuddies", hm, new FunctionCallback<Map<String, ArrayList<User>>>() {
						public void done(Map<String, ArrayList<User>>results, ParseException e) {
							// An answer for an older term is dropped, so the list follows the text.
							if (!searchTerm.equals(et_search_bud.getText().toString()))
								return;
							if (e == null) {
								if(!searchResults.isEmpty())
									searchResults.clear();
								// Two separate passes over the map put the friends group ahead of
								// the nonfriends group whatever order the map iterates in.
								for (Map.Entry<String, ArrayList<User>> entry : results.entrySet()) {
									if(entry.getKey().equals("friends") && !entry.getValue().isEmpty()){
										searchResults.add(new User(entry.getKey()));
										ArrayList<User> al = entry.getValue();
										for(int i=0; i<al.size();i++){
											User user = al.get(i);
											// Each flag is reset and then re-marked from
											// selectedUserIds, so rows reflect the current
											// selection rather than anything carried on the
											// returned objects.
											user.setSelected(false);
											user.setBuddy(true);
											if(!selectedUserIds.isEmpty()){
												if(isUserAlreadySelected(user.getObjectId()))
													user.setSelected(true);
											}
											searchResults.add(user);
										}
									}
								}
								for (Map.Entry<String, ArrayList<User>> entry : results.entrySet()) {
									if(entry.getKey().equals("nonfriends") && !entry.getValue().isEmpty()){
										searchResults.add(new User(entry.getKey()));
										// Non-friends are added as returned, without setting their
										// buddy or selected flags.
										searchResults.addAll(entry.getValue());
									}
								}	              
							} else {
								Log.e(TAG, "Error while calling cloud function SearchBuddies");
								Toast.makeText(context, "Cannot search buddies. Try again", Toast.LENGTH_SHORT).show();
							}
							// The adapter is rebuilt even after an error, so the list then shows
							// whatever searchResults still held.
							adapter = new SelectBuddiesAdapter(context, searchResults);
							listview.setAdapter(adapter);
						}
					});
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					final int position, final long id) {
				final User user = (User) parent.getItemAtPosition(position);
				final String objId = user.getObjectId();
				final String name = user.getName();

				// Only buddy rows toggle selection; every other row, including a group entry,
				// takes the profile branch.
				if(user.isBuddy()){
					final CheckBox checkbox = (CheckBox)view.findViewById(R.id.checkbox);
					if(user.isSelected()){
						// The name at the same place goes with the id, since two buddies may share
						// a name.
						for(int i=0;i<selectedUserIds.size();i++){
							// Removing at the same index keeps the id and name lists aligned.
							if(objId.equals(selectedUserIds.get(i))) {
								selectedUserIds.remove(i);
								selectedUserNames.remove(i);
							}
						}
						user.setSelected(false);
					} else {
						selectedUserIds.add(objId);
						selectedUserNames.add(name);
						user.setSelected(true);
					}

					// The listener is told after every toggle, so the host always holds the latest
					// full selection.
					myListener.selectedBuddies(selectedUserIds, selectedUserNames);  
					displaySelectedUsers();
					// Redraws the rows so each checkbox follows the changed selected flag.
					adapter.notifyDataSetChanged();					
				} else {
					Intent showProfileIntent;
					showProfileIntent = new Intent(context, ProfileOthers.class);
					showProfileIntent.putExtra("buddy_id", user.getObjectId());
					startActivity(showProfileIntent);
				}
			}
		});
		return myInflatedView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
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
	 * Joins every selected name with ", " after each one; for example, names Ann and Bo give "Ann,
	 * Bo, ". With no names the label is hidden and its text set to empty.
	 */
	private void displaySelectedUsers(){
		String userSelectedNames="";
		if(selectedUserNames.size()==0)
			tv_selected_buddies.setVisibility(View.GONE);
		else{
			tv_selected_buddies.setVisibility(View.VISIBLE);
			for(int i=0;i<selectedUserNames.size();i++){						
				userSelectedNames=userSelectedNames+ selectedUserNames.get(i)+", ";
				//TODO - INCREASE NUMBER OF SELECTED INVITEES DISPLAYED
			}
		}
		tv_selected_buddies.setText(userSelectedNames);
	}
	
	/**
	 * Fetches the current user's buddies and uses only the "friends" entry of the answer; it needs
	 * a logged-in Parse user, since its object id is sent as "who".
	 */
	public void showDefaultSearchResults() {
		// Call cloudcode function GetBuddies with the current user's ObjectID
		// GetBuddies - finds out the list of the current user's buddies
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("who", ParseUser.getCurrentUser().getObjectId());
		ParseCloud.callFunctionInBackground("GetBuddies", hm, new FunctionCallback<Map<String, ArrayList<User>>>() {			
			public void done(Map<String, ArrayList<User>> results, ParseException e) {		            
				if (e == null) {
					// A null answer without an error leaves the list as it was.
					if (results != null ) {	
						ArrayList<User> defaultSearchResults = new ArrayList<User>();
						for (Map.Entry<String, ArrayList<User>> entry : results.entrySet()) {
					          if(entry.getKey().equals("friends")){
					        	  ArrayList<User> al = entry.getValue();
					        	  for(int i=0;i<al.size();i++){
					        		  User user = al.get(i);
									  user.setSelected(false);
									  user.setBuddy(true);
									  if(!selectedUserIds.isEmpty()){
											if(isUserAlreadySelected(user.getObjectId()))
												user.setSelected(true);
										}
									  defaultSearchResults.add(user);
					        	  }
					        	  
					          }
						}						
						adapter = new SelectBuddiesAdapter(context, defaultSearchResults);
						listview.setAdapter(adapter);
					}					
				} else {
					Log.e(TAG, "Error while calling cloud function GetBuddies");
					Toast.makeText(context, "Cannot display buddy list. Try again.", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * Linear scan of the selected ids, stopping at the first match.
	 */
	private Boolean isUserAlreadySelected(String objectId){
		boolean userSelected=false;
		for(int i=0;i<selectedUserIds.size();i++){						
			if(objectId.equals(selectedUserIds.get(i))){
				userSelected=true;
				break;
			}
		}
		return userSelected;
	}

	/**
	 * Goes straight to the dialog when an opened active session exists. Otherwise it makes and
	 * registers a new session if there is none, opens it for reading with the permissions from
	 * resources, and only shows the dialog once a "me" request returns a user.
	 */
	private void checkForFacebookConnection(){
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) 
			sendRequestDialog();		
		else {	
			if (session == null) {
				session = new Session(context);
				Session.setActiveSession(session);  
			}

			Session.OpenRequest request = new Session.OpenRequest(getActivity());
			request.setPermissions(Arrays.asList(context.getResources().getStringArray(R.array.fb_permissions)));                                                    
			request.setCallback(new Session.StatusCallback() { 
				@Override
				public void call(Session session,SessionState state, Exception exception) {
					if (session.isOpened()) {
						Request.newMeRequest(session, new Request.GraphUserCallback() {
							@Override
							public void onCompleted(GraphUser user,Response response) {						                        				                        	                                                                
								if (user != null) 
									sendRequestDialog();
								else
									Toast.makeText(context, "Fail to connect to Facebook.", Toast.LENGTH_SHORT).show();
							}
						}).executeAsync();
					}
				}
			});                     
			// A session that is neither opened nor closed can be opened with the request directly;
			// a closed one goes through openActiveSession instead.
			if (!session.isOpened() && !session.isClosed()) 
				session.openForRead(request);
			else 
				Session.openActiveSession(getActivity(), true,new Session.StatusCallback() {
					// callback when session changes state  
					@Override 
					public void call(Session session,SessionState sessionState, Exception e) {
						if (session.isOpened()) {
							Request.newMeRequest(session, new Request.GraphUserCallback() {
								@Override
			                    public void onCompleted(GraphUser user, Response response) {
			                       if (user != null) 
			                    	   sendRequestDialog();		                                
			                       else
			                    	   Toast.makeText(context, "Fail to connect to Facebook.", Toast.LENGTH_SHORT).show();
			                    }
			                }).executeAsync();
		                }
		            }
		        });
			}
		}
	
	/**
	 * Shows the Facebook "apprequests" dialog. A cancel is ignored silently, any other error shows
	 * a toast, and a confirmation toast appears only when the result carries a request id.
	 */
	private void sendRequestDialog() {
		Bundle params = new Bundle();
		params.putString("message", "You are invited to Solrotor!");
		WebDialog requestsDialog = (
				new WebDialog.Builder(activity, Session.getActiveSession(), "apprequests",params))
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					@Override
					public void onComplete(Bundle values,FacebookException error) {
						if (error != null) {
							if (error instanceof FacebookOperationCanceledException)
								return;
							else 
								Toast.makeText(context, "Network Error", Toast.LENGTH_SHORT).show();
						} else {
							final String requestId = values.getString("request");
							if (requestId != null) 
								Toast.makeText(context, "Request sent", Toast.LENGTH_SHORT).show();				            	                                	
						}   
					}
				})
				.build();
		requestsDialog.show();
	}
	
}
