/*
 * Shows one venue's details, photo and map location, and offers to open the location in a
 * navigation app or start a hangout from it. onCreate takes either a venue's JSON from the intent
 * and shows it at once, or a Foursquare id, which it fetches asynchronously and shows when the
 * response arrives; both paths end in setDetailsOnScreen. That method fills the text views, stores
 * locationLatLng, sets up the map, schedules the marker and moves the camera. A toolbar of
 * navigation choices slides in on a marker or address tap and out on a map tap, unless no
 * navigation app is installed.
 */
package my.solrotor.module.explore;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;

import my.solrotor.MainActivity;
import my.solrotor.R;
import my.solrotor.asynctask.ServerFetchAsyncTask;
import my.solrotor.module.action.jio.JioReview;
import my.solrotor.util.JSONParser;
import my.solrotor.util.SolrotorUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class FoursquareVenueInfo extends FragmentActivity implements
		View.OnTouchListener, View.OnClickListener {
	private static final String TAG = "FoursquareVenueInfo";

	private Context context;
	private ImageView imgv_pic;
	private TextView tv_name, tv_address, tv_opening_hour;
	private LinearLayout ll_map_toolbars;
	private RelativeLayout rl_navigation, rl_google_map, rl_waze;
	private Marker marker;
	private LatLng locationLatLng;
	private Animation slideInRightAnim, slideOutRightAnim;

	/**
	 * Its touches go to onTouch, which controls whether the surrounding ScrollView may intercept a
	 * gesture.
	 */
	private View map_custom_view;
	private ScrollView sv_explore_venue_info;
	private SupportMapFragment mMapFragment;
	private GoogleMap mMap;

	/**
	 * Holds the venue JSON: the intent extra or, after a fetch by id, the unwrapped venue object.
	 * This is what the jio action passes on.
	 */
	private String venueStr = "";
	private String foursquareId = "";
	/**
	 * Set when neither Google Maps nor Waze is installed; the map toolbar then neither shows nor
	 * hides.
	 */
	private Boolean navigationNotSupport = false;
	/**
	 * Marks a venue fetched by id, whose response is wrapped and whose photo comes from
	 * getBestPhotoUrl.
	 */
	private Boolean isByFoursquareId = false;
	private boolean isOffPeak = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.explore_fourquare_venue_info);

		context = FoursquareVenueInfo.this;

		sv_explore_venue_info = (ScrollView) findViewById(R.id.sv_explore_venue_info);
		map_custom_view = findViewById(R.id.map_custom_view);

		imgv_pic = (ImageView) findViewById(R.id.imgv_pic);

		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_opening_hour = (TextView) findViewById(R.id.tv_opening_hour);
		tv_address = (TextView) findViewById(R.id.tv_address);

		ll_map_toolbars = (LinearLayout) findViewById(R.id.ll_map_toolbars);

		rl_navigation = (RelativeLayout) findViewById(R.id.rl_navigation);
		rl_google_map = (RelativeLayout) findViewById(R.id.rl_google_map);
		rl_waze = (RelativeLayout) findViewById(R.id.rl_waze);

		slideInRightAnim = AnimationUtils.loadAnimation(this,
				R.anim.slide_in_right);
		slideOutRightAnim = AnimationUtils.loadAnimation(this,
				android.R.anim.slide_out_right);

		slideInRightAnim.setDuration(300);
		slideOutRightAnim.setDuration(300);

		tv_address.setOnClickListener(this);
		rl_navigation.setOnClickListener(this);
		rl_google_map.setOnClickListener(this);
		rl_waze.setOnClickListener(this);

		map_custom_view.setOnTouchListener((View.OnTouchListener) this);

		Intent intent = getIntent();
		// An intent with neither extra leaves the screen empty and starts no fetch.
		if (intent != null) {
			if (intent.hasExtra("venue_json")) {
				venueStr = intent.getStringExtra("venue_json");
				setDetailsOnScreen();
			} else if (intent.hasExtra("foursquare_id")) {
				foursquareId = intent.getStringExtra("foursquare_id");
				isByFoursquareId = true;
				// Details appear only after the asynchronous fetch completes.
				setVenueJsonFromId();
			}
		}

		// With one app installed, the other app's button is hidden; with none, the toolbar is
		// disabled and both buttons stay as the layout set them.
		if (SolrotorUtil.isGoogleMapInstalled(context)
				|| SolrotorUtil.isWazeInstalled(context)) {
			if (!SolrotorUtil.isWazeInstalled(context)) {
				rl_waze.setVisibility(View.GONE);
			}
			if (!SolrotorUtil.isGoogleMapInstalled(context)) {
				rl_google_map.setVisibility(View.GONE);
			}
		} else {
			navigationNotSupport = true;
		}

	}

	/**
	 * Fills the screen from venueStr. A response fetched by id is unwrapped to response.venue when
	 * those keys exist, and venueStr then holds that venue; otherwise the top-level object is used.
	 */
	private void setDetailsOnScreen() {
		JSONObject venueObj = null;
		try {
			venueObj = new JSONObject(venueStr);

			if (isByFoursquareId) {
				if (venueObj.has("response")) {
					venueObj = venueObj.getJSONObject("response");

					if (venueObj.has("venue")) {
						venueObj = venueObj.getJSONObject("venue");
						venueStr = venueObj.toString();
					}
				}

			}
		} catch (JSONException e) {
			// A malformed venue or a failed fetch ("") shows a message and no details.
			e.printStackTrace();
			Toast.makeText(context, "Cannot load this venue. Try again.", Toast.LENGTH_SHORT).show();
			return;
		}

		JSONParser parser = new JSONParser(context, venueObj);

		String venueImgUrl = "";
		// A venue fetched by id uses its best photo, a listed venue its venue image, both at
		// 400x400.
		if (isByFoursquareId) {
			venueImgUrl = parser.getBestPhotoUrl("400x400");
		} else {
			venueImgUrl = parser.getVenueImgUrl("400x400");
		}

		tv_name.setText(parser.getVenueName());
		tv_opening_hour.setText(parser.getVenueOpeningHour());

		if (isOffPeak) {
			tv_address.setText(parser.getOffPeakVenueAddress(true));
		} else {
			tv_address.setText(parser.getVenueAddress(true));
		}
		
		if (isOffPeak) {
			locationLatLng = parser.getOffPeakLatLng(); 
		} else {
			locationLatLng = parser.getVenueLatLng(); 
		}

		// Without a URL the image view keeps whatever the layout set.
		if (!venueImgUrl.equals("")) {
			Log.d(TAG, parser.getVenueImgUrl("400x400"));
			Picasso.with(context).load(venueImgUrl).into(imgv_pic);
		}

		// The map is created before the camera moves to zoom 10; the marker is added later by a
		// delayed post.
		createMapView();
		placeMarkersIntoMap();
		mapAnimateCamera(locationLatLng, 10.0f);

	}

	/**
	 * Fills the URL template from resources by replacing the CLIENTID, CLIENT_SECRET, VERSION and
	 * FOURSQUARE_ID placeholders, then fetches it. The callback stores the raw response in
	 * venueStr for setDetailsOnScreen to unwrap.
	 */
	private void setVenueJsonFromId() {
		String url = context.getString(R.string.retrieve_photo_foursquare_url);
		url = url.replace("CLIENTID",
				context.getString(R.string.foursquare_client_id));
		url = url.replace("CLIENT_SECRET",
				context.getString(R.string.foursquare_client_secret));
		url = url.replace("VERSION", context.getString(R.string.foursquare_version));
		url = url.replace("FOURSQUARE_ID", foursquareId);

		ServerFetchAsyncTask task = new ServerFetchAsyncTask();
		task.setServerFetchCompletedListener(new ServerFetchAsyncTask.OnServerFetchCompleted() {

			@Override
			public void onServerFetchCompleted(String json) {
				venueStr = json;
				setDetailsOnScreen();
			}
		});
		task.execute(url);
	}

	/**
	 * Sets the map up while mMap is null. The map view's height becomes 70% of the screen width,
	 * so 1080 px wide gives 756 px. Zoom controls and the my-location layer are enabled, the
	 * built-in toolbar is turned off, and map and marker taps drive the custom toolbar. A
	 * NullPointerException, for example from a missing fragment view, is logged and not thrown.
	 */
	private void createMapView() {
		try {
			if (null == mMap) {
				mMapFragment = (SupportMapFragment) getSupportFragmentManager()
						.findFragmentById(R.id.mapView);

				ViewGroup.LayoutParams params = mMapFragment
						.getView().getLayoutParams();

				params.height = (int) (getScreenWidth() * 0.7);

				mMapFragment.getView().setLayoutParams(params);

				mMap = mMapFragment.getMap();
				// A map that is not ready gives null; the venue then shows without one.
				if (null == mMap) {
					Toast.makeText(this, "Error creating map",
							Toast.LENGTH_SHORT).show();
					return;
				}

				mMap.getUiSettings().setZoomControlsEnabled(true);
				mMap.setMyLocationEnabled(true);
				mMap.getUiSettings().setMapToolbarEnabled(false);
				mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

					@Override
					public void onMapClick(LatLng latLng) {
						if (ll_map_toolbars.getVisibility() == View.VISIBLE) {
							hideMapToolbar();
						}
					}
				});

				mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

					@Override
					public boolean onMarkerClick(Marker marker) {
						showMapToolbar();
						// Returning false keeps the map's default marker handling, such as showing
						// the info window, along with the custom toolbar.
						return false;
					}
				});
			}
		} catch (NullPointerException ex) {
			Log.e("",
					"map " + ex);
		}
	}

	private void placeMarkersIntoMap() {
		Handler handler = new Handler();
		// The marker is added one second later and titled with the name already on tv_name.
		// Nothing is added when there is no location or no map.
		handler.postDelayed(new Runnable() {
			public void run() {
				if (locationLatLng != null && mMap != null) {
					MarkerOptions markerOptions = new MarkerOptions()
							.position(locationLatLng).title(
									tv_name.getText().toString());

					marker = mMap.addMarker(markerOptions);
					marker.showInfoWindow();
				}
			}
		}, 1000);
	}

	/**
	 * Posts the move to the UI thread, so callers on any thread can use it; zoom 10 is the first
	 * view and 14 the closer view after an address tap.
	 */
	private void mapAnimateCamera(final LatLng _latlng, final float zoom) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Without a map or a location there is nothing to move to.
				if (mMap != null && _latlng != null) {
					mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(_latlng,
							zoom));
				}
			}
		});
	}

	/**
	 * Slides in only when hidden, so repeated marker taps do not replay the animation.
	 */
	private void showMapToolbar() {
		if (ll_map_toolbars.getVisibility() == View.GONE
				&& navigationNotSupport == false) {
			ll_map_toolbars.startAnimation(slideInRightAnim);
			ll_map_toolbars.setVisibility(View.VISIBLE);
		}
	}

	private void hideMapToolbar() {
		if (ll_map_toolbars.getVisibility() == View.VISIBLE
				&& navigationNotSupport == false) {
			ll_map_toolbars.startAnimation(slideOutRightAnim);
			ll_map_toolbars.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.jio, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			// CLEAR_TOP returns up navigation to an existing MainActivity instead of stacking a
			// new one.
			Intent intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			NavUtils.navigateUpTo(this, intent);
			break;
		case R.id.action_jio:
			Intent i = new Intent(context, JioReview.class);
			// The extra key names the caller. JioReview gets the venue itself, also for an id
			// lookup.
			i.putExtra("Identify the sources which call JioReview",
					"Venue is selected for this hangout");
			i.putExtra("venue_json", venueStr);
			startActivity(i);
			break;
		default:
			success = super.onOptionsItemSelected(item);
		}

		return success;
	}

	/**
	 * Returns the display width in pixels, which sets the map's height.
	 */
	private int getScreenWidth() {
		Display display = getWindowManager().getDefaultDisplay();

		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		return width;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.tv_address:
			sv_explore_venue_info.fullScroll(ScrollView.FOCUS_DOWN);
			showMapToolbar();
			// The marker is set one second after the details are shown, and only for a venue
			// with a location.
			if (marker != null) {
				marker.showInfoWindow();
			}
			mapAnimateCamera(locationLatLng, 14.0f);
			break;

		case R.id.rl_navigation:
			// Each navigation case reads locationLatLng directly, so it needs a venue already
			// shown with a location. A plain geo: URI lets any map app handle it; if none
			// resolves, nothing starts.
			Double lat = locationLatLng.latitude;
			Double lng = locationLatLng.longitude;
			String uri = "geo:" + lat + "," + lng;
			try {
				Intent intent = new Intent(
						android.content.Intent.ACTION_VIEW, Uri.parse(uri));
				if (intent.resolveActivity(getPackageManager()) != null) {
					startActivity(intent);
				}
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}

			break;

		case R.id.rl_google_map:
			String locationName = tv_name.getText().toString();
			lat = locationLatLng.latitude;
			lng = locationLatLng.longitude;
			// Pins the venue's name as a label, for example "geo:3.1,101.6?q=3.1,101.6(Cafe)", and
			// limits the intent to the Google Maps package.
			String googleUri = "geo:" + lat + "," + lng + "?q=" + lat + ","
					+ lng + "(" + locationName + ")";
			Intent intent = null;
			try {
				intent = new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse(googleUri));
				intent.setPackage("com.google.android.apps.maps");
				if (intent.resolveActivity(getPackageManager()) != null) {
					startActivity(intent);
				}
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}

			break;

		case R.id.rl_waze:
			lat = locationLatLng.latitude;
			lng = locationLatLng.longitude;
			String wazeUri = "waze://" + "?ll=" + lat + "," + lng;
			try {
				intent = new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse(wazeUri));
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// Waze not available: open its store page
				startActivity(new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.waze")));
			}

			break;
		default:
			break;
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// DOWN and MOVE stop the ScrollView from intercepting, so drags reach the map, and return
		// false so the event is not consumed here. UP allows interception again and consumes the
		// event, as does any other action.
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Disallow ScrollView to intercept touch events.
			sv_explore_venue_info.requestDisallowInterceptTouchEvent(true);
			// Disable touch on transparent view
			return false;

		case MotionEvent.ACTION_UP:
			// Allow ScrollView to intercept touch events.
			sv_explore_venue_info.requestDisallowInterceptTouchEvent(false);
			return true;

		case MotionEvent.ACTION_MOVE:
			sv_explore_venue_info.requestDisallowInterceptTouchEvent(true);
			return false;
		}
		return true;
	}
}
