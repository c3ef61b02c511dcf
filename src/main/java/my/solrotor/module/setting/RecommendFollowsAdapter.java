/*
 * Binds each recommended User to a row showing a circular photo, the name, the status and a follow
 * label taken from the user's isFollowed flag. Row views are cached in a ViewHolder stored as the
 * view tag and reused for recycled rows. Tapping the follow area while the label reads the follow
 * text calls the FollowUser cloud function with the user's object id. On success it marks the user
 * followed, redraws the rows and broadcasts a "New follow" intent. The followed flags themselves
 * are set by the caller before the list is handed in.
 */
package my.solrotor.module.setting;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import my.solrotor.R;
import my.solrotor.listener.ViewProfieOnClickListener;
import my.solrotor.parse.subclass.User;
import my.solrotor.util.PhotoCircleTransform;

/**
 * Adapter that shows recommended users to follow
 */
public class RecommendFollowsAdapter extends ArrayAdapter<User> {
	private static final String TAG = "RecommendFollowsAdapter";
	private Context context;
	private ArrayList<User> users = new ArrayList<User>();
	
    public RecommendFollowsAdapter(Context context, ArrayList<User> users) {
        // Resource id 0 is passed because getView inflates its own row layout; the superclass
        // takes the same list for its item count.
        super(context, 0, users);
        this.context = context;
        // Keeping the same list instance means get(position) here matches the items the superclass
        // counts.
        this.users = users;
    }
    
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        final User user = users.get(position);
        // A row is inflated only when no recycled view is given; otherwise the cached holder is
        // reused.
        if (convertView == null) {
        	holder = new ViewHolder(); 
        	LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.listview_row_recommend_follows, parent, false);		            
            holder.imgv_pic = (ImageView) convertView.findViewById(R.id.imgv_pic);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
            holder.tv_follow_status = (TextView) convertView.findViewById(R.id.tv_follow_status);
			holder.rl_follow_status = (RelativeLayout) convertView.findViewById(R.id.rl_follow_status);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        
        ParseFile photo = user.getPhoto();
        String name = user.getName();
        String status = user.getStatus();
        final String followText = context.getResources().getString(R.string.follow_buddy);
        // Both labels are looked up on every bind because the click handler compares the shown
        // text with followText.
        final String followedText = context.getResources().getString(R.string.followed_buddy);
        
        // What the user lacks is cleared, so a recycled row shows nothing of another user.
        if(photo != null){
        	Picasso.with(context).load(photo.getUrl()).transform(new PhotoCircleTransform()).into(holder.imgv_pic);	
        }else{
        	Picasso.with(context).load((String) null).into(holder.imgv_pic);
        }
        
        if(name != null){
        	holder.tv_name.setText(name);
        }else{
        	holder.tv_name.setText("");
        }
        
        if(status != null){
        	holder.tv_status.setText(status);
        }else{
        	holder.tv_status.setText("");
        }
        
        // set following status
        if(user.isFollowed()){
        	holder.tv_follow_status.setText(followedText);
        }else{
        	holder.tv_follow_status.setText(followText);
        }        
        
        // create touch listener for view profile
        holder.imgv_pic.setOnTouchListener(new ViewProfieOnClickListener(context, user.getObjectId()));
                
        // create click listener for follow
        final ViewHolder holder1 = holder;
        holder.rl_follow_status.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			// Only acts while the label shows the follow text, so tapping an already followed
    			// row does nothing.
    			if(holder1.tv_follow_status.getText().equals(followText)){
    				// follow other
    	        	HashMap<String, String> params = new HashMap<String, String>();
    	        	// The cloud function receives the target's object id under the key "who".
    	        	params.put("who", user.getObjectId());
    				ParseCloud.callFunctionInBackground("FollowUser", params, new FunctionCallback<Map<String, String>>() {  
    	    		    public void done(Map<String, String> response, ParseException e) {  
    	    		        if (e == null) {  
    	    		        	// update ui: the rows are redrawn from their users, since this row
    	    		        	// may show another user by now
    	    		        	user.setFollowed(true);
    	    		        	notifyDataSetChanged();
    	    					// update my following
    	    					Intent intent = new Intent();
    	    					// The broadcast has only the action "New follow" and no extras.
    	    					intent.setAction("New follow");
    	    					context.sendBroadcast(intent);
    	    		        } else {  
    	    		        	e.printStackTrace();
    	    		        	// On failure the flag and label stay unchanged, so the user can
    	    		        	// tap again.
    	    		        	Log.e(TAG, "Follow error.");
    	    		        }  
    	    		    }  
    	    		});  
    			}
     		}	
         });
        
		return convertView;
    }

    /**
     * Static, so holders keep no reference to the adapter.
     */
    private static class ViewHolder {
        public ImageView imgv_pic;
        public TextView tv_name;
        public TextView tv_status;        
        public TextView tv_follow_status;
		public RelativeLayout rl_follow_status;
    }
}
