/*
 * Loads the signed-in user's buddies and outgoing buddy requests on a background task, then asks
 * Facebook for the user's friends and lists those who also have an app account. The task's
 * onPostExecute fills buddyIds and buddyRequestIds before it calls populateListview, so the
 * Facebook callbacks always see both lists complete. The Graph friend ids become a Parse query on
 * fbuid. The matching users are appended to fbFriends, the list the adapter was built on. Each one
 * is flagged as a buddy, a requested buddy or neither before the adapter is notified.
 */
package my.solrotor.module.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

import my.solrotor.R;
import my.solrotor.parse.subclass.BuddyRequest;
import my.solrotor.parse.subclass.User;
import my.solrotor.util.SolrotorUtil;

public class RecommendBuddiesSingleActivity extends Activity {
	
	private static final String TAG = "RecommendBuddiesSingleActivity";
    private static final int RingChooser_ACTIVITY = 1;
    private Activity activity;
	private ListView listview;
	private ProgressBar progressBar;
	private View header;
	private TextView tv_fb_friends;
	private ImageView imgv_fb;
	private Context context;
    private RecommendBuddiesAdapter adapter;
	/**
	 * Object ids of the current user's buddies. Filled only in onPostExecute and read by isBuddy.
	 */
	private ArrayList<String> buddyIds = new ArrayList<String>();
	/**
	 * Object ids of the users the current user has sent a buddy request to, taken from each
	 * request's toWho.
	 */
	private ArrayList<String> buddyRequestIds = new ArrayList<String>();
	/**
	 * Facebook ids returned by the Graph friends request, used as the whereContainedIn filter on
	 * fbuid.
	 */
	private ArrayList<String> fbFriendIds = new ArrayList<String>();		
	/**
	 * The same list instance backs the adapter, so addAll followed by notifyDataSetChanged shows
	 * the rows without building a new adapter.
	 */
	private ArrayList<User> fbFriends = new ArrayList<User>();
	private User currentUser;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_recommend_buddies);	
		activity = this;
		context = this;
		listview = (ListView) findViewById(R.id.listview);			 		 
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		
		// create header for connect facebook
		header = getLayoutInflater().inflate(R.layout.listview_header_recommend_buddies, null);
		tv_fb_friends = (TextView) header.findViewById(R.id.tv_fb_friends);
		imgv_fb = (ImageView) header.findViewById(R.id.imgv_fb);
		// Passing false as isSelectable keeps the Facebook header from being clickable as a list
		// item.
		listview.addHeaderView(header, null, false);
		
		// RecommendBuddies adapter
		adapter = new RecommendBuddiesAdapter(context, fbFriends);
		// The adapter starts with an empty list and is only filled once the Facebook and Parse
		// lookups finish.
		listview.setAdapter(adapter);
        
		// click to connect facebook
		imgv_fb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                SolrotorUtil.checkForFacebookConnection(activity, context);
			}

		});
				
		currentUser = (User) ParseUser.getCurrentUser();
		// Retrieve buddies and buddy request
    	RetrieveBuddiesAsyncTask task = new RetrieveBuddiesAsyncTask();
    	// The friends relation may be null; doInBackground then skips the buddy query and still
    	// loads requests.
    	task.execute(currentUser.getFriends());
    		
	}
	
	 @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data) {
	        // Forwards activity results to the active Facebook session so a login started from the
	        // header can complete; nothing happens when there is no session.
	        Session session = Session.getActiveSession();
	        if (session != null) {
	            session.onActivityResult(this, requestCode, resultCode, data);
	        }
	        super.onActivityResult(requestCode, resultCode, data);
	 }	
	
	/**
	 * Runs two asynchronous steps: a Graph request for the user's friends, then a Parse query for
	 * users whose fbuid matches any of them. For example, if Facebook returns three friends and
	 * two have accounts, two rows are added.
	 */
	private void populateListview(){
        Request request = Request.newMyFriendsRequest(
        		Session.getActiveSession(),
                new Request.GraphUserListCallback() {
                	@Override
                	public void onCompleted(List<GraphUser> users, Response response) {
                		// When users is non-null but empty, the list is shown and the spinner
                		// hidden, with the header text left unchanged.
                		if (users != null) {               			
	                		if(!users.isEmpty()){
	                			for(GraphUser u : users){
	                				fbFriendIds.add(u.getId());
	                			}
	                			
	                			ParseQuery<User> query = ParseQuery.getQuery(User.class);
	                			query.whereContainedIn("fbuid", fbFriendIds);
	                			query.findInBackground(new FindCallback<User>(){
	                				@Override
	                				public void done(List<User> objects, ParseException e) {	                
	                					progressBar.setVisibility(View.GONE);
	                					if(e == null){
                            				// If no app users match, the header text is not
                            				// switched and the list visibility is not changed
                            				// here.
                            				if(objects != null && !objects.isEmpty()){
			                					fbFriends.addAll(objects);
			                					for(int i = 0; i<fbFriends.size(); i++){
			                						User fbFriend = fbFriends.get(i);
			                						String fbFriendId = fbFriend.getObjectId();
			                						// Buddy status is checked first, so an id found in
			                						// both lists ends up as buddy=true and
			                						// requested=false.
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
			                					
		                						// The header text changes only when at least one
		                						// Facebook friend has an account.
		                						tv_fb_friends.setText(context.getResources().getString(R.string.has_solrotor_fb_friends));
			                					adapter.notifyDataSetChanged();
			                					listview.setVisibility(View.VISIBLE);
	                						}
	                					}else{
	                						listview.setVisibility(View.VISIBLE);
	                						Log.e(TAG, "Fail to retrive users based on their fbuid.");
	                						e.printStackTrace();
	                					}
	                				}
	            				});
	                		}else{
	                			listview.setVisibility(View.VISIBLE);
	                			progressBar.setVisibility(View.GONE);
	                		}
                		} else if (response.getError() != null) {                			
                			progressBar.setVisibility(View.GONE);
                			listview.setVisibility(View.VISIBLE);
                			// Both authentication error categories are only logged; no session
                			// reopen or retry happens here.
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
	 * Linear scan of buddyIds for an exact object-id match, so each friend costs one pass over the
	 * buddy list.
	 */
	private boolean isBuddy(String fbFriendId){
		boolean flag = false;
		for(int i = 0; i<buddyIds.size(); i++){
			if(fbFriendId.equals(buddyIds.get(i))){
				flag = true;
				break;
			}
		}
		return flag;
	}
	
	/**
	 * Same scan as isBuddy, over the ids of users the current user has sent requests to.
	 */
	private boolean isBuddyRequested(String fbFriendId){
		boolean flag = false;
		for(int i = 0; i< buddyRequestIds.size(); i++){
			if(fbFriendId.equals(buddyRequestIds.get(i))){
				flag = true;
				break;
			}
		}
		return flag;
	}
	
	/**
	 * Carries both query results out of doInBackground as one return value for onPostExecute.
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
	
    private class RetrieveBuddiesAsyncTask extends AsyncTask<ParseRelation<User>, Void, MyBuddyInfo>{
    	@Override
    	protected MyBuddyInfo doInBackground(ParseRelation<User>... parseRelFriends) {    		
    		ArrayList<User> myBuddies = new ArrayList<User>();
    		ArrayList<BuddyRequest> myBuddyRequest = new ArrayList<BuddyRequest>();

    		// A null relation leaves myBuddies empty rather than failing the task.
    		if(parseRelFriends[0] != null){
	    		ParseQuery<User> query = parseRelFriends[0].getQuery();
	    		query.include("objectId");
	    		try {
					myBuddies = (ArrayList<User>) query.find();
				} catch (ParseException e) {
					// Without it every friend would look addable, so the task gives null.
					e.printStackTrace();
					Log.d(TAG, "Fail to retrive my buddy list.");
					return null;
				}
    		}

    		// Load my buddy request
	    	ParseQuery<BuddyRequest> query = ParseQuery.getQuery(BuddyRequest.class);
	    	// Fetches the user each request points to along with the request, so onPostExecute can
	    	// read getToWho directly.
	    	query.include("toWho");
	    	// Only requests sent by the current user are loaded; requests sent to them are not
	    	// considered.
	    	query.whereEqualTo("fromWho", currentUser);
			try {
				myBuddyRequest = (ArrayList<BuddyRequest>) query.find();
			} catch (ParseException e) {
				e.printStackTrace();
				Log.d(TAG, "Fail to retrive my buddy request list.");
				// Returning null tells onPostExecute that loading failed.
				return null;
			}	    	
			
			MyBuddyInfo myBuddyInfo = new MyBuddyInfo();
			myBuddyInfo.setMyBuddyRequest(myBuddyRequest);
			myBuddyInfo.setMyBuddies(myBuddies);
			return myBuddyInfo;
    	}
    	
    	@Override
    	protected void onPostExecute(MyBuddyInfo myBuddyInfo){
    		// Without the buddy and request lists no friend is offered for adding.
    		if (myBuddyInfo == null) {
    			progressBar.setVisibility(View.GONE);
    			// populateListview is not reached on this path, so the Facebook lookup never runs
    			// and the list stays empty.
    			Toast.makeText(context, "Cannot load your buddies. Try again.", Toast.LENGTH_SHORT).show();
    			return;
    		}
    		
    		ArrayList<User> myBuddies = myBuddyInfo.getMyBuddies();
    		ArrayList<BuddyRequest> myBuddyRequest = myBuddyInfo.getMyBuddyRequest();
		
	    	// add buddies to buddyIds list
    		for(int i = 0; i<myBuddies.size(); i++){
    			buddyIds.add(myBuddies.get(i).getObjectId());
    		}
    		
    		// for each buddy request, check if I have send request to the person
			for(int i = 0; i<myBuddyRequest.size(); i++){
				User toWho = myBuddyRequest.get(i).getToWho();				
				// Requests without a toWho user are skipped and add no id.
				if(toWho != null){
					buddyRequestIds.add(toWho.getObjectId());
				}
			}
			
    		// get if my friends is in solrotor
    		populateListview();
    	}
    }
}
