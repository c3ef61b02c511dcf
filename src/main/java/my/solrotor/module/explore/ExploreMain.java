/*
 * Shows nearby venues in a pull-to-refresh list, fetched from a server for the device's current
 * location. onCreateView builds one shared completion listener. The first load, the tap-to-refresh
 * button and the pull gesture all call initiateServerFetchAsyncTask, which reads the GPS position,
 * builds the request URL and hands that listener to a new ServerFetchAsyncTask. The listener
 * parses the JSON into venue strings, shows them through a FoursquareVenueAdapter and, once
 * isReload is set, ends the pull-to-refresh animation. Tapping a row opens FoursquareVenueInfo
 * with that row's venue JSON.
 */
package my.solrotor.module.explore;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;

import my.solrotor.MainActivity;
import my.solrotor.R;
import my.solrotor.asynctask.ServerFetchAsyncTask;
import my.solrotor.util.CustomPullToRefreshListview;
import my.solrotor.util.GPSTracker;
import my.solrotor.util.JSONParser;
import my.solrotor.util.SolrotorUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ExploreMain extends Fragment {
	private static final String TAG = "ExploreMain";

	/**
	 * Created once per onCreateView and given to every fetch, so each completed response replaces
	 * the list's adapter.
	 */
	private ServerFetchAsyncTask.OnServerFetchCompleted listener;
	private CustomPullToRefreshListview listview;
	private ProgressBar progressBar;
	private RelativeLayout btn_layout_tap_to_refresh;
	private LinearLayout linearl_refresh;

	private Context context;
	/**
	 * Set by the first pull-to-refresh and not cleared here, so every later completion also calls
	 * finishRefreshing.
	 */
	private boolean isReload = false;
	/**
	 * Chooses both the request URL and the parser method, so a response is read in the shape of
	 * the endpoint it came from.
	 */
	private boolean isOffPeak = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();

		View view = inflater.inflate(R.layout.explore_main, container, false);
		listview = (CustomPullToRefreshListview) view
				.findViewById(R.id.listview);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

		btn_layout_tap_to_refresh = (RelativeLayout) view
				.findViewById(R.id.btn_layout_tap_to_refresh);
		linearl_refresh = (LinearLayout) view
				.findViewById(R.id.linearl_refresh);

		listener = new ServerFetchAsyncTask.OnServerFetchCompleted() {

			@Override
			public void onServerFetchCompleted(String json) {
				progressBar.setVisibility(View.GONE);
				linearl_refresh.setVisibility(View.GONE);

				// If the response is not valid JSON, the exception is only printed and obj stays
				// null when it is handed to the parser.
				JSONObject obj = null;
				ArrayList<String> venues = new ArrayList<String>();
				try {
					obj = new JSONObject(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				JSONParser parser = new JSONParser(context, obj);
				if (isOffPeak) {
					venues = parser.getOffPeakVenues();
				} else {
					venues = parser.getFoursquareVenues();
				}
				FoursquareVenueAdapter adapter = new FoursquareVenueAdapter(
						context, venues);
				listview.setAdapter(adapter);

				// Only a pull starts the refresh animation, so finishRefreshing is tied to
				// isReload.
				if (isReload) {
					listview.finishRefreshing();
				}
			}
		};

		// Without a location no request is made; the refresh panel lets the user retry through the
		// button.
		GPSTracker gps = new GPSTracker(context);
		if (gps.canGetLocation()) {
			initiateServerFetchAsyncTask(gps);
		} else {
			progressBar.setVisibility(View.GONE);
			linearl_refresh.setVisibility(View.VISIBLE);
		}

		btn_layout_tap_to_refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The spinner shows before the location check and is hidden again if there is
				// still no location.
				progressBar.setVisibility(View.VISIBLE);
				GPSTracker gps = new GPSTracker(context);
				if (gps.canGetLocation()) {
					initiateServerFetchAsyncTask(gps);
				} else {
					progressBar.setVisibility(View.GONE);
					Toast.makeText(
							context,
							"Still couldn't get your location.\nPlease make sure to turn on your location service",
							Toast.LENGTH_LONG).show();
				}
			}
		});

		listview.setRefreshListener(new CustomPullToRefreshListview.OnRefreshListener() {

			@Override
			public void onRefresh(CustomPullToRefreshListview lv) {
				isReload = true;
				GPSTracker gps = new GPSTracker(context);
				if (gps.canGetLocation()) {
					initiateServerFetchAsyncTask(gps);
				} else {
					// No fetch runs here, so the refresh animation must be ended now rather than
					// in the listener.
					lv.finishRefreshing();
				}

			}
		});

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String selectedVenue = (String) parent
						.getItemAtPosition(position + 1);
				Intent i = new Intent(context, FoursquareVenueInfo.class);
				i.putExtra("venue_json", selectedVenue);
				startActivity(i);
			}
		});

		return view;
	}

	/**
	 * Builds a "lat,lng" string from the tracker's current fix, for example 3.1 and 101.6 give
	 * "3.1,101.6", chooses the URL from isOffPeak and starts a new task whose result goes to the
	 * shared listener.
	 */
	private void initiateServerFetchAsyncTask(GPSTracker gps) {
		double latitude = gps.getLatitude();
		double longitude = gps.getLongitude();
		String latLong = Double.toString(latitude) + ","
				+ Double.toString(longitude);

		String foursquareUrl = "";
		if (isOffPeak) {
			foursquareUrl = "http://staging.venues.example/restaurants";
		} else {
			foursquareUrl = SolrotorUtil.constructFoursquareURL(context,
					latLong, "");
		}
		Log.d(TAG, "Foursquare url: " + foursquareUrl);

		ServerFetchAsyncTask task = new ServerFetchAsyncTask();
		task.setServerFetchCompletedListener(listener);
		task.execute(foursquareUrl);
	}

	/**
	 * On becoming visible, hides MainActivity's shared btn_jio 300 ms later if it is showing; any
	 * exception from hide is ignored.
	 */
	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		if (menuVisible && MainActivity.btn_jio.isShown()) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					try {
						MainActivity.btn_jio.hide();
					} catch (Exception e) {
					}
				}
			}, 300);
		}

	}

}
