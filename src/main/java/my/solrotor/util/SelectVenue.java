/*
 * Activity that lets the user pick a venue to attach, either a Foursquare venue near the device's
 * location or a custom named place, and hands it back as a JSON string. onCreate wires the views,
 * restores any venue passed in under "selected venue", and starts the first search.
 * searchIfGpsIsEnabled builds a lookup URL from the coordinates and an optional search term, and
 * the fetch listener refills the venues list that the adapter reads directly. Typing, the keyboard
 * search key, the clear button and tap-to-refresh all set isDefaultSearchResults and run the
 * search again. Picking a row, entering a custom place or removing the selection updates
 * selectedVenueJson and the top banner, and Done returns it as the "venue" result.
 */
package my.solrotor.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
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

import org.json.JSONException;
import org.json.JSONObject;

public class SelectVenue extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener, TextWatcher {
	
	private static final String TAG = "SelectVenue";
	private static final String EMPTY_STRING = "";
	
	private Context context;
	private SelectVenueAdapter adapter;
	/**
	 * JSON of the currently chosen venue. An empty string means nothing is chosen, and that empty
	 * string is what Done returns in that case.
	 */
	private String selectedVenueJson = "";
	private ListView listview;
	private ProgressBar progressBar;
	/**
	 * The adapter is given this same list instance, so the fetch callback clears and refills it
	 * and then calls notifyDataSetChanged to show new results.
	 */
	private ArrayList<String> venues = new ArrayList<String>();
	private TextView tv_selected_venue;
	private ImageView imgv_remove_venue;
	private EditText et_search;
	/**
	 * When true, a search sends an empty term; when false, it sends the current text of et_search.
	 */
	private boolean isDefaultSearchResults = true;
	private Button btn_clear_search;
	private RelativeLayout rl_selected_venue_info;
	private Animation slide_up, slide_down;
	private LinearLayout ll_search_nearby;
	private RelativeLayout rl_tap_to_refresh;
	private View listview_header_venue;
	private LinearLayout ll_custom_location_info;
	private TextView tv_custom_location;
	private TextView tv_location_type;
	
