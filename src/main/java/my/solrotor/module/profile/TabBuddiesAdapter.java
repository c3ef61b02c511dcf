/*
 * Renders buddies for the profile's Buddy tab. Each row shows the name, the status and, when the
 * user has one, a photo loaded by Picasso in a circle.
 */
package my.solrotor.module.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import my.solrotor.R;
import my.solrotor.parse.subclass.User;
import my.solrotor.util.PhotoCircleTransform;

/** Rows of the profile's Buddy tab: photo, name and status of each buddy. */
public class TabBuddiesAdapter extends ArrayAdapter<User> {

	private final Context context;

	public TabBuddiesAdapter(Context context, ArrayList<User> buddies) {
		super(context, R.layout.rowview_buddies, buddies);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the row the list offers and only inflates a new one when there is none; name and
		// status are set again for each position.
		View row = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.rowview_buddies, parent, false);
		User user = getItem(position);
		ImageView imgv_pic = (ImageView) row.findViewById(R.id.imgv_pic);
		((TextView) row.findViewById(R.id.tv_name)).setText(user.getName());
		((TextView) row.findViewById(R.id.tv_status)).setText(user.getStatus());
		if (user.getPhoto() != null) {
			Picasso.with(context).load(user.getPhoto().getUrl()).transform(new PhotoCircleTransform()).into(imgv_pic);
		}
		return row;
	}
}
