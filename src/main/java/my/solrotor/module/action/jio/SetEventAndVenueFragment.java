/*
 * Lets the user set an event's name and venue. Data comes in three ways: a JSON string in the
 * fragment arguments, a "jio:" link clicked in the embedded WebView whose query holds event JSON,
 * or a venue JSON returned by the SelectVenue activity. Every path writes the shared fields
 * eventName, eventVenueJson, eventNotes and eventTime, then refreshes the views through
 * updateEventDetails. Each change is pushed to the host activity, which must implement
 * OnEventDetailsChanged; onAttach checks this before any view exists. A literal "#" is swapped for
 * a placeholder token before URI parsing and swapped back before JSON parsing.
 */
package my.solrotor.module.action.jio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;

import my.solrotor.R;
import my.solrotor.util.JSONParser;
import my.solrotor.util.SelectVenue;

import org.json.JSONException;
import org.json.JSONObject;

public class SetEventAndVenueFragment extends Fragment {

	private static final String TAG = "SetEventAndVenueFragment";
	
	private static final String HASHTAG_UNICODE = "#";
	/**
	 * Placeholder for "#" so Uri.parse does not read the rest of a decoded link as a URI fragment;
	 * any literal "HASHTAG" text in incoming JSON also turns into "#".
	 */
	private static final String HASHTAG_STR = "HASHTAG";
	private static final String FOURSQUARE_LOCATION = "Foursquare";
	private static final String CUSTOM_LOCATION = "CustomLocation";
	/**
	 * Request code matched in onActivityResult to recognise the SelectVenue result.
	 */
	private static final int PICK_VENUE_REQUEST = 1;
	
	private Context context;
	private TextView tv_venue;
	private ImageView imgv_arrow;
	private WebView webview;
	private EditText et_event;
	
	private OnEventDetailsChanged listener;
	private String eventName = "";
	private String eventVenueJson = "";
	private String eventNotes = "";
	private Date eventTime = null;
	private JSONParser parser = null;
	
