/*
 * Static helpers for the feed screens: building tappable photo views and pager dots inside a given
 * LinearLayout, checking a host id or an invitee list against the current Parse user, and
 * formatting the RSVP count and "hosted by" text from string resources with placeholders. Each
 * method works on its arguments alone, except that the user checks read
 * ParseUser.getCurrentUser().
 */
package my.solrotor.module.feeds;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import my.solrotor.R;
import my.solrotor.parse.subclass.User;
import my.solrotor.util.FullScreenDisplay;

public class FeedsUtil {

	private final static String TAG = "FeedsUtil";

	public FeedsUtil() {}

	public static void addDynamicImageView(ArrayList<String> photoURLs, LinearLayout linearl_photo, final Context context) {
		
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Each photo is 90% of the display width, multiplied before dividing in integers; for a
		// 1080 px wide screen that is 1080 * 90 / 100 = 972 px.
		int width = size.x * 90/100;

		for(int i = 0; i < photoURLs.size(); i++) {
			ImageView imgV = new ImageView(context);
			final String photoURL = photoURLs.get(i);

			// Square views of that width with a 10 px right gap; Picasso still decodes each photo
			// at 400 by 400, centre-cropped, and the view scales it.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
			params.rightMargin = 10;
			imgV.setLayoutParams(params);
			imgV.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Each view captures its own URL, so a tap opens that photo full screen.
					Intent intent = new Intent(context, FullScreenDisplay.class);
					intent.putExtra("photo url", photoURL);
					context.startActivity(intent);
				}
			});
			Picasso.with(context)
			.load(photoURL)
			.resize(400, 400)
			.centerCrop()
			.into(imgV);

			linearl_photo.addView(imgV);
		}
	}

	/**
	 * Adds nothing when pages is zero or less; otherwise the first dot is selected with id 1, and
	 * the rest are unselected with ids 2 to pages, each 10 dp from the previous dot. For example,
	 * pages 3 gives ids 1, 2 and 3.
	 */
	public static void addDynamicPagerIndicator(int pages, LinearLayout ll_pager_indicator, Context context) {
		int width = context.getResources().getDimensionPixelSize(R.dimen.circular_width);
		int height = context.getResources().getDimensionPixelSize(R.dimen.circular_height);

		LinearLayout.LayoutParams params;
		if(pages > 0) {
			View v = new View(context);
			v.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.circular_selected_bg));
			v.setId(1);

			params = new LinearLayout.LayoutParams(width, height);
			v.setLayoutParams(params);

			ll_pager_indicator.addView(v);

			for(int i = 1; i < pages; i++) {
				View v1 = new View(context);
				v1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.circular_unselected_bg));
				v1.setId(i+1);

				params = new LinearLayout.LayoutParams(width, height);
				params.leftMargin = (int) (10 * Resources.getSystem().getDisplayMetrics().density);
				v1.setLayoutParams(params);

				ll_pager_indicator.addView(v1);
			}
		}
	}

	public static Boolean isMyPost(String hostId) {

		// Compares against the current Parse user's object id; hostId must be non-null.
		String myObjId = ParseUser.getCurrentUser().getObjectId();

		return hostId.equals(myObjId) ? true : false;
	}

	/**
	 * True once the current time has passed dateFrom.
	 */
	public static Boolean isHangoutOver(Date dateFrom) {
		return System.currentTimeMillis() > dateFrom.getTime() ? true : false;
	}

	public static String setRSVPCount(Context context, int coming, int total) {
		String rsvpCountStr = "";

		// Equal counts, including 0 of 0, give the everyone-coming text; otherwise "COMING" and
		// "TOTAL" in the resource text are replaced, so 3 of 5 puts "3" and "5" in those places.
		if(coming == total) {
			rsvpCountStr = context.getString(R.string.everyone_coming);
		} else {
			rsvpCountStr = context.getString(R.string.rsvp_coming_total);
			rsvpCountStr = rsvpCountStr.replace("COMING", Integer.toString(coming));
			rsvpCountStr = rsvpCountStr.replace("TOTAL", Integer.toString(total));
		}

		return rsvpCountStr;
	}

	public static Boolean amIInvited(List<User> inviteesList) {

		String myObjId = ParseUser.getCurrentUser().getObjectId();

		// The cast requires an ArrayList; an empty list returns false, and the loop stops at the
		// first invitee whose id matches the current user.
		ArrayList<User> invitees = (ArrayList<User>)inviteesList;
		Boolean invited = false;
		for(int i = 0; i < invitees.size(); i++) {
			if(myObjId.equals(invitees.get(i).getObjectId())) {
				invited = true;
				break;
			} else {
				invited = false;
			}
		}

		return invited;
	}

	public static String getHost(Context context, User host) {

		String hostedBy = context.getString(R.string.hosted_by);

		String myObjId = ParseUser.getCurrentUser().getObjectId();
		// The "HOST" placeholder becomes "you" for the current user's own hangout and the host's
		// name otherwise.
		if(myObjId.equals(host.getObjectId())) {
			hostedBy = hostedBy.replace("HOST", "you");
		} else {
			hostedBy = hostedBy.replace("HOST", host.getName());
		}

		return hostedBy;
	}

}
