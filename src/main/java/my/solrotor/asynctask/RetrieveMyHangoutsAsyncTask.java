package my.solrotor.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import my.solrotor.parse.subclass.Banner;
import my.solrotor.parse.subclass.Post;

/**
 * Calls GetHangouts, then GetBanners, and packs both results with an error code into one Wrapper.
 */
public class RetrieveMyHangoutsAsyncTask extends AsyncTask<Void, Void, Wrapper> {
    private final static String TAG = "RetrieveMyHangoutsAsyncTask";
	public final static int NO_INTERNET_CONNECTION = -1;
	
	/**
	 * Filled by the "rsvped" pass before any post list is built, so that isHangoutRSVPed can mark
	 * each post.
	 */
	private ArrayList<String> RSVPedHangouts = new ArrayList<String>();
	
	/**
	 * Stays 0 unless a cloud call fails with CONNECTION_FAILED; a later successful call does not
	 * reset it.
	 */
	private int errorCode = 0;

    // This member variable will hold a reference to the listener
    // that is notified when this task completes.
    private OnRetriveMyHangoutsCompleted listener;

    // This is an interface that will be implemented by the 
    // Activity that uses this AsyncTask. The OnRetriveMyHangoutsCompleted
    // interface will force the implementing Activity to override
    // the onRetriveMyHangoutsCompleted() method that will be called
    // when the background processing has been completed.
    public interface OnRetriveMyHangoutsCompleted {
        void onRetriveMyHangoutsCompleted(ArrayList<Banner> banners, ArrayList<Post> hangouts, ArrayList<Post> moreHangouts, Boolean havePastHangouts, int errorCode);
    }
    
    public void setRetrieveMyHangoutsCompletedListener(OnRetriveMyHangoutsCompleted listener) {
        // We save a reference to the listener, which needs to
        // implement OnRetriveMyHangoutsCompleted.
        this.listener = listener;    
    }
    
