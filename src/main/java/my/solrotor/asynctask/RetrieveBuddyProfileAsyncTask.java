package my.solrotor.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.HashMap;
import java.util.Map;

import my.solrotor.parse.subclass.User;

/**
 * Loads one user's relationship flags and User object; params[0] must be that user's object id.
 */
public class RetrieveBuddyProfileAsyncTask extends AsyncTask<String, Void, BuddyProfile> {
    private final static String TAG = "RetrieveBuddyProfileAsyncTask";

    // This member variable will hold a reference to the listener
    // that is notified when this task completes.
    private OnRetrieveBuddyProfileCompleted listener;

    // This is an interface that will be implemented by the 
    // Activity that uses this AsyncTask. The OnRetrieveBuddyProfileCompleted
    // interface will force the implementing Activity to override
    // the onRetrieveBuddyProfileCompleted() method that will be called
    // when the background processing has been completed.
    public interface OnRetrieveBuddyProfileCompleted {
        void onRetrieveBuddyProfileCompleted(Map<String, Boolean> buddyRelationship, User buddy);
    }
    
    /**
     * Must be called before execute(), because onPostExecute calls the listener without a null
     * check.
     */
    public void setRetrieveBuddyProfileCompletedListener(OnRetrieveBuddyProfileCompleted listener) {
        // We save a reference to the listener, which needs to
        // implement OnRetrieveBuddyProfileCompleted.
        this.listener = listener;    
    }
    
    @Override
    protected void onPreExecute() {
        // This method executes on the UI main thread.
        super.onPreExecute();
    }

    @Override
    protected BuddyProfile doInBackground(String... params) {
        // This code executes in a worker thread; this is where
        // we should place our long running task that doesn't affect
        // the UI performance.
    	BuddyProfile buddyProfile = new BuddyProfile();
    	Map<String, Boolean> buddyRelationship = new HashMap<String, Boolean>();
        Map<String, String> parameters = new HashMap<String, String>();
		// The same id is the cloud function's "who" argument and the key for the User lookup
		// below.
		parameters.put("who", params[0]);		
		try {
			// This function is used to check if both themselves are following each other or are buddy to each other.
			buddyRelationship = ParseCloud.callFunction("FollowAndBuddy", parameters);
			// The profile's map is set only on success, so after a failure the listener gets null,
			// not the empty map created above.
			buddyProfile.setBuddyRelationship(buddyRelationship);
		} catch (ParseException e) {
			Log.e(TAG, "Error while calling cloud function FollowAndBuddy");
			e.printStackTrace();
		}	
		// This lookup runs even if the cloud call failed, so the listener may get a buddy with a
		// null relationship map, or the reverse.
		try {
			// Retrive this single user
			ParseQuery<User> query = ParseQuery.getQuery(User.class);
			User buddy = query.get(params[0]);
			
			buddyProfile.setBuddy(buddy);
		} catch (ParseException e2) {
			Log.e(TAG, "Error retriving this user from Parse.");                
            e2.printStackTrace();
		}
		
        return buddyProfile;
    }

    @Override
    protected void onPostExecute(BuddyProfile buddyProfile) {
        // The onPostExecute method receives the result of the execution
        // of the doInBackground() method.

        // Here we notify the listener that the background
        // processing has completed.
        this.listener.onRetrieveBuddyProfileCompleted(buddyProfile.getBuddyRelationship(), buddyProfile.getBuddy());
    }
}
