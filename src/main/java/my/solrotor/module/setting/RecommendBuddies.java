/*
 * Builds the page's list in a fixed order. onCreate starts RetrieveBuddiesAsyncTask, which in the
 * background loads the signed-in user's buddies and the buddy requests they sent; onPostExecute
 * turns both into id lists and only then calls populateListview. That method asks Facebook for the
 * user's friends, finds the Parse users whose fbuid matches, and flags each as buddy or requested
 * by looking up its objectId in the two id lists, which must therefore be filled first. The
 * adapter shares the fbFriends list, so notifyDataSetChanged shows the flagged users.
 */
package my.solrotor.module.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import my.solrotor.R;
import my.solrotor.parse.subclass.BuddyRequest;
import my.solrotor.parse.subclass.User;

/**
 * Lists Facebook friends who have a Solrotor account, each marked as buddy, requested or addable.
 * The header icon sends Facebook invites, and the next action opens RingChooser.
 */
public class RecommendBuddies extends Activity{
	
	private final static String TAG = "RecommendBuddies";
	/**
	 * Request code for RingChooser; onActivityResult finishes this screen only when a result with
	 * this code comes back OK.
	 */
	private static final int RingChooser_ACTIVITY = 1;
	
	private Context context;
	private User currentUser;
	/**
	 * Parse objectIds of the user's buddies, filled in onPostExecute and scanned by isBuddy.
	 */
	private ArrayList<String> buddyIds  = new ArrayList<String>();
	/**
	 * Parse objectIds of the users this user has sent a buddy request to, filled in onPostExecute.
	 */
	private ArrayList<String> buddyRequestIds  = new ArrayList<String>();
	/**
	 * Facebook ids of the user's friends, used as the fbuid filter of the Parse query.
	 */
	private ArrayList<String> fbFriendIds  = new ArrayList<String>();
	/**
	 * Matched Parse users, shared with the adapter, so the list is only added to in place and
	 * never replaced.
	 */
	private ArrayList<User> fbFriends  = new ArrayList<User>();
	private ListView listview;
	private ProgressBar progressBar;
	private TextView tv_fb_friends;
	private ImageView imgv_fb;
	private View header;
	private RecommendBuddiesAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_recommend_buddies);
		
		context = this;
		
		listview = (ListView)findViewById(R.id.listview);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		header = getLayoutInflater().inflate(R.layout.listview_header_recommend_buddies, null);
		tv_fb_friends = (TextView)header.findViewById(R.id.tv_fb_friends);
		imgv_fb = (ImageView)header.findViewById(R.id.imgv_fb);
		// The header is added before setAdapter, which older Android versions require, and is
		// marked not selectable, so it takes no list clicks. The Facebook icon inside it has its
		// own listener.
		listview.addHeaderView(header, null, false);
		
		adapter = new RecommendBuddiesAdapter(context, fbFriends);
		listview.setAdapter(adapter);
		
		imgv_fb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				checkForFacebookConnection();
				
			}
		});
		
		currentUser = (User)ParseUser.getCurrentUser();
		
		// The relation from getFriends is the task's only argument; a null relation gives an empty
		// buddy list rather than an error.
		RetrieveBuddiesAsyncTask task = new RetrieveBuddiesAsyncTask();
		task.execute(currentUser.getFriends());
	}

	/**
	 * Called only after the buddy and request ids are collected. The progress bar is hidden once
	 * Facebook answers with a list or an error, and the header text changes only when at least one
	 * friend has a Solrotor account.
	 */
	private void populateListview(){
		Request request = Request.newMyFriendsRequest(Session.getActiveSession(), new Request.GraphUserListCallback() {
		    @Override
		    public void onCompleted(List<GraphUser> users, Response response) {
		        if (users != null) {
		        	if(!users.isEmpty()){
		        		for (GraphUser user : users) {
			        		fbFriendIds.add(user.getId());
			        	}
		        		
		        		ParseQuery<User> query = ParseQuery.getQuery(User.class);
			        	// Matches Parse users whose stored fbuid is one of the friends' Facebook
			        	// ids; friends without an account do not come back.
			        	query.whereContainedIn("fbuid", fbFriendIds);
			        	query.findInBackground(new FindCallback<User>() {
							public void done(List<User> users, ParseException e) {
								progressBar.setVisibility(View.GONE);
								if (e == null) {
									if(users!=null&& !users.isEmpty()){
										fbFriends.addAll(users);
										// Buddy is checked before requested, so a user found in
										// both id lists shows as a buddy. Both flags are set in
										// every branch, so neither keeps an old value.
										for(int i=0; i<fbFriends.size();i++){
											User fbFriend = fbFriends.get(i);
											String fbFriendId = fbFriend.getObjectId();
											
											//if the friend is already in your buddy list
											if(isBuddy(fbFriendId)){
												fbFriend.setBuddy(true);
												fbFriend.setBuddyRequested(false);
											}else if(isBuddyRequested(fbFriendId)){
												fbFriend.setBuddyRequested(true);
												fbFriend.setBuddy(false);
											}else{
												fbFriend.setBuddy(false);
												fbFriend.setBuddyRequested(false);
											}
											
										}
										
										tv_fb_friends.setText(context.getResources().getString(R.string.has_solrotor_fb_friends));
										adapter.notifyDataSetChanged();
										listview.setVisibility(View.VISIBLE);
									}
								} else {
									listview.setVisibility(View.VISIBLE);
									Log.e(TAG, "Fail to retrive users based on their fbuid.");
									e.printStackTrace();
								}
							}
						});
		        	}else{
		        		// Facebook returned an empty friend list, so there is nothing to look up
		        		// and the Parse query is skipped.
		        		listview.setVisibility(View.VISIBLE);
		        		progressBar.setVisibility(View.GONE);
		        	}
		        	
		        } else if (response.getError() != null) {
		        	progressBar.setVisibility(View.GONE);
		        	listview.setVisibility(View.VISIBLE);
		        	// Session errors and other errors are only logged; the page keeps whatever
		        	// list it has.
		        	if ((response.getError().getCategory() == FacebookRequestError.Category.AUTHENTICATION_RETRY)
		        	 || (response.getError().getCategory() == FacebookRequestError.Category.AUTHENTICATION_REOPEN_SESSION)) {
		        	        Log.d(TAG, "The facebook session was invalidated.");
		        	    } else {
		        	        Log.d(TAG, "Some other error: " + response.getError().getErrorMessage());
		        	    }
		        }
		    }
		});

		request.executeAsync();
	}
	
	/**
	 * Linear scan comparing Parse objectIds. With n matched friends and m buddies, the flagging
	 * loop makes up to n × m comparisons; for example, 20 friends and 50 buddies give at most
	 * 1000.
	 */
	private boolean isBuddy(String fbFriendId){
		boolean result = false;
		for(int i=0; i<buddyIds.size();i++){
			if(fbFriendId.equals(buddyIds.get(i))){
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	private boolean isBuddyRequested(String fbFriendId){
		boolean result = false;
		for(int i=0; i<buddyRequestIds.size();i++){
			if(fbFriendId.equals(buddyRequestIds.get(i))){
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The Facebook session gets the result first so a login started from
		// checkForFacebookConnection can finish. A null session means none was opened.
		Session session = Session.getActiveSession();
	    if (session != null){
	    	session.onActivityResult(this, requestCode, resultCode, data);
	    }
        super.onActivityResult(requestCode, resultCode, data);
        
        if (requestCode == RingChooser_ACTIVITY && resultCode == Activity.RESULT_OK) {
        	
        	// A confirmed RingChooser closes this screen too and passes RESULT_OK, with no data,
        	// to whoever started it.
        	setResult(Activity.RESULT_OK, null);
        	finish();
            
       }
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.next, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

	    boolean handled = true;
	    switch (item.getItemId()) {
	        case R.id.action_next:

	            Intent i = new Intent(this, RingChooser.class);
	        	startActivityForResult(i, RingChooser_ACTIVITY);

	            break;
	        default:
	            handled = super.onOptionsItemSelected(item);
	    }

	    return handled;
	}
	
	/**
	 * Runs the two Parse queries off the main thread with blocking find calls, then hands both
	 * lists to onPostExecute on the main thread, where the shared id lists are written.
	 */
	private class RetrieveBuddiesAsyncTask extends AsyncTask<ParseRelation<User>, Void, MyBuddyInfo>{

		@Override
		protected MyBuddyInfo doInBackground(ParseRelation<User> ... parseRelFriends) {
			
			ArrayList<User> myBuddies  = new ArrayList<User>();
			try{
				if(parseRelFriends[0]!=null){
					ParseQuery<User> query = parseRelFriends[0].getQuery();
					query.include("objectId");
					myBuddies = (ArrayList<User>)query.find();
				}
			}catch(ParseException e){
				e.printStackTrace();
				Log.d(TAG, "Fail to retrive my buddy list.");
			}
			
			//find buddy request I sent
			ArrayList<BuddyRequest> myBuddyRequest  = new ArrayList<BuddyRequest>();
			try{
				ParseQuery<BuddyRequest> query = ParseQuery.getQuery(BuddyRequest.class);
				// include makes getToWho in onPostExecute return the linked user with its fields
				// rather than a bare pointer.
				query.include("toWho");
				query.whereEqualTo("fromWho", currentUser);
				myBuddyRequest = (ArrayList<BuddyRequest>)query.find();
			}catch(ParseException e){
				e.printStackTrace();
				Log.d(TAG, "Fail to retrive my buddy request list.");
			}
			
			MyBuddyInfo myBuddyInfo = new MyBuddyInfo();
			myBuddyInfo.setMyBuddyRequest(myBuddyRequest);
			myBuddyInfo.setMyBuddies(myBuddies);
			
			return myBuddyInfo;
		}
		
		@Override
		protected void onPostExecute(MyBuddyInfo myBuddyInfo) {
			
			ArrayList<User> myBuddies = myBuddyInfo.getMyBuddies();
			ArrayList<BuddyRequest> myBuddyRequest = myBuddyInfo.getMyBuddyRequest();
			
			//collect ids of my buddies
			for(int i=0;i<myBuddies.size();i++){
				buddyIds.add(myBuddies.get(i).getObjectId());
			}
			
			//collect ids of requested buddies
			for(int i=0;i<myBuddyRequest.size();i++){
				User toWho = myBuddyRequest.get(i).getToWho();
				// Requests whose toWho is missing are skipped.
				if(toWho!=null){
					buddyRequestIds.add(toWho.getObjectId());
				}
			}
			
			//retrieve fb friends using facebook api
			populateListview();
	    }
		
	}
	
	/**
	 * Carries both query results from doInBackground to onPostExecute; each list starts empty, so
	 * a getter never returns null even if its setter is not called.
	 */
	private class MyBuddyInfo{
		private ArrayList<User> myBuddies = new ArrayList<User>();
		private ArrayList<BuddyRequest> myBuddyRequest = new ArrayList<BuddyRequest>();
		
		private ArrayList<User> getMyBuddies() {
			return myBuddies;
		}
		private void setMyBuddies(ArrayList<User> myBuddies) {
			this.myBuddies = myBuddies;
		}
		private ArrayList<BuddyRequest> getMyBuddyRequest() {
			return myBuddyRequest;
		}
		private void setMyBuddyRequest(ArrayList<BuddyRequest> myBuddyRequest) {
			this.myBuddyRequest = myBuddyRequest;
		}
		
	}
	
	/**
	 * Opens a Facebook session if needed and then shows the invite dialog. With an open session it
	 * goes straight to the dialog; otherwise a missing session is created and made active, and the
	 * login outcome arrives through a status callback.
	 */
	private void checkForFacebookConnection(){
		Session session = Session.getActiveSession();
	    if (session == null || !session.isOpened()) {
	    	if(session==null){
	    		session = new Session(this);
				Session.setActiveSession(session);
	    	}
			
	    	Session.OpenRequest request = new Session.OpenRequest(this);
	    	request.setPermissions(Arrays.asList(context.getResources().getStringArray(R.array.fb_permissions)));
			request.setCallback(new Session.StatusCallback() {
				
				@Override
				public void call(Session session, SessionState state,
						Exception exception) {
					if (session.isOpened()) {
						// Once the session is open, a me request confirms the connection before
						// the dialog is shown; if no user comes back, a toast is shown instead.
						Request.newMeRequest(session, new Request.GraphUserCallback() {
								public void onCompleted(GraphUser user, Response response) {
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
			
			// A session that is neither opened nor closed is opened for read with the permissions
			// from the fb_permissions array. Otherwise openActiveSession is used, with login UI
			// allowed and no explicit permission list.
			if (!session.isOpened() && !session.isClosed()) {
				session.openForRead(request);
	        } else {
	        	Session.openActiveSession(this, true, new Session.StatusCallback() {

				      // callback when session changes state
				      @Override
				      public void call(Session session, SessionState state, Exception exception) {
				    	  if (session.isOpened()) {
								Request.newMeRequest(session, new Request.GraphUserCallback() {
										public void onCompleted(GraphUser user, Response response) {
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
	    }else{
	    	sendRequestDialog();
	    }
	}
	
	/**
	 * Shows Facebook's apprequests dialog with a fixed invite message. Cancelling is silent, any
	 * other error shows a toast, and success shows a toast only when the result carries a request
	 * id.
	 */
	private void sendRequestDialog() {
	    Bundle params = new Bundle();
	    params.putString("message", "You are invited to Solrotor!");
	    WebDialog requestsDialog = (
	        new WebDialog.Builder(this, Session.getActiveSession(), "apprequests", params))
	            .setOnCompleteListener(new WebDialog.OnCompleteListener() {

	                @Override
	                public void onComplete(Bundle values,
	                    FacebookException error) {
	                        if (error != null) {
	                            if (error instanceof FacebookOperationCanceledException) {
	                                //user cancel the request
	                            } else {
	                            	Toast.makeText(context, "Network Error", Toast.LENGTH_SHORT).show();
	                            }
	                        } else {
	                            final String requestId = values.getString("request");
	                            if (requestId != null) {
	                                Toast.makeText(context, "Request sent", Toast.LENGTH_SHORT).show();
	                            }
	                        }   
	                    }

	            })
	            .build();
	        requestsDialog.show();
	}
}