    @Override
    protected void onPreExecute() {
        // This method executes on the UI main thread.
        super.onPreExecute();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Wrapper doInBackground(Void... arg0) {
        // This code executes in a worker thread; this is where
        // we should place our long running task that doesn't affect
        // the UI performance.
    	Map<String, Object> returnedHangout = new HashMap<String, Object>();
    	ArrayList<Post> hangouts = new ArrayList<Post>();
    	ArrayList<Post> moreHangouts = new ArrayList<Post>();
    	int pastHangoutCount = 0;
    	
		Map<String, Object> returnedBanner = new HashMap<String, Object>();
		ArrayList<Banner> banners = new ArrayList<Banner>();
        Map<String, Double> geoLatitudeLongitude = new HashMap<String, Double>();
        // Fixed coordinates are sent, no geo location is used
    	geoLatitudeLongitude.put("lat", 0.0);
    	geoLatitudeLongitude.put("long", 0.0);

    	try {
			// Retrive all the hangouts.
			returnedHangout = ParseCloud.callFunction("GetHangouts", new HashMap<String, Object>());
		} catch (ParseException e) {
			Log.e(TAG, "Error while calling cloud function GetHangouts");
			e.printStackTrace();
			
			// Verify error code (Internet Connection Error)
			if (e.getCode() == ParseException.CONNECTION_FAILED) {
				errorCode = NO_INTERNET_CONNECTION;
			}
		}
		
		// An empty map, including after a failed call, skips all hangout parsing, so both lists
		// stay empty and pastHangoutCount stays 0.
		if (returnedHangout.isEmpty() == false) {
			// Query for RSVPed hangout list 
			Set<Entry<String, Object>> set = returnedHangout.entrySet();
	        // Each key gets its own pass, so the order is rsvped, upcoming, others, more, past,
	        // whatever the map's iteration order.
	        for(Map.Entry<String, Object> entry: set){
	        	// At this point, the key of Map is "rsvped"/"upcoming"/"others"/"more"/"past"
	        	if (entry.getKey().equals("rsvped") && entry.getValue() != null) {
	            	// Ids of the hangouts with RSVP = true
	            	ArrayList<String> rsvpedHangoutList = (ArrayList<String>) entry.getValue();
	            	for (String str : rsvpedHangoutList) {
	            		RSVPedHangouts.add(str);
	            	}	            	
	        	}
	        }
			
			// Retrive upcoming hangouts.
			for(Map.Entry<String, Object> entry: set){
	        	// At this point, the key of Map is "rsvped"/"upcoming"/"others"/"more"/"past"
	        	if (entry.getKey().equals("upcoming") && entry.getValue() != null) {
	            	ArrayList<Post> upcomingList = (ArrayList<Post>) entry.getValue();	            	
	            	if (upcomingList.isEmpty() == false) {	            		
	            		// A Post built from "upcoming" goes ahead of the upcoming posts; it is
	            		// added only when that list has items.
	            		Post postForType = new Post("upcoming");	            		
	            		hangouts.add(postForType);

	            		for (Post upcoming : upcomingList) {	            			
	            			// The server's post object is changed in place, not copied.
	            			Post hangout = upcoming;
	            			hangout.setRSVP(isHangoutRSVPed(hangout.getObjectId()));
	            			
	            			hangouts.add(hangout);
	            		}
	            	}	            	
	        	}
	        }
			
			// Retrive other's hangouts.
			for(Map.Entry<String, Object> entry: set){
	        	// At this point, the key of Map is "rsvped"/"upcoming"/"others"/"more"/"past"
	        	if (entry.getKey().contains("others") && entry.getValue() != null) {
	            	// Matches any key that contains "others", so several such lists can each add
	            	// their own leading Post and posts.
	            	ArrayList<Post> otherList = (ArrayList<Post>) entry.getValue();          	
	            	if (otherList.isEmpty() == false) {
	            		Post postForNode = new Post("others");
	            		hangouts.add(postForNode);
	            		
	            		for (Post others : otherList) {
	            			Post hangout = others;
	            			hangout.setRSVP(isHangoutRSVPed(hangout.getObjectId()));
	            			
	            			hangouts.add(hangout);
	            		}
	            	}	            	
	        	}
	        }
			
			// Retrive more hangouts.
			for(Map.Entry<String, Object> entry: set){
	        	// At this point, the key of Map is "rsvped"/"upcoming"/"others"/"more"/"past"
	        	if (entry.getKey().equals("more") && entry.getValue() != null) {
	            	// More hangouts go to a separate list, with no leading Post.
	            	ArrayList<Post> moreList = (ArrayList<Post>) entry.getValue();	            		            	
	            	for (Post more: moreList) {
            			Post hangout = more;
            			hangout.setRSVP(isHangoutRSVPed(hangout.getObjectId()));
            			
	            		moreHangouts.add(hangout);	            		
	            	}	            	
	        	}
	        }			
			
			// Determine if have past hangout
			for(Map.Entry<String, Object> entry: set){
	        	// At this point, the key of Map is "rsvped"/"upcoming"/"others"/"more"/"past"
	        	if (entry.getKey().equals("past") && entry.getValue() != null) {
	            	// The "past" value must be an Integer; only whether it is above 0 is passed
	            	// on.
	            	pastHangoutCount = ((Integer)entry.getValue()).intValue();
	        	}
	        }			
		}	// end if
		
        // Banners are fetched even when GetHangouts failed, so a connection error from either call
        // sets errorCode.
        try {
        	// Retrive banners
        	returnedBanner = ParseCloud.callFunction("GetBanners", geoLatitudeLongitude);
        	
			if (returnedBanner.isEmpty() == false) {

				Set<Entry<String, Object>> set = returnedBanner.entrySet();
		        for(Map.Entry<String, Object> entry: set){
	                // At this point, the key of Map is "banners"
		        	if (entry.getKey().equals("banners")) {
		        		
			    		// The "banners" value must be a list of Banner objects.
			    		ArrayList<Banner> bannerList = (ArrayList<Banner>)entry.getValue();
			    		if (bannerList.isEmpty() == false) {
				            for (Banner banner : bannerList) {
				            	banners.add(banner);
				            }
			    		}
		        	}
		        }	
			}
		} catch (ParseException e1) {
			Log.e(TAG, "Error while calling cloud function GetBanners");
			e1.printStackTrace();
			
			// Verify error code (Internet Connection Error)
			if (e1.getCode() == ParseException.CONNECTION_FAILED) {
				errorCode = NO_INTERNET_CONNECTION;
			}
		}
		
		
		Wrapper wrapper = new Wrapper();
		
		wrapper.setHangouts(hangouts);
		wrapper.setMoreHangouts(moreHangouts);
		// havePastHangouts stays false when the count is 0 or the "past" key is missing.
		if (pastHangoutCount > 0) {
			wrapper.setHavePastHangouts(true);
		}
		
		wrapper.setBanners(banners);
		wrapper.setErrorCode(errorCode);
		
        return wrapper;        
    }
    
    /**
     * The listener must be set before execute(); it is called without a null check.
     */
    @Override
    protected void onPostExecute(Wrapper wrapper) {
        // The onPostExecute method receives the result of the execution
        // of the doInBackground() method.

        // Here we notify the listener that the background
        // processing has completed.
        this.listener.onRetriveMyHangoutsCompleted(
        		wrapper.getBanners(),
        		wrapper.getHangouts(),
        		wrapper.getMoreHangouts(),
        		wrapper.havePastHangouts(),
        		wrapper.getErrorCode());
    }
    

    /**
     * Linear scan over the RSVPed ids; it returns false for every post when "rsvped" was missing
     * or empty. hangoutId must not be null.
     */
    private boolean isHangoutRSVPed(String hangoutId) {
    	boolean isRsvped;
    	
    	for (int i = 0 ; i < RSVPedHangouts.size() ; i++) {
    		if (hangoutId.equals(RSVPedHangouts.get(i))) {
    			isRsvped = true;
    			return isRsvped;    			
    		}
    	}    	
    	isRsvped = false;
    	return isRsvped;
    }
}
