/*
 * Turns a list of User objects into list rows, some of which act as section headers. For each
 * position, getView checks the user's header flag. A header gets a category row, whose label
 * formatHeader picks from the user's category. Any other user gets a buddy row with name, status
 * and, when present, a circular photo loaded by Picasso. Rows are inflated fresh on every call,
 * and convertView is ignored.
 */
package my.solrotor.module.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseFile;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import my.solrotor.R;
import my.solrotor.parse.subclass.User;
import my.solrotor.util.PhotoCircleTransform;

public class SearchBuddyAdapter extends ArrayAdapter<User> {

	private static final String TAG = "SearchBuddyAdapter";

	/**
	 * formatHeader returns HEADER_FRIEND only for the category "friends" in any letter case, and
	 * HEADER_NOT_FRIEND for anything else.
	 */
	private static final String HEADER_FRIEND = "Friends";
	private static final String HEADER_NOT_FRIEND = "Not-friends";
	
	private Context context;
	/**
	 * This is the same list handed to the superclass, so ArrayAdapter's count and
	 * users.get(position) read the same entries.
	 */
	private ArrayList<User> users = new ArrayList<User>();

	public SearchBuddyAdapter(Context context, ArrayList<User> users) {
		super(context, R.layout.rowview_buddies, users);
		this.context = context;
		this.users = users;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return position % 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Get the layout inflater
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		User user = users.get(position);
		View rowView;

		if (user.isHeader()) {
			rowView = inflater.inflate(R.layout.rowview_header_buddy_category,
					parent, false);
			rowView.setOnClickListener(null);
			TextView tv_header = (TextView) rowView.findViewById(R.id.tv_header);
			tv_header.setText(formatHeader(user.getUserCategory()));
		} else {
			rowView = inflater.inflate(R.layout.rowview_buddies, parent, false);
			ImageView imgv_pic = (ImageView) rowView.findViewById(R.id.imgv_pic);
			TextView tv_name = (TextView) rowView.findViewById(R.id.tv_name);
			TextView tv_status = (TextView) rowView.findViewById(R.id.tv_status);
			
			ParseFile userPhoto = user.getPhoto();
			
			// With no photo the image view keeps whatever the inflated layout gives it.
			if (userPhoto != null) {
				// do this if user do have photo uploaded
				Picasso.with(context).load(userPhoto.getUrl())
						.transform(new PhotoCircleTransform()).into(imgv_pic);
			}

			tv_name.setText(user.getName());
			tv_status.setText(user.getStatus());
		}

		return rowView;
	} // end of getView
	
	private String formatHeader(String userCategory) {
		String formatText = null;
		
		// For example "Friends" or "FRIENDS" gives "Friends", while any other value, even an empty
		// one, gives "Not-friends"; a null category throws here.
		if (userCategory.equalsIgnoreCase("friends")) {
			formatText = HEADER_FRIEND;
		} else {
			formatText = HEADER_NOT_FRIEND;
		}
		return formatText;
	}
	
} // end of class SearchBuddyAdapter
