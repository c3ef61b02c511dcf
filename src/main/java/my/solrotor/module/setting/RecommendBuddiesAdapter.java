/*
 * Binds each matched Facebook friend to a row with a photo, name, status and buddy label, and lets
 * a tap on the label send a buddy request. The label is chosen from the user's buddy and requested
 * flags, which RecommendBuddies sets before the list is shown. Sending takes two Parse calls in a
 * row: the tapped user is fetched by objectId, then a BuddyRequest from the current user to that
 * fetched user is saved. Rows are recycled through a ViewHolder kept in the view's tag.
 */
package my.solrotor.module.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import my.solrotor.R;
import my.solrotor.listener.ViewProfieOnClickListener;
import my.solrotor.parse.subclass.BuddyRequest;
import my.solrotor.parse.subclass.User;
import my.solrotor.util.PhotoCircleTransform;

////////////////////////////////////////////////
//		Recommend buddies from facebook
////////////////////////////////////////////////
public class RecommendBuddiesAdapter extends ArrayAdapter<User> {

	private final static String TAG = "RecommendBuddiesAdapter";
	
	private Context context;
	private ArrayList<User> users = new ArrayList<User>();

	public RecommendBuddiesAdapter(Context context, ArrayList<User> users) {
		super(context, 0, users);
		this.context = context;
		// The same list is given to the superclass, so getCount and users.get(position) stay in
		// step; RecommendBuddies adds to this list in place and then calls notifyDataSetChanged.
		this.users = users;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Final so the click listener below can reach this row's label.
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();  

			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.listview_row_recommend_buddies, parent, false);

			holder.imgv_pic = (ImageView)convertView.findViewById(R.id.imgv_pic);
			holder.tv_name = (TextView)convertView.findViewById(R.id.tv_name);
			holder.tv_status = (TextView)convertView.findViewById(R.id.tv_status);
			holder.tv_buddy_status = (TextView)convertView.findViewById(R.id.tv_buddy_status);
			holder.rl_buddy_status = (RelativeLayout)convertView.findViewById(R.id.rl_buddy_status);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		final User user = users.get(position);

		ParseFile photo = user.getPhoto();
		String nameString = user.getName();
		String statusString = user.getStatus();
		final String addText = context.getResources().getString(R.string.add_buddy);
		final String addedText = context.getResources().getString(R.string.added_buddy);
		final String requestedText = context.getResources().getString(R.string.requested_buddy);
		
		// What the user lacks is cleared, so a recycled row shows nothing of another user.
		if(photo!=null){
			Picasso.with(context).load(photo.getUrl()).transform(new PhotoCircleTransform()).into(holder.imgv_pic);
		}else{
			Picasso.with(context).load((String) null).into(holder.imgv_pic);
		}
		
		if(nameString!=null){
			holder.tv_name.setText(nameString);
		}else{
			holder.tv_name.setText("");
		}
		
		if(statusString!=null){
			holder.tv_status.setText(statusString);
		}else{
			holder.tv_status.setText("");
		}
		
		// Buddy wins over requested, so a user flagged as both reads as added.
		if(user.isBuddy()){
			holder.tv_buddy_status.setText(addedText);
		}else if(user.isBuddyRequested()){
			holder.tv_buddy_status.setText(requestedText);
		}else{
			holder.tv_buddy_status.setText(addText);
		}
		
		// A new listener is attached on every bind, so a recycled picture carries the id of the
		// user it now shows.
		holder.imgv_pic.setOnTouchListener(new ViewProfieOnClickListener(context,user.getObjectId()));
		
		// Replaced on every bind, like the picture's listener, so the user and holder it captures
		// are those of the current row.
		holder.rl_buddy_status.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The label, not the flags, decides here: only a row reading the add text sends
				// anything, so taps on added or requested rows do nothing.
				if(holder.tv_buddy_status.getText().equals(addText)){
					// Marked as requested at once, so a second tap sends nothing; a failure
					// marks it back. The rows are redrawn from their users, since this row may
					// show another user by the time the answer comes.
					user.setBuddyRequested(true);
					holder.tv_buddy_status.setText(requestedText);
					
					//retrieving the object from parse first
					ParseQuery<User> query = ParseQuery.getQuery(User.class);
					// The user is fetched first so that a User object can be stored as toWho in
					// the request.
					query.getInBackground(user.getObjectId(), new GetCallback<User>() {
						  public void done(User buddy, ParseException e) {
						    if (e == null) {
						    	
						    	//send the buddy request
						    	ParseUser fromWho = ParseUser.getCurrentUser();
								BuddyRequest br = new BuddyRequest();
								br.setFromWho((User)fromWho);
								br.setToWho(buddy);
								br.saveInBackground(new SaveCallback() {
									
									@Override
									public void done(ParseException e) {
										// The flag was set on the tap; only a failure changes it.
										if (e != null) {
											user.setBuddyRequested(false);
											notifyDataSetChanged();
											e.printStackTrace();
									    	Toast.makeText(context, "Error sending buddy request. Try again.", Toast.LENGTH_SHORT).show();
										}
									}
								});
						    } else {
						    	// A failed fetch undoes the tap the same way a failed save does.
						    	user.setBuddyRequested(false);
						    	notifyDataSetChanged();
						    	e.printStackTrace();
						    	Toast.makeText(context, "Error retriving parse user.", Toast.LENGTH_SHORT).show();
						    }
						  }
						});
				}
				
			}
		});
		
		return convertView;
	}
	
	private static class ViewHolder{
		ImageView imgv_pic;
		TextView tv_name;
		TextView tv_status;
		TextView tv_buddy_status;
		RelativeLayout rl_buddy_status;
	}
}
