/*
 * Shows users recommended by the Parse cloud function GetRecommendedFollows and marks those the
 * current user already follows. A background task first reads the user's following relation into
 * followingIds; its onPostExecute then calls populateListview. populateListview compares each
 * recommended user's object id against those ids and hands the flagged list to a new
 * RecommendFollowsAdapter. The Next menu action opens RingChooser when the SkipFindBuddies extra
 * is true, and RecommendBuddies otherwise. A RESULT_OK coming back from either screen finishes
 * this one with RESULT_OK too.
 */
package my.solrotor.module.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import my.solrotor.R;
import my.solrotor.parse.subclass.User;

public class RecommendFollows extends Activity {
	private static final String TAG = "RecommendFollows";
    /**
     * Request codes that tell onActivityResult which of the two screens started from the Next
     * action has returned.
     */
    private static final int RecommendBuddies_ACTIVITY = 1;
    private static final int RingChooser_ACTIVITY = 2;
	private ListView listview;
	private ProgressBar progressBar;
	private Context context;
	private ArrayList<String> followingIds = new ArrayList<String>();
    /**
     * Set from the SkipFindBuddies extra; stays false when the extra is absent.
     */
    private boolean isSkip = false; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_recommend_follows);
		
		context = this;		
		listview = (ListView) findViewById(R.id.listview);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
        
		Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("SkipFindBuddies")) {
            isSkip = extras.getBoolean("SkipFindBuddies", false);
        }
		
		View header = getLayoutInflater().inflate(R.layout.listview_header_recommend_follow, null);	
	    listview.addHeaderView(header, null, false);

	    // get following id
    	ParseUser currentUser = ParseUser.getCurrentUser();
    	RetrieveMyFollowingAsyncTask task = new RetrieveMyFollowingAsyncTask();
    	// Passes the following relation to the task, which runs the query off the UI thread.
    	task.execute(((User) currentUser).getFollowing());
	}
	
	private void populateListview(){
		// call recommend follow cloud function ...
		Map<String, String> data = new HashMap<String, String>();
	    ParseCloud.callFunctionInBackground("GetRecommendedFollows", data, new FunctionCallback<ArrayList<User>>() {
	        public void done(ArrayList<User> recommendedFollows, ParseException e) {
	        	
	            if (e == null) {	   	            	
	            	// The spinner is hidden only on success; on error it stays visible and a toast
	            	// is shown instead.
	            	progressBar.setVisibility(View.GONE);	            	
	            	if(recommendedFollows != null){
	            		ArrayList<User> users = new ArrayList<User>();	   	            		
                        for(int i = 0; i<recommendedFollows.size(); i++){	            		
        	                User user = recommendedFollows.get(i);        	                
        	                // Each user starts as not followed, so the flag comes only from the
        	                // match loop below. For example, with followingIds [a, b], a
        	                // recommended user with id b becomes followed=true.
        	                user.setFollowed(false);
        	                String fbuid = recommendedFollows.get(i).getObjectId();
        	                for(int j = 0; j<followingIds.size(); j++){
        	                	if(fbuid.equals(followingIds.get(j))){
        	                		user.setFollowed(true);
        	                		break;
        	                	}        	                	
        	                }
        	                users.add(user);	            		
                        }		            		
	            		
	            		// A null result from the cloud function leaves the list without an
	            		// adapter.
	            		RecommendFollowsAdapter adapter = new RecommendFollowsAdapter(context, users);		    	
	    		    	listview.setAdapter(adapter);
	                }
	            	
	            } else {
	            	Log.e(TAG, "Error while calling cloud function GetRecommendedFollows");
	            	e.printStackTrace();
	            	Toast.makeText(context, "Cannot show recommended follows. Please try again.", Toast.LENGTH_SHORT).show();
	            }
	        }
	    });
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case RecommendBuddies_ACTIVITY:
                if (resultCode == Activity.RESULT_OK) {
                    // Passes RESULT_OK back to whatever started this screen and closes it.
                    this.setResult(Activity.RESULT_OK, null);
                    finish();
                }

                break;
            case RingChooser_ACTIVITY:
                // Any result other than RESULT_OK leaves this screen open, so the user can choose
                // Next again.
                if(resultCode == Activity.RESULT_OK) {

                    this.setResult(Activity.RESULT_OK, null);
                    finish();
                }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.next, menu);
        // Returning true makes the inflated Next menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_next:
                // The extra read in onCreate decides which screen comes next.
                if(isSkip)
                {
                    Intent i = new Intent(this, RingChooser.class);
                    startActivityForResult(i, RingChooser_ACTIVITY);
                }
                else{
                    Intent i = new Intent(this, RecommendBuddies.class);
                    startActivityForResult(i, RecommendBuddies_ACTIVITY);
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    public class RetrieveMyFollowingAsyncTask extends AsyncTask<ParseRelation<User>, Void, ArrayList<User>> {

        @Override
        protected ArrayList<User> doInBackground(ParseRelation<User>... parseRelFollowing) {

            // query the people I follow
            ArrayList<User> following = new ArrayList<User>();
            // Only the first relation passed to execute is queried.
            ParseQuery<User> query = parseRelFollowing[0].getQuery();
            try {
                following = (ArrayList<User>) query.find();
            } catch (ParseException e) {
                // On failure the empty list is returned, so the recommendations still load with
                // none marked as followed.
                e.printStackTrace();
                Log.d(TAG, "Fail to retrive the people I followed.");
            }
            return following;
        }

        @Override
        protected void onPostExecute(ArrayList<User> following){
            // add following ids to followingIds list
            for(int i = 0; i<following.size(); i++){
                // Collects object ids, which populateListview matches against each recommended
                // user.
                followingIds.add(following.get(i).getObjectId());
            }
            // load recommended follows
            populateListview();
        }
    }
}