	private boolean allowVenueTextChangeCapture = true;
	
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	// A host that does not implement the callback fails at attach time with a readable
        	// message instead of a later cast error.
        	listener = (OnEventDetailsChanged) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement dataPasser");
        }
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.jio_action_set_event_and_venue, container, false);
		// Held for building SelectVenue intents and JSONParser instances in callbacks.
		context = getActivity();
		
		et_event = (EditText) v.findViewById(R.id.et_event);
		tv_venue = (TextView) v.findViewById(R.id.tv_venue);
		webview = (WebView) v.findViewById(R.id.webview);
		imgv_arrow = (ImageView) v.findViewById(R.id.imgv_arrow);
		
		// intercept event and venue if passed in the arguments
		Bundle bundle = this.getArguments();
		if(bundle != null && bundle.containsKey("selected event and venue")) {
			Log.d(TAG, "Jio json passed from banner: " + bundle.getString("selected event and venue"));
			retrieveDataFromJSON(bundle.getString("selected event and venue"));
			allowVenueTextChangeCapture = false;
			// The listener is already set here because onAttach runs before onCreateView.
			updateEventDetails();
		}
		
		// setup webview
		this.webview.setFocusableInTouchMode(false);
		this.webview.setFocusable(false);
		this.webview.setWebViewClient(new WebVClient());
		this.webview.loadUrl(getResources().getString(R.string.webview_url));
		this.webview.getSettings().setJavaScriptEnabled(true);
		
		this.tv_venue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SelectVenue.class);
				// The current venue is sent only when one is set, so SelectVenue gets no "selected
				// venue" extra for a new event.
				if(!eventVenueJson.equals("")) {
					intent.putExtra("selected venue", eventVenueJson);
				}
				startActivityForResult(intent, PICK_VENUE_REQUEST);
			}
		});
		
		this.imgv_arrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SelectVenue.class);
				if(!eventVenueJson.equals("")) {
					intent.putExtra("selected venue", eventVenueJson);
				}
				startActivityForResult(intent, PICK_VENUE_REQUEST);
			}
		});
		
		this.et_event.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit pushes the full current state, not only the name, to the listener.
				eventName = et_event.getText().toString();
				listener.onEventDetailsChanged(eventName, eventVenueJson, eventNotes, eventTime);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
		return v;
	}
	
	// Synchronize data from JSON
	private void retrieveDataFromJSON(String json) {
		// Undoes the "#" swap made in shouldOverrideUrlLoading so the JSON holds the original
		// text.
		json = json.replace(HASHTAG_STR, HASHTAG_UNICODE);
		JSONObject obj = null;
		try {
			// On malformed JSON obj stays null and all fields keep their previous values.
			obj = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(obj != null) {
			parser = new JSONParser(context, obj);
			
			if(!parser.getEventTime().equals("")) {
				// The event time is in seconds; for example "1500" becomes 1,500,000 ms for the
				// Date.
				long thenTimestamp = ( Long.valueOf(parser.getEventTime()) ) * 1000;
				eventTime = new Date(thenTimestamp);
			} else {
				eventTime = null;
			}
			
			eventName = parser.getEventName();
			eventNotes = parser.getEventNotes();
			
			// The venue JSON is rebuilt from the event's location fields in the same shape
			// createVenueJSON produces; no location clears any earlier venue.
			if(!parser.getEventLocation().equals("")) {
				String locationType = parser.getEventLocationType();
				JSONObject venueObj = createVenueJSON(locationType);
				eventVenueJson = venueObj.toString();
			} else {
				eventVenueJson = "";
			}
		}
	}
	
	// update UI for event details
	private void updateEventDetails() {
		String venueName = "";
		try {
			// An empty venue leaves the venue label blank.
			if(!eventVenueJson.equals("")) {
				JSONObject venueJSON = new JSONObject(eventVenueJson);
				JSONParser parse = new JSONParser(context, venueJSON);
				venueName = parse.getVenueName();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// setText also fires the TextWatcher, so the listener is notified once there and again
		// below.
		et_event.setText(eventName);
		tv_venue.setText(venueName);
		
		// signal that event details has changed
		listener.onEventDetailsChanged(eventName, eventVenueJson, eventNotes, eventTime);
	}
	
	/**
	 * Builds {"name", "type"} from the parsed event and adds "id" only when the type equals
	 * "Foursquare", ignoring case. A put failure is logged and the partial object is still
	 * returned.
	 */
	private JSONObject createVenueJSON(String locationType) {
		JSONObject venueObj = new JSONObject();
		try {
			venueObj.put("name", parser.getEventLocation());
			venueObj.put("type", locationType);
			if(locationType.equalsIgnoreCase(FOURSQUARE_LOCATION)) {
				venueObj.put("id", parser.getEventFoursquareId());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return venueObj;
	}
	
	// Communication from venue list view
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case(PICK_VENUE_REQUEST):
			Activity activity = getActivity();
			// A cancelled pick, or a result without a "venue" extra, keeps the earlier venue.
			if(resultCode == Activity.RESULT_OK) {
				String returnedData = data.getStringExtra("venue");
				if(returnedData != null) {
					eventVenueJson = returnedData;
					updateEventDetails();
				}
			}
			break;
		}
	}
	
	/*****************************************************
	 * Webview client to handle events and venue clicked *
	 ****************************************************/
	private class WebVClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView vew, String url) {
			String result = "";
			try {
				// Decoding turns escapes such as "%23" back into "#", which is then replaced by
				// the placeholder before parsing.
				result = URLDecoder.decode(url, "UTF-8");
				result = result.replace(HASHTAG_UNICODE, HASHTAG_STR);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if(!result.equals("")) {
				Uri uri = Uri.parse(result);
				// Only "jio" links carry event data; the encoded query is the whole event JSON.
				if(uri.getScheme().equalsIgnoreCase("jio")) {
					retrieveDataFromJSON(uri.getEncodedQuery());
					allowVenueTextChangeCapture = false;
					updateEventDetails();
				}
			}
			// Returning true stops the WebView from navigating on any link, whether or not it is a
			// "jio" link.
			return true;
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			// The WebView is made visible only once a page has finished loading.
			webview.setVisibility(View.VISIBLE);
		}
	}
	
	/************************************
	 * INTERFACE FOR ACTIONS SYNC WITH   *
	 * THE PACKAGE IT IS BEING INFLATED  *
	 ************************************/
	public interface OnEventDetailsChanged {
		/**
		 * Gets the full current state on every change: the venue string is empty when no venue is
		 * set, and the time may be null.
		 */
		public void onEventDetailsChanged(String eventName, String eventVenueJsonStr, String eventNotes, Date eventTimestamp);
	}

}
