/*
 * Draws the buddy-picker list. A User marked as a header becomes a category label row; any other
 * User becomes a row with a circular photo, name, status and a checkbox showing isSelected.
 */
package my.solrotor.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseFile;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import my.solrotor.R;
import my.solrotor.parse.subclass.User;

public class SelectBuddiesAdapter extends ArrayAdapter<User>{
	private static final String TAG = "SelectBuddiesAdapter";
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_CONTENT = 1;
	private static final String HEADER_FRIEND = "Friends";
	private static final String HEADER_NOT_FRIEND = "Not-friends";
	
	private Context context;
	/**
	 * The same list given to ArrayAdapter, so getCount and this lookup agree. The activity changes
	 * flags on these objects and then calls notifyDataSetChanged.
	 */
	private ArrayList<User> users = new ArrayList<User>();
	
	public SelectBuddiesAdapter(Context context, ArrayList<User> users) {
		super(context, R.layout.rowview_selectable_buddy, users);
		this.context = context;
		this.users = users;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call instead of reusing convertView, so header and
		// content layouts are never mixed among recycled views.
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		User user = users.get(position);
		View rowView;
		
		if(user.isHeader()){
			rowView = inflater.inflate(R.layout.rowview_header_buddy_category, parent, false);
			TextView tv_header = (TextView) rowView.findViewById(R.id.tv_header);
			tv_header.setText(formatHeader(user.getUserCategory()));
		}
		else{
			rowView = inflater.inflate(R.layout.rowview_selectable_buddy, parent, false);
			
			ImageView imgv_pic = (ImageView) rowView.findViewById(R.id.imgv_pic);
			TextView tv_name = (TextView) rowView.findViewById(R.id.tv_name);
			TextView tv_status = (TextView) rowView.findViewById(R.id.tv_status);
			CheckBox checkbox_search_buddies = (CheckBox) rowView.findViewById(R.id.checkbox_search_buddies);
			
			ParseFile userPhoto = user.getPhoto();
			// The photo is loaded asynchronously and cropped to a circle. Without a photo, the
			// image view keeps its layout default.
			if(userPhoto != null){
				Picasso.with(context)
						.load(userPhoto.getUrl())
						.transform(new PhotoCircleTransform()).into(imgv_pic);
			}
			tv_name.setText(user.getName());
			tv_status.setText(user.getStatus());
			checkbox_search_buddies.setChecked(user.isSelected());
		}

		return rowView;
	}
	
	/**
	 * Any letter case of "friends" gives "Friends". Every other category, including "nonfriends",
	 * gives "Not-friends".
	 */
	private String formatHeader(String userCategory){
		return (userCategory.equalsIgnoreCase("friends")) 
				? HEADER_FRIEND
				: HEADER_NOT_FRIEND;
	}
}
