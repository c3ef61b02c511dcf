/*
 * Shows a user's rings as a list inside a profile tab. When the arguments carry a buddy_id, that
 * buddy is fetched from Parse in the background and the list is filled only when the fetch
 * succeeds; otherwise the signed-in user's rings are shown at once. populateListview turns the
 * user's ring JSON into Ring items and binds them to a TabRingsAdapter. It then calls
 * setListViewHeightBasedOnChildren, which needs that adapter already set because it returns early
 * without one.
 */
package my.solrotor.module.profile;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;

import my.solrotor.R;
import my.solrotor.module.setting.Ring;
import my.solrotor.parse.subclass.User;

import org.json.JSONArray;
import org.json.JSONObject;

public class TabRings extends Fragment {
	
	private final static String TAG = "TabRings";

	private Context context;
	private ListView listview;
	private TextView tv_empty_rings;
	/**
	 * Decides whether the empty-rings message may appear; onCreateView sets it before either path
	 * reaches populateListview.
	 */
	private Boolean isMyProfile = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		context = getActivity();
		
		View v = inflater.inflate(R.layout.profile_tab_rings, container, false);
		
		listview = (ListView)v.findViewById(R.id.listview);
		tv_empty_rings = (TextView)v.findViewById(R.id.tv_empty_rings);
		
		Bundle bundle = this.getArguments();
		if (bundle!=null&&bundle.containsKey("buddy_id")){
			isMyProfile = false;
			
			String buddyID = bundle.getString("buddy_id");
			ParseQuery<User> query = ParseQuery.getQuery(User.class);
			query.getInBackground(buddyID, new GetCallback<User>() {
				  public void done(User buddy, ParseException e) {
				    if (e == null) {
				    	// A failed fetch leaves the list with no adapter and only shows a toast.
				    	populateListview(buddy);
				    } else {
				    	e.printStackTrace();
				    	Toast.makeText(context, "Error retriving parse user.", Toast.LENGTH_SHORT).show();
				    }
				  }
				});
		}else{
			isMyProfile = true;
			populateListview((User)ParseUser.getCurrentUser());
		}
		
		return v;
	}
	
	private void populateListview(User user){
		
		ArrayList<Ring> rings = new ArrayList<Ring>();
		JSONArray ringArray = user.getRings();
		// The empty message appears only when the array is missing or has no entries, and only on
		// one's own profile; if entries exist but all are skipped, the list is simply empty.
		if(ringArray!=null&&ringArray.length()>0){
			for(int i=0;i<ringArray.length();i++){
				try {
					JSONObject obj = (JSONObject)ringArray.get(i);
					// Entries lacking name or icon are skipped silently. An entry that is not a
					// JSON object, or that throws while being read, lands in the catch, which
					// toasts and moves on, so several bad entries give several toasts.
					if (obj.has("name") && obj.has("icon")) {
						rings.add(new Ring(obj.getString("name"), obj.getString("icon")));
					}
				} catch (Exception e) {
					Toast.makeText(context, "Error while parsing Ring JSON", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		}else{
			if(isMyProfile)
				tv_empty_rings.setVisibility(View.VISIBLE);
		}
		
		TabRingsAdapter adapter = new TabRingsAdapter(context, rings);
		listview.setAdapter(adapter);
		TabRings.setListViewHeightBasedOnChildren(listview);
	
	}
	
    /**
     * Sets the list's height to the sum of its rows plus the dividers between them, so every row
     * is laid out without the list scrolling. Example: three rows measuring 48 px with a 2 px
     * divider give 144 + 2 × 2 = 148 px. Given the cast, the adapter must be a TabRingsAdapter.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
    	TabRingsAdapter listAdapter = (TabRingsAdapter) listView.getAdapter(); 
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The view from the previous pass is handed back as convertView, and TabRingsAdapter
            // returns that same view when given one. So a single row view is rebound and measured
            // for each item, and the layout params set on the first pass carry over.
            view = listAdapter.getView(i, view, listView);
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Height is measured UNSPECIFIED so each row reports its full natural height.
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}
