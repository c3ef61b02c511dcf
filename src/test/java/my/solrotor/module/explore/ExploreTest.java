/*
 * Tests the Explore tab (pager page 1), the FoursquareVenueInfo details screen and the SelectVenue
 * picker against fixed venue data. setLocation puts a GPS last-known location into the shadow
 * LocationManager before an activity is built, so the code under test can read it on start. Tests
 * that skip it cover the no-location path. exploreTab builds MainActivity, stores it in main and
 * waits for the tab's progress bar to hide. Chosen venues leave the screens as JSON strings in
 * intent extras ("venue_json", "venue"), which the tests parse back to check names and types.
 */
package my.solrotor.module.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import my.solrotor.MainActivity;
import my.solrotor.R;
import my.solrotor.TestSupport;
import my.solrotor.module.action.jio.JioReview;
import my.solrotor.util.SelectVenue;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest {

	// Marina Coffee Corner, the first venue of the venue replacement's data
	private static final double LAT = 1.279295, LNG = 103.838603;
	/**
	 * The same venue as the coordinates above, given as the id that FoursquareVenueInfo loads
	 * under "foursquare_id".
	 */
	private static final String MARINA_COFFEE_ID = "4b0000010000000000001eef";

	private static void setLocation(double lat, double lng) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		// The provider must be enabled as well as hold a location; a location on a disabled
		// provider would leave the no-location case in force.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	private MainActivity main;

	private View exploreTab() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// Page 1 of the pager holds the Explore fragment; it is read without making it the current
		// page.
		final View tab = ((Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView();
		TestSupport.waitFor(() -> tab.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		return tab;
	}

	@Test
	public void exploreListsTheNearestVenuesAndRefreshesOnAPull() throws Exception {
		TestSupport.signedInUser("Exa Plorer");
		setLocation(LAT, LNG);
		View tab = exploreTab();
		final ListView list = (ListView) tab.findViewById(R.id.listview);
		// Venue rows start at position 1. The nearest venue shows "0.00km" because the planted
		// location is that venue's own coordinates.
		View first = list.getAdapter().getView(1, null, list);
		assertEquals("Marina Coffee Corner", ((TextView) first.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("25 Marina Boulevard", ((TextView) first.findViewById(R.id.tv_address)).getText().toString());
		assertEquals("0.00km", ((TextView) first.findViewById(R.id.tv_distance)).getText().toString());
		assertTrue(list.getAdapter().getCount() > 10);

		// A pull is detected by the list getting a new adapter, so the old one is kept and
		// compared by identity.
		final android.widget.ListAdapter before = list.getAdapter();
		TestSupport.drag(list, 5, 600);
		TestSupport.waitFor(() -> list.getAdapter() != before);

		// The row built before the refresh is clicked at position 1; the details intent carries
		// that venue's JSON.
		list.performItemClick(first, 1, 0);
		Intent details = shadowOf(main).getNextStartedActivity();
		assertEquals(FoursquareVenueInfo.class.getName(), details.getComponent().getClassName());
		assertEquals("Marina Coffee Corner", new JSONObject(details.getStringExtra("venue_json")).getString("name"));
	}

	@Test
	public void withoutALocationExploreOffersTapToRefresh() throws Exception {
		TestSupport.signedInUser("Noel Where");
		View tab = exploreTab();
		assertEquals(View.VISIBLE, tab.findViewById(R.id.linearl_refresh).getVisibility());
		tab.findViewById(R.id.btn_layout_tap_to_refresh).performClick();
		assertEquals("Still couldn't get your location.\nPlease make sure to turn on your location service",
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void venueDetailsByIdShowTheVenueItsMapAndTheInstalledNavigationAndJioHerePassesTheVenue() throws Exception {
		TestSupport.signedInUser("Dee Tail");
		// Adding a package under the Google Maps name makes its navigation row visible; nothing is
		// added for Waze, so that row stays GONE.
		PackageInfo maps = new PackageInfo();
		maps.packageName = "com.google.android.apps.maps";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(maps);
		final FoursquareVenueInfo info = Robolectric.buildActivity(FoursquareVenueInfo.class,
				new Intent().putExtra("foursquare_id", MARINA_COFFEE_ID)).setup().visible().get();
		final TextView name = (TextView) info.findViewById(R.id.tv_name);
		// The name loads asynchronously. The address tap and the longer settle then let the
		// opening hours, full address and map marker appear before the checks.
		TestSupport.waitFor(() -> name.getText().length() > 0);
		info.findViewById(R.id.tv_address).performClick();
		TestSupport.settle(1200);

		assertEquals("Marina Coffee Corner", name.getText().toString());
		assertEquals("Open until 10:00 PM", ((TextView) info.findViewById(R.id.tv_opening_hour)).getText().toString());
		assertEquals("25 Marina Boulevard, Singapore 080239, Singapore",
				((TextView) info.findViewById(R.id.tv_address)).getText().toString());
		// The map's first marker is titled with the venue name, showing the map is placed on the
		// loaded venue.
		GoogleMap map = ((SupportMapFragment) info.getSupportFragmentManager().findFragmentById(R.id.mapView)).getMap();
		assertEquals("Marina Coffee Corner", map.getMarkers().get(0).getTitle());
		assertEquals(View.VISIBLE, info.findViewById(R.id.rl_google_map).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.rl_waze).getVisibility());

		// The jio menu item hands the venue to JioReview as JSON, and JioReview shows its name in
		// tv_where.
		shadowOf(info).clickMenuItem(R.id.action_jio);
		Intent jio = shadowOf(info).getNextStartedActivity();
		assertEquals(JioReview.class.getName(), jio.getComponent().getClassName());
		JSONObject venue = new JSONObject(jio.getStringExtra("venue_json"));
		assertEquals("Marina Coffee Corner", venue.getString("name"));
		JioReview review = Robolectric.buildActivity(JioReview.class, jio).setup().get();
		assertEquals("Marina Coffee Corner", ((TextView) review.findViewById(R.id.tv_where)).getText().toString());
	}

	@Test
	public void anUnknownOrMalformedVenueShowsNoVenue() throws Exception {
		TestSupport.signedInUser("Una Known");
		FoursquareVenueInfo info = Robolectric.buildActivity(FoursquareVenueInfo.class,
				new Intent().putExtra("foursquare_id", "no-such-venue")).setup().visible().get();
		TestSupport.settle(1500);
		assertEquals("", ((TextView) info.findViewById(R.id.tv_name)).getText().toString());

		// A venue_json that is not JSON gives the toast at once, during setup, and still leaves
		// the name empty.
		info = Robolectric.buildActivity(FoursquareVenueInfo.class, new Intent().putExtra("venue_json", "not a venue"))
				.setup().visible().get();
		assertEquals("Cannot load this venue. Try again.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals("", ((TextView) info.findViewById(R.id.tv_name)).getText().toString());
	}

	@Test
	public void theVenuePickerSearchesByTextAndReturnsAVenueOrACustomLocation() throws Exception {
		TestSupport.signedInUser("Pick Er");
		setLocation(LAT, LNG);
		SelectVenue picker = Robolectric.buildActivity(SelectVenue.class).setup().visible().get();
		final ListView list = (ListView) picker.findViewById(R.id.listview);
		((EditText) picker.findViewById(R.id.et_search)).setText("cinema");
		// Results arrive after typing, so the test polls. List items are JSON strings, and row 0
		// is the custom-location entry, as the second half of this test shows.
		TestSupport.waitFor(() -> list.getAdapter().getCount() > 1
				&& ((String) list.getItemAtPosition(1)).contains("Cinema"));
		// Starts at 1 to skip the custom-location row; every search result must contain the query
		// word in its name.
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			assertTrue(new JSONObject((String) list.getItemAtPosition(i)).getString("name").contains("Cinema"));
		}
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		// Choosing a row only selects it; the done action puts the chosen JSON in the result
		// intent under "venue".
		shadowOf(picker).clickMenuItem(R.id.action_done);
		JSONObject chosen = new JSONObject(shadowOf(picker).getResultIntent().getStringExtra("venue"));
		assertTrue(chosen.getString("name").contains("Cinema"));

		picker = Robolectric.buildActivity(SelectVenue.class).setup().visible().get();
		final ListView custom = (ListView) picker.findViewById(R.id.listview);
		((EditText) picker.findViewById(R.id.et_search)).setText("zzz no such place");
		TestSupport.settle(1500);
		// A query with no matches leaves only the custom-location row.
		assertEquals(1, custom.getAdapter().getCount());
		// Clicking that row opens a dialog. Its positive button confirms, and idling the main
		// looper runs the posted work before done is pressed. The result is named after the query
		// text with type CustomLocation.
		custom.performItemClick(custom.getAdapter().getView(0, null, custom), 0, 0);
		android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		shadowOf(picker).clickMenuItem(R.id.action_done);
		JSONObject place = new JSONObject(shadowOf(picker).getResultIntent().getStringExtra("venue"));
		assertEquals("zzz no such place", place.getString("name"));
		assertEquals("CustomLocation", place.getString("type"));
	}
}