	/**
	 * Assigned in onCreate before the first search, because searchIfGpsIsEnabled hands it to every
	 * task it starts.
	 */
	private ServerFetchAsyncTask.OnServerFetchCompleted onJsonFetchCompletedListener;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_venue);
		
		// Keeps the keyboard closed when the screen opens, even though et_search is on the layout,
		// so the list is visible at first.
		getWindow().setSoftInputMode(
	            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			
		this.context = this;
		
		listview = (ListView) findViewById(R.id.listview);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		tv_selected_venue = (TextView) findViewById(R.id.tv_selected_venue);
		imgv_remove_venue = (ImageView) findViewById(R.id.imgv_remove_venue);
		et_search = (EditText) findViewById(R.id.et_search);
		btn_clear_search = (Button) findViewById(R.id.btn_clear_search);
		rl_selected_venue_info = (RelativeLayout) findViewById(R.id.rl_selected_venue_info);
		slide_down = AnimationUtils.loadAnimation(context, R.anim.slide_down_from_top);
		slide_up = AnimationUtils.loadAnimation(context, R.anim.slide_up_from_btm);
		ll_search_nearby = (LinearLayout) findViewById(R.id.ll_search_nearby);
		rl_tap_to_refresh = (RelativeLayout) findViewById(R.id.rl_tap_to_refresh);
		
		LayoutInflater inflater = getLayoutInflater();
		// The list is passed as parent so the header gets list layout params, but false keeps it
		// from being attached directly; it is added as a header view below.
		listview_header_venue = inflater.inflate(R.layout.listview_header_venue, listview, false);
		ll_custom_location_info = (LinearLayout) listview_header_venue.findViewById(R.id.ll_custom_location_info);
		tv_custom_location = (TextView) listview_header_venue.findViewById(R.id.tv_custom_location);
		tv_location_type = (TextView) listview_header_venue.findViewById(R.id.tv_location_type);
		
		// The header becomes position 0 in onItemClick. It is added before setAdapter, which older
		// Android versions require for header views.
		listview.addHeaderView(listview_header_venue);
	
		rl_tap_to_refresh.setOnClickListener(this);
		imgv_remove_venue.setOnClickListener(this);
		btn_clear_search.setOnClickListener(this);
		et_search.setOnEditorActionListener(this);
		et_search.addTextChangedListener(this);
		listview.setOnItemClickListener(this);

		Intent intent = getIntent();
		// A caller that already has a venue passes its JSON here, and the banner shows it before
		// any search runs.
		if (intent != null && intent.hasExtra("selected venue")) {
			selectedVenueJson = intent.getStringExtra("selected venue");
			displaySelectedVenueOnTop();
		}
		this.adapter = new SelectVenueAdapter(this.context, venues);
		listview.setAdapter(adapter);
		
		onJsonFetchCompletedListener = new ServerFetchAsyncTask.OnServerFetchCompleted() {
			
			@Override
			public void onServerFetchCompleted(String str_json) {
				progressBar.setVisibility(View.GONE);
				ll_search_nearby.setVisibility(View.GONE);
				// New results replace the old ones rather than adding to them; if the response
				// fails to parse, the list is left empty.
				venues.clear();
				
				try {
					JSONObject obj = new JSONObject(str_json);
					JSONParser parser = new JSONParser(context, obj);
					venues.addAll(parser.getFoursquareVenues());
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				adapter.notifyDataSetChanged();
			}
		};
		
		// The first search uses the default empty term because isDefaultSearchResults starts as
		// true.
		searchIfGpsIsEnabled();
	}
	
	/**
	 * Takes the json String of the selected venue and takes out the venue name
	 * String to be displayed on the rl_selected_venue_info.
	 * 
	 * If selected venue is empty, hide the rl_selected_venue_info which indicates
	 * user doesn't want to tag any venue on his jio.
	 */
	// run when created, and when user clicks on one of the items in the list
	private void displaySelectedVenueOnTop() {
		// Stays empty if the JSON has no "name", in which case the banner is still shown, just
		// with blank text.
		String selectedVenue = EMPTY_STRING;
	
		// Display selected venue info on the top
		if (selectedVenueJson != null && !selectedVenueJson.isEmpty()) {
			try {
				selectedVenue = new JSONObject(selectedVenueJson).getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			rl_selected_venue_info.setVisibility(View.VISIBLE);
			tv_selected_venue.setText(selectedVenue);
		} else {
			rl_selected_venue_info.setVisibility(View.GONE);
			tv_selected_venue.setText(selectedVenue);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.done, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean isClicked;
		
		if (id == R.id.action_done) {
			Intent intent = new Intent();
			// Holds an empty string when nothing was picked or the pick was removed, so the caller
			// must treat empty as no venue.
			intent.putExtra("venue", selectedVenueJson);
			setResult(RESULT_OK, intent);
			finish();
			isClicked = true;
		} else {
			isClicked = super.onOptionsItemSelected(item);
		}
		
		return isClicked;
	}
	
	private void searchIfGpsIsEnabled() {
		GPSTracker gps = new GPSTracker(context);
		
		if (gps.canGetLocation()) {
			double latitude = gps.getLatitude();
		    double longitude = gps.getLongitude();
		    // Joins the coordinates as "latitude,longitude", for example 3.1 and 101.6 give
		    // "3.1,101.6".
		    String latLong = new StringBuilder(Double.toString(latitude)).append(",").append(Double.toString(longitude)).toString();

		    String foursquareUrl;
		    if (isDefaultSearchResults) {
		    	foursquareUrl = SolrotorUtil.constructFoursquareURL(context, latLong, EMPTY_STRING);
		    } else {
		    	// search with the term typed in et_search
		    	foursquareUrl = SolrotorUtil.constructFoursquareURL(context, latLong, et_search.getText().toString());
		    }
			
			// A fresh task is created on every call, since an AsyncTask can only be executed once.
			ServerFetchAsyncTask task = new ServerFetchAsyncTask();
			task.setServerFetchCompletedListener(onJsonFetchCompletedListener);
			task.execute(foursquareUrl);

		} else {
			// gps is not enabled, handle the case
			progressBar.setVisibility(View.GONE);
			// Shows the search-nearby panel in place of results so the user can retry through
			// tap-to-refresh.
			ll_search_nearby.setVisibility(View.VISIBLE);
			
			Toast.makeText(context, "Still couldn't get your location.\nPlease make sure to turn on your location service", Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// When user clicks on the top which is the listview header, allow them
		// to indicate a custom location (e.g. in Sabah, Asia)
		if (position == 0) {
			// The dialog field is pre-filled with whatever is in the search box, so a term that
			// matched nothing can be kept as a custom place.
			final EditText et_custom_venue = new EditText(SelectVenue.this);
			et_custom_venue.setText(et_search.getText().toString());
			
			LinearLayout layout = new LinearLayout(SelectVenue.this);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Margins are in pixels, giving the field room inside the dialog.
			params.setMargins(50, 30, 50, 0);
			
			layout.addView(et_custom_venue, params);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(SelectVenue.this);
			builder.setTitle("Add Custom Location");
			builder.setView(layout);
			
				builder.setPositiveButton("Done",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							
							String userInput = et_custom_venue.getText().toString();
							// An empty entry closes the dialog without changing the current
							// selection.
							if (!userInput.isEmpty()) {
								JSONObject customVenue = new JSONObject();
								try {
									customVenue.put("name", userInput);
									// The custom venue holds only a name and a type, with none of
									// the fields a fetched venue carries.
									customVenue.put("type", "CustomLocation");
								} catch (JSONException e) {
									e.printStackTrace();
								}

								selectedVenueJson = customVenue.toString();
								displaySelectedVenueOnTop();
							}
						}
					});
			
				builder.setNegativeButton(R.string.dialog_cancel_button,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// do nothing
						}
					});

				builder.show();
			
		} else { // user select from the list to choose which venue to link to their jio
			// Because of the header, the list passes header-counted positions, and
			// getItemAtPosition shifts them back, so this yields the venue JSON string held at
			// position minus one in venues.
			selectedVenueJson = (String) parent.getItemAtPosition(position);
			Log.d("SelectVenue", selectedVenueJson);
			displaySelectedVenueOnTop();
		}
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// handles the search action of the keyboard
		boolean handled = true;
		// Returns true only for the search key, so every other editor action keeps its default
		// handling.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			// An empty box searches with the default empty term; otherwise the typed text is used.
			if (et_search.getText().toString().equals(EMPTY_STRING)) {
				isDefaultSearchResults = true;
				searchIfGpsIsEnabled();
			} else {
				isDefaultSearchResults = false;
				searchIfGpsIsEnabled();
			} 
		} else {
			handled = false;
		}
		return handled;
	}
	
	
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
			case R.id.imgv_remove_venue:
				// Clearing the selection hides the banner, and Done then returns an empty string.
				selectedVenueJson = EMPTY_STRING;
				displaySelectedVenueOnTop();
				break;
			case R.id.btn_clear_search:
				// Also empties the search box, so the next search uses the default empty term.
				et_search.setText(EMPTY_STRING);
				isDefaultSearchResults = true;
				searchIfGpsIsEnabled();
				break;
			case R.id.rl_tap_to_refresh:
				// The progress bar is shown again here because both the fetch callback and the
				// location failure path hide it.
				progressBar.setVisibility(View.VISIBLE);
				isDefaultSearchResults = true;
				searchIfGpsIsEnabled();
				break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// do nothing
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Runs on every change to the text, so each keystroke starts its own fetch, and deleting
		// the last character goes back to the default search.
		String searchTerm = et_search.getText().toString();
		if (! searchTerm.isEmpty()) {
			isDefaultSearchResults = false;
			searchIfGpsIsEnabled();
		} else {
			isDefaultSearchResults = true;
			searchIfGpsIsEnabled();
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// do nothing
		
	}
}
