/*
 * Lets the user pick profile rings from a remote JSON catalogue and saves the picks to their Parse
 * user. onCreate starts a fetch. Its callback parses the JSON into one flat list of category
 * headers and items, marks and collects items the user already has, sorts the list and hands it to
 * the adapter. Row clicks and checkbox changes toggle items through stillCanSelect, which caps
 * picks per category. The Done menu item turns selectedRings into JSON, confirms in a dialog and
 * saves.
 */
package my.solrotor.module.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import my.solrotor.GlobalInit;
import my.solrotor.R;
import my.solrotor.asynctask.ServerFetchAsyncTask;
import my.solrotor.parse.subclass.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RingChooser extends Activity implements CompoundButton.OnCheckedChangeListener {

	private static final String TAG = "RingChooser";
	/**
	 * Per-category caps used by stillCanSelect. The "limit" read from the JSON is only stored on
	 * each Ring and shown in headers; it does not cap anything.
	 */
	private static final int RELATIONSHIP_LIMIT = 1;
	private static final int TRAIT_LIMIT = 5;
	private ListView listview_ring;
	private ProgressBar progressBar;
	private Context context;
	private RingChoserAdapter adapter;
	/**
	 * Rings chosen so far, in the order chosen. parseJSONRing seeds it with the user's saved
	 * rings, and Done submits from it; it holds the same Ring objects that are in rings.
	 */
	private ArrayList<Ring> selectedRings = new ArrayList<Ring>();
	/**
	 * Flat list of header and item rows, replaced by the fetch callback. It is also the adapter's
	 * backing list, so a list position indexes it directly.
	 */
	private ArrayList<Ring> rings = new ArrayList<Ring>();
	private JSONArray submitRings = new JSONArray();
	private User currentUser;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_ring_chooser);
		context = this;
		currentUser = (User) ParseUser.getCurrentUser();
		listview_ring = (ListView) findViewById(R.id.listview_ring);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		
		// Fetch JSON data about Rings
		ServerFetchAsyncTask task = new ServerFetchAsyncTask();
		// Until this callback runs, the list view has no adapter, so no item clicks or checkbox
		// changes can arrive.
		task.setServerFetchCompletedListener(new ServerFetchAsyncTask.OnServerFetchCompleted() {
			
			@Override
			public void onServerFetchCompleted(String json) {
				progressBar.setVisibility(View.GONE);
				rings = parseJSONRing(json);
				// Categories keep their order in the JSON, each with its header first.
				final ArrayList<String> categories = new ArrayList<String>();
				for (Ring ring : rings) {
					if (ring.isHeader()) {
						categories.add(ring.getCategory());
					}
				}
				// Orders rows by their category's position, then by item name. Example: with
				// categories [Traits, Relationship], a Relationship ring gets index 1 and a Traits
				// ring gets 0, so 1 - 0 = 1 places the Traits ring first.
				Collections.sort(rings, new Comparator<Ring>() {
				        @Override
				        public int compare(Ring v1, Ring v2) {
				        	// Sort by item name within the same category
				            if (v1.getCategory().equals(v2.getCategory())) {
				            	return v1.getItemName().compareTo(v2.getItemName());
				            } else {
				            	return categories.indexOf(v1.getCategory()) - categories.indexOf(v2.getCategory());
				            }
				        }
				});
				// The adapter gets the same list the click handler indexes, so adapter positions
				// and rings positions line up.
				adapter = new RingChoserAdapter(context, R.layout.listview_row_profile_ring_select, rings);
				listview_ring.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				listview_ring.setAdapter(adapter);
			}
		});
		task.execute(context.getString(R.string.rings_json_url));
		
		// Set onItemClick to select ring
		listview_ring.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View _view, int position, long id) {
				Ring selectedRing = rings.get(position);
				String selectedCategory = selectedRing.getCategory();
				// Toggles on the ring's own state. Deselecting always succeeds; selecting succeeds
				// only while the category is under its cap, and a refused pick leaves the row as
				// it was.
				if (selectedRing.isSelected()) {
					selectedRing.setSelected(false);
					selectedRings.remove(selectedRing);
				} else {
					if (stillCanSelect(selectedCategory)) {
						selectedRing.setSelected(true);
						selectedRings.add(selectedRing);
					}
				}
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	
	/**
	 * Counts the selected rings in the category and compares the count with its cap. Only
	 * "Relationship" (1) and "Traits" (5) get a cap; any other category keeps 0, so 0 >= 0 makes
	 * this return false. Example: with 5 Traits already chosen, 5 >= 5 refuses a sixth.
	 */
	private Boolean stillCanSelect(String category) {
		int selected = 0;
		int maximum = 0;
		if (category.equals("Relationship")) {
			maximum = RELATIONSHIP_LIMIT;
		} else if (category.equals("Traits")) {
			maximum = TRAIT_LIMIT;
		}
		
		for (int i = 0; i < selectedRings.size(); i++) {
			if (selectedRings.get(i).getCategory().equals(category)) {
				selected++;
			}
		}
		return selected >= maximum ? false : true;
	}


	// Manage checkbox check
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Finds the ring from the checkbox's row and toggles it as onItemClick does. It goes by
		// the ring's isSelected rather than isChecked, and it does not refresh the adapter.
		int position = listview_ring.getPositionForView(buttonView);
		Ring selectedRing = rings.get(position);
		String selectedCategory = selectedRing.getCategory();
		if (selectedRing.isSelected()) {
			selectedRing.setSelected(false);
			selectedRings.remove(selectedRing);
		} else {
			if (stillCanSelect(selectedCategory)) {
				selectedRing.setSelected(true);
				selectedRings.add(selectedRing);
			}
		}
	}
			
	/**
	 * Builds rows in JSON order: a header Ring(category, limit), then one Ring per item. The
	 * locals live outside the loops, so a category or item missing a key reuses the value from the
	 * previous one. On a JSONException, a toast shows the version and lastUpdate, and the rows
	 * built so far are returned.
	 */
	private ArrayList<Ring> parseJSONRing(String json) {
		ArrayList<Ring> returnRings = new ArrayList<Ring>();
		String version = "", 
		lastUpdate = "", 
		imgPrefix = "", 
		imgSuffix = "", 
		category = "",
		itemName = "",
		imageLink = "";
		int limit = 0;
		try {
			JSONObject mainObj = new JSONObject(json);
			if (mainObj.has("version")) {
				version = mainObj.getString("version");
			}
			if (mainObj.has("lastUpdate")) {
				lastUpdate = mainObj.getString("lastUpdate");
			}
			if (mainObj.has("prefix")) {
				imgPrefix = mainObj.getString("prefix");
			}
			if (mainObj.has("suffix")) {
				imgSuffix = mainObj.getString("suffix");
			}
			// Process rings category
			if (mainObj.has("rings")) {
				JSONArray jsonCategories = mainObj.getJSONArray("rings");
				for (int i=0; i<jsonCategories.length(); i++) {
					JSONObject jsonCategory = jsonCategories.getJSONObject(i);
					if (jsonCategory.has("category")) {
						category = jsonCategory.getString("category");
					}
					if (jsonCategory.has("limit")) {
						limit = jsonCategory.getInt("limit");
					}
					Ring categoryRing = new Ring(category, limit);
					returnRings.add(categoryRing);
					
					// Process each items under category
					if (jsonCategory.has("items")) {
						JSONArray jsonItems = jsonCategory.getJSONArray("items");
						for (int j=0; j<jsonItems.length(); j++) {
							JSONObject jsonItem = jsonItems.getJSONObject(j);
							if (jsonItem.has("name")) {
								itemName = jsonItem.getString("name");
							}
							if (jsonItem.has("icon")) {
								// Example: prefix "p/", icon "a" and suffix ".png" give "p/a.png".
								imageLink = imgPrefix 	+ jsonItem.getString("icon") + imgSuffix;
							}
							Ring ring = new Ring(category, limit, itemName, imageLink, isRingSelected(itemName));
							returnRings.add(ring);
							// Update global ArrayList of selected Rings so we can use it later to filter out wrong choice
							if (isRingSelected(itemName)) {
								selectedRings.add(ring);
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(context, "Problem parsing rings json. Version: "+version+". Last update: "+lastUpdate, Toast.LENGTH_SHORT).show();
		}
		
		return returnRings;
	}
	

	/**
	 * Looks for an entry with the same "name" in the user's saved rings array, and returns false
	 * when that array is null. If an element fails to read, a toast is shown and the scan stops
	 * with false.
	 */
	private Boolean isRingSelected(String itemName) {
		JSONArray ringArray = currentUser.getRings();
		if (ringArray != null) {
			for (int i=0; i<ringArray.length(); i++) {
				try {
					JSONObject obj = (JSONObject) ringArray.get(i);
					if (obj.has("name")) {
						if (obj.getString("name").equals(itemName)) {
							return true;
						}
					}
				} catch (Exception e) {
					Toast.makeText(context, "Error while getting user existing rings selection", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
					return false;
				}
				
			}
		} 
		return false;
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.done, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {  
		// The first-login flag is cleared as soon as Done is tapped, before the dialog, whether or
		// not a save follows.
		if (item.getItemId() == R.id.action_done) {
			GlobalInit globalInit = (GlobalInit) context.getApplicationContext();
			if (globalInit.getIsFirstTimeLogin()) {
				globalInit.setIsFirstTimeLogin(false);
			}
    		// Get data ready for Parse submission
    		String selectedRingsStr = "";
    		// Rebuilt on each tap, so rings deselected since the last tap are not sent. An entry
    		// that fails to build is skipped with a toast.
    		submitRings = new JSONArray();
    		for (int i=0; i<selectedRings.size(); i++) {
    			try {
	    			String imgLink = selectedRings.get(i).getImageLink();
	    			String name = selectedRings.get(i).getItemName();
	    			JSONObject obj = new JSONObject();
	    			obj.put("icon", imgLink);
	    			obj.put("name", name);
	    			submitRings.put(obj);
    			} catch (JSONException e) {
    				Toast.makeText(context, "Error while forming rings data to be submitted to Parse", Toast.LENGTH_SHORT).show();
    				e.printStackTrace();
    			}
    		}
    		
    		// AlertDialog before submitting
    		if (!selectedRings.isEmpty()) {
    			// Joins names for the dialog, e.g. "A, B, C", which replaces RINGS in
    			// dialog_message. An empty selection uses dialog_message_no_selection instead.
    			selectedRingsStr += selectedRings.get(0).getItemName();
    			for (int i=1; i<selectedRings.size(); i++) {
    				selectedRingsStr += ", " + selectedRings.get(i).getItemName();
    			}
    		}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(context.getString(R.string.dialog_title));
			String explanation = selectedRings.isEmpty() ? context.getString(R.string.dialog_message_no_selection) : context.getString(R.string.dialog_message
					).replace("RINGS", selectedRingsStr);
			builder.setMessage(explanation);
			builder.setPositiveButton(R.string.dialog_yes_button, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	 // Commit to Parse
	         	currentUser.put("rings", submitRings);
	         	currentUser.saveInBackground(new SaveCallback() {
	         		@Override
	         		public void done(ParseException e) {
	         			if(e == null) {
	         				Toast.makeText(context, "Saved", Toast.LENGTH_SHORT).show();
	         				Log.i(TAG, "User data successfully commited to Parse");
	         				setResult(Activity.RESULT_OK, null);
	         				finish();
	         			} else {
	         				Toast.makeText(context, "Not saved. Try again.", Toast.LENGTH_SHORT).show();
	         				Log.i(TAG, "Fail to commit data on Parse." + e.getMessage());
	         			}
	         		}
	         	});
	           }
	    	});
			builder.setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {}
	    	});
	    	AlertDialog dialog = builder.create();
	    	dialog.show();
	    	return true;
	    }
	     return super.onOptionsItemSelected(item);
	}
	
	
	
}
