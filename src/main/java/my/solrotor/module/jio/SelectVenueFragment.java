/*
 * Lets the user pick a venue from places found near the device, or name a custom one from the
 * search text. Every search (on start, tapping refresh, the search key, each text change, the
 * clear button) goes through searchIfGpsIsEnabled, which either builds a URL and starts a
 * ServerFetchAsyncTask or shows the nearby-search prompt. The shared flag isDefaultSearchResults
 * decides whether the query includes the typed text and whether a custom entry is put first in the
 * results. The chosen venue is kept as a JSON string and passed to the hosting activity through
 * selectVenueFragmentListener, which onAttach requires.
 */
package my.solrotor.module.jio;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import my.solrotor.R;
import my.solrotor.asynctask.ServerFetchAsyncTask;
import my.solrotor.util.GPSTracker;
import my.solrotor.util.JSONParser;
import my.solrotor.util.SelectVenueAdapter;
import my.solrotor.util.SolrotorUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectVenueFragment extends Fragment {
	private View myInflatedView;
	private Context context;
	private ListView listview;
	private ProgressBar progressBar;
	private TextView tv_selected_venue;
	private ImageView imgv_remove_venue;
	private EditText et_search;
	private Button btn_search, btn_clear_search;
	private RelativeLayout rl_selected_venue_info;
	
	private Animation slide_down;
	private Animation slide_up;
	private LinearLayout ll_search_nearby;
	private RelativeLayout rl_tap_to_refresh;
	
	private ServerFetchAsyncTask.OnServerFetchCompleted listener;
	private selectVenueFragmentListener myListener;
	/**
	 * True means search without the typed text; it is set before each search call and read both
	 * when the URL is built and when results arrive.
	 */
	private boolean isDefaultSearchResults = true;
	private static final String TAG = "SelectVenue";
	private static final String EMPTY_STRING = "";
	
	/**
	 * JSON string of the chosen venue; an empty string means no venue is chosen.
	 */
	private String selectedVenue = "";
	private String selectedVenueName = "";
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The host activity receives every selection through this cast, so a host without the
			// interface fails as soon as the fragment is attached.
			myListener = (selectVenueFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement dataPasser");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
			
		myInflatedView = inflater.inflate(R.layout.select_venue,
				container, false);
		context = getActivity().getApplicationContext();
		
		listview = (ListView) myInflatedView.findViewById(R.id.listview);
		progressBar = (ProgressBar) myInflatedView.findViewById(R.id.progressBar);
		tv_selected_venue = (TextView) myInflatedView.findViewById(R.id.tv_selected_venue);
		imgv_remove_venue = (ImageView) myInflatedView.findViewById(R.id.imgv_remove_venue);
		et_search = (EditText) myInflatedView.findViewById(R.id.et_search);
		btn_clear_search = (Button) myInflatedView.findViewById(R.id.btn_clear_search);
		rl_selected_venue_info = (RelativeLayout) myInflatedView.findViewById(R.id.rl_selected_venue_info);
		slide_down = AnimationUtils.loadAnimation(context, R.anim.slide_down_from_top);
		slide_up = AnimationUtils.loadAnimation(context, R.anim.slide_up_from_btm);
		ll_search_nearby = (LinearLayout) myInflatedView.findViewById(R.id.ll_search_nearby);
		rl_tap_to_refresh = (RelativeLayout) myInflatedView.findViewById(R.id.rl_tap_to_refresh);
				
		// One callback is shared by every fetch task; on completion it hides the spinner and the
		// nearby prompt, then rebuilds the whole list.
		listener = new ServerFetchAsyncTask.OnServerFetchCompleted(){
            @Override
            public void onServerFetchCompleted(String result){
            	//this will listen once the server fetching for foursquare venues is completed                          	
                //remove the progress bar
            	progressBar.setVisibility(View.GONE);
            	ll_search_nearby.setVisibility(View.GONE);
            	
            	ArrayList<String> venues = new ArrayList<String>();
            	/**
            	 * We have to add the custom venue created by the user
            	 */
            	if (!isDefaultSearchResults){
            		// For a typed search, an object with the typed name and type "CustomLocation"
            		// goes at position 0, ahead of the Foursquare venues, so the user can pick
            		// their own text as a venue.
            		JSONObject customVenue = new JSONObject();
                	try {
    					customVenue.put("name", et_search.getText().toString());
    					customVenue.put("type", "CustomLocation");
    				} catch (JSONException e) {
    					e.printStackTrace();
    				}
                	venues.add(customVenue.toString());
            	}
            	
            	JSONObject obj = null;
    			try {
    				// If the result does not parse, obj stays null and is passed on to JSONParser
    				// as is.
    				obj = new JSONObject(result);
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    			JSONParser json = new JSONParser(context, obj);
    			ArrayList<String> listFoursquare = json.getFoursquareVenues();
    			venues.addAll(listFoursquare);
    			
    			// A new adapter replaces any earlier results rather than adding to them.
    			SelectVenueAdapter adapter = new SelectVenueAdapter(getActivity(), venues);
    			listview.setAdapter(adapter);
    			
    			// Shows the info panel with the chosen venue's name, for example one passed in
    			// through the arguments, each time results arrive.
    			if(selectedVenue != null && !selectedVenue.isEmpty()){
    				JSONObject obj2;
    				try {
    					obj2 = new JSONObject(selectedVenue);
    					selectedVenueName = obj2.getString("name");
					} catch (JSONException e) {
						e.printStackTrace();
					}
    			    			
    				rl_selected_venue_info.startAnimation(slide_down);
    				rl_selected_venue_info.setVisibility(View.VISIBLE);
    				tv_selected_venue.setText(selectedVenueName);
    			}
            }
		 	//end of onServerFetchCompleted
		};
		
		// The search starts before the arguments are read; the callback reads selectedVenue only
		// when the results arrive.
		searchIfGpsIsEnabled();
		
		Bundle bundle = this.getArguments();
		if(bundle != null){
        	// Expected to be a venue JSON string in the same form as the list items, with a "name"
        	// field.
        	selectedVenue = bundle.getString("selected venue");
        }
		
		rl_tap_to_refresh.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				
				progressBar.setVisibility(View.VISIBLE);
				// Refresh always runs the default search, even if text is still in the search box.
				isDefaultSearchResults = true;
				searchIfGpsIsEnabled();
			}
		});
		
		imgv_remove_venue.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Removing the selection sends an empty string to the host and slides the info
				// panel out.
				selectedVenue = EMPTY_STRING;
				selectedVenueName = selectedVenue;
				myListener.selectedVenue(selectedVenue);
				rl_selected_venue_info.startAnimation(slide_up);
				rl_selected_venue_info.setVisibility(View.GONE);
				tv_selected_venue.setText(selectedVenueName);
			}
		});
		
		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            boolean handled = false;
	            // Only the search key is handled; returning false for other actions leaves them to
	            // the default handling.
	            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
	            	if(et_search.getText().toString().equals("")){
	            		isDefaultSearchResults = true;
	            		searchIfGpsIsEnabled();
	            	}
	            	else{
	            		isDefaultSearchResults = false;
	            		searchIfGpsIsEnabled();
	            	}
	                handled = true;
	            }
	            return handled;
	        }
	    });
		 
		et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	// Runs on every edit, so each keystroke starts a new fetch; clearing the text
            	// switches back to default results.
            	if(et_search.getText().toString().equals("")){
            		isDefaultSearchResults = true;
            		searchIfGpsIsEnabled();
            	}
            	else{
            		isDefaultSearchResults = false;
            		searchIfGpsIsEnabled();
            	}
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable text) { }
        });
		
		btn_clear_search.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Setting the text also fires the text watcher above, which starts a default
				// search of its own before the one below.
				et_search.setText(EMPTY_STRING);
				isDefaultSearchResults = true;
				searchIfGpsIsEnabled();
			}
		});
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Items are the venue JSON strings given to the adapter, including the custom
				// entry when present.
				selectedVenue = (String) parent.getItemAtPosition(position);
				
				JSONObject obj;
				try {
					obj = new JSONObject(selectedVenue);
					selectedVenueName = obj.getString("name");
					myListener.selectedVenue(selectedVenue);
										
					// The panel slides in only while no name is shown; later picks just replace
					// the text.
					if(tv_selected_venue.getText().length() <= 0){
						rl_selected_venue_info.startAnimation(slide_down);
						rl_selected_venue_info.setVisibility(View.VISIBLE);
					}
					
					tv_selected_venue.setText(selectedVenueName);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
				
		});
		
		return myInflatedView;
	}
	
	/**
	 * A new GPSTracker is made on every call; without a location the spinner is hidden, the nearby
	 * prompt is shown and a toast asks the user to turn on location.
	 */
	private void searchIfGpsIsEnabled(){
        GPSTracker gps = new GPSTracker(context);
 
        // check if GPS enabled		        
        if(gps.canGetLocation()){      
            // calling on ServerFetchAsyncTask
    		initiateServerFetchAsyncTask(gps);
        }else{
            // can't get location
            // GPS or Network is not enabled
            progressBar.setVisibility(View.GONE);
            ll_search_nearby.setVisibility(View.VISIBLE);
            Toast.makeText(context, "Still couldn't get your location.\nPlease make sure to turn on your location service", Toast.LENGTH_LONG).show();
        }
	}
	
	private void initiateServerFetchAsyncTask(GPSTracker gps){
		double latitude = gps.getLatitude();
	    double longitude = gps.getLongitude();
	    
	    // For example, latitude 3.1 and longitude 101.6 give "3.1,101.6".
	    String latlng = latitude+","+longitude;
	    // Empty search term used for the default nearby search.
	    String whiteSpace = "";
		String url = "";
		if (isDefaultSearchResults){
			url = SolrotorUtil.constructFoursquareURL(context, latlng, whiteSpace);
		}
		else{
			url = SolrotorUtil.constructFoursquareURL(context, latlng, et_search.getText().toString());
		}
		
		// Each search makes its own task; earlier tasks are not cancelled, and each completion
		// rebuilds the list through the same listener.
		ServerFetchAsyncTask exec = new ServerFetchAsyncTask();
		exec.setServerFetchCompletedListener(listener);
		exec.execute(url);
	}
	
	/**
	 * Host callback that receives the chosen venue's JSON string, or an empty string when the
	 * selection is removed.
	 */
	public interface selectVenueFragmentListener{
		public void selectedVenue(String value);
	}
}
