package my.solrotor.module.profile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import my.solrotor.R;

/**
 * Profile tab that shows photos in a grid. It shows the user given by the "buddy_id" argument, or
 * the signed-in user when that argument is absent.
 */
public class TabAlbum extends Fragment {

	private static final String TAG = "ProfileAlbumFragment";
	
	private Context context;
	private GridView gridview;
	private TextView tv_empty_album;
	
	private ArrayList<ParseFile> parsefiles = new ArrayList<ParseFile>();
	private ArrayList<String> photoURLs = new ArrayList<String>();
	
	private Boolean isMyProfile = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			final Bundle savedInstanceState) {

		context = getActivity();
		// Generate a view for Album tab
		View v = inflater.inflate(R.layout.profile_tab_album, container, false);
		gridview = (GridView) v.findViewById(R.id.gridview);
		tv_empty_album = (TextView) v.findViewById(R.id.tv_empty_album);
		
		populateGridLayout();
		
		return v;
	}

	private void populateGridLayout() {

		// Store the profile owner's objectId on "who"
		Map<String, String> map = new HashMap<String, String>();

		// Get extra data if coming to see others profile
		Bundle bundle = this.getArguments();
		// Only the signed-in user's own empty album shows the empty notice. For other users it
		// stays hidden.
		if (bundle != null && bundle.containsKey("buddy_id")) {
			// coming to see others profile, get and store other userId
			// objectId on "who"
			map.put("who", bundle.getString("buddy_id"));
			isMyProfile = false;
		} else {
			map.put("who", ParseUser.getCurrentUser().getObjectId());
			isMyProfile = true;
		}

		ParseCloud.callFunctionInBackground("GetProfilePhotofeeds", map,
				new FunctionCallback<Map<String, ArrayList<ParseFile>>>() {
					@Override
					public void done(Map<String, ArrayList<ParseFile>> results,
							ParseException e) {
						if (e == null) {
							// Keys are matched by substring, so any key containing "photos" is
							// read. A non-empty entry replaces the URL list. An empty entry leaves
							// the list as it was.
							for (Map.Entry<String, ArrayList<ParseFile>> entry : results.entrySet()) {
								if (entry.getKey().contains("photos")) {
									if (!entry.getValue().isEmpty()) {
										photoURLs.clear();
										for (ParseFile obj : entry.getValue()) {
											photoURLs.add(obj.getUrl());
										}
									} else {
										if (isMyProfile) {
											tv_empty_album.setVisibility(View.VISIBLE);
										}
									}
								}
							}
							// The adapter is set even when there are no photos. The height step
							// then still sizes the grid to one row.
							TabAlbumAdapter adapter = new TabAlbumAdapter(context, photoURLs);
					        gridview.setAdapter(adapter);
					        setGridViewHeightBasedOnChildren(gridview);
					        
						} // end of if no exception
						else {
							Log.d(TAG, e.getMessage());
							e.printStackTrace();
						}
					} // end of done()
				});
	} // end of populateGridLayout()
	
	/**** Method for Setting the Height of the GridView dynamically. ****/
	/**** Hack to fix the issue of not showing all the items of the GridView ****/
	/**** when placed inside a ScrollView  ****/
	public void setGridViewHeightBasedOnChildren(GridView gridView) {
	    TabAlbumAdapter gridAdapter = (TabAlbumAdapter) gridView.getAdapter();
	    if (gridAdapter == null)
	        return;

	    float items = gridAdapter.getCount(); // Items entered in the Adapter
	    float columns = gridView.getNumColumns(); // Get number of columns in GridView
	    // Float division lets ceil round up. For example, 7 photos in 3 columns gives ceil(2.33) =
	    // 3 rows. 0 photos is still raised to 1 row.
	    int rows = Math.max(1, (int) Math.ceil(items/columns)); // Number of rows, at least one

	    int hSpace = (int) context.getResources().getDimension(R.dimen.horizontal_spacing);
	    ViewGroup.LayoutParams params = gridView.getLayoutParams();
	    // Height is the rows of column width plus a gap between each pair of rows. For example, 3
	    // rows of 200px with 10px spacing gives 600 + 20 = 620px. The horizontal spacing value is
	    // used for that vertical gap.
	    params.height = (getColumnWidth(gridView) * rows) + ((rows-1) * hSpace);
	    gridView.setLayoutParams(params);
	    
	    gridView.requestLayout();
	}

	@SuppressLint("NewApi")
	private int getColumnWidth(GridView gridView) {

	    // getColumnWidth is only available from API 16. Older devices estimate it from the view
	    // width minus one spacing per column. For example, (640 - 3*10) / 3 = 203px.
	    if (Build.VERSION.SDK_INT >= 16)
	        return gridView.getColumnWidth();
	    else {
	        int hSpace = (int) context.getResources().getDimension(R.dimen.horizontal_spacing);
	        int columns = gridView.getNumColumns();
	        int widthSize =  gridView.getWidth(); 
	        return (widthSize - (columns * hSpace)) / columns ; 
	    }
	}
}
