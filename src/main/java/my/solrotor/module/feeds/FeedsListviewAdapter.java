/*
 * Renders each feed Post as a row of the jio_details layout, with like-style approve and bojio
 * actions, a comment shortcut, photos, host, venue and RSVP details. getView inflates a row only
 * when the list gives no recycled view, and keeps its child views in a ViewHolder stored as the
 * row's tag. On every bind it rebuilds a HangoutBean from the post, and most of the shown values
 * come from it. The status icon, status change, guest list, venue picture and host actions also
 * come from the bean. The comment button uses the optional viewToFocus, which stays null with the
 * two-argument constructor.
 */
package my.solrotor.module.feeds;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import my.solrotor.R;
import my.solrotor.listener.ApprovePostListener;
import my.solrotor.listener.BojioPostListener;
import my.solrotor.listener.ViewProfieOnClickListener;
import my.solrotor.module.explore.FoursquareVenueInfo;
import my.solrotor.module.jio.HangoutBean;
import my.solrotor.parse.subclass.Post;
import my.solrotor.util.ParseDataUtil;
import my.solrotor.util.PhotoCircleTransform;
import my.solrotor.util.SolrotorUtil;

public class FeedsListviewAdapter extends ArrayAdapter<Post>{

	public final static String TAG = "FeedsListviewAdapter";
	private View viewToFocus;

	/**
	 * The same list given to ArrayAdapter; getView reads rows from it by position, so changes to
	 * it show after the adapter is notified.
	 */
	private ArrayList<Post> feeds;
	private Context context;

	public FeedsListviewAdapter(Context context,
			ArrayList<Post> feeds) {
		super(context, 0, feeds);
		this.feeds = feeds;
		this.context = context;
	}

	public FeedsListviewAdapter(Context context,
			ArrayList<Post> feeds, View viewToFocus) {
		super(context, 0, feeds);
		this.feeds = feeds;
		this.context = context;
		this.viewToFocus = viewToFocus;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Child lookups run once per inflated row and are cached in the holder through the tag; a
		// recycled row reuses them, so every bind below must overwrite each value a previous post
		// could have left.
		if (convertView == null) {

			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.jio_details, parent, false);

			holder.tv_event = (TextView)convertView.findViewById(R.id.tv_event);
			holder.tv_date = (TextView)convertView.findViewById(R.id.tv_date);
			holder.tv_venue = (TextView)convertView.findViewById(R.id.tv_venue);
			holder.tv_host = (TextView)convertView.findViewById(R.id.tv_host);
			holder.tv_rsvp_status = (TextView)convertView.findViewById(R.id.tv_countdown_or_rsvp_status);
			holder.tv_rsvp_count = (TextView)convertView.findViewById(R.id.tv_rsvp_count);
			holder.tv_note = (TextView)convertView.findViewById(R.id.tv_note);

			holder.imgv_host = (ImageView)convertView.findViewById(R.id.imgv_host);
			holder.img_host_actions = (ImageView)convertView.findViewById(R.id.img_host_actions); 
			holder.img_venue_pic = (ImageView)convertView.findViewById(R.id.img_venue_pic);
			holder.imgv_hangout_status = (ImageView)convertView.findViewById(R.id.imgv_hangout_status);
			holder.ll_pics_of_attending = (LinearLayout)convertView.findViewById(R.id.ll_pics_of_attending);
			holder.imgv_voucher = (ImageView)convertView.findViewById(R.id.imgv_voucher);

			holder.tv_approve = (TextView)convertView.findViewById(R.id.tv_approve);
			holder.tv_bojio = (TextView)convertView.findViewById(R.id.tv_bojio);
			holder.tv_comment_count = (TextView)convertView.findViewById(R.id.tv_comment_count);
			holder.tv_approve_count = (TextView)convertView.findViewById(R.id.tv_approve_count);
			holder.tv_bojio_count = (TextView)convertView.findViewById(R.id.tv_bojio_count);
			holder.rl_comment = (RelativeLayout)convertView.findViewById(R.id.rl_comment);
			holder.rl_approve= (RelativeLayout)convertView.findViewById(R.id.rl_approve);
			holder.rl_bojio = (RelativeLayout)convertView.findViewById(R.id.rl_bojio);	
			holder.imgv_approve = (ImageView)convertView.findViewById(R.id.imgv_approve);
			holder.imgv_bojio = (ImageView)convertView.findViewById(R.id.imgv_bojio);			

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		final Post hangout = feeds.get(position);
		// The bean gets this row's status icon and RSVP text view, so the listeners it hands out
		// later update this row and not another.
		HangoutBean hangoutBean = new HangoutBean(context, hangout, holder.imgv_hangout_status, holder.tv_rsvp_status, 
				"FeedsListviewAdapter");
		final String hangoutId = hangoutBean.getObjectId();
		String hostName = hangoutBean.getHostName();
		String hostPicUrl = hangoutBean.getHostPicUrl();
		final String hostId = hangoutBean.getHostId();
		String hangoutName = hangoutBean.getEventName();
		String hangoutDate = hangoutBean.getFormattedHangoutDate();
		String venueName = hangoutBean.getVenueName();
		String badgeUrl = hangoutBean.getBadgeUrl();
		String content = hangoutBean.getContent();
		String hangoutStatus = hangoutBean.getHangoutStatus();
		int hangoutStatusIcon = hangoutBean.getHangoutStatusIcon();
		
		// Counts become strings first because TextView.setText(int) would treat the number as a
		// string resource id.
		String commentCount = Integer.toString(hangout.getCommentsCount());
		String approveCount = Integer.toString(hangout.getApproveCount());
		String bojioCount = Integer.toString(hangout.getBojioCount());
		
		holder.tv_comment_count.setText(commentCount);
		holder.tv_approve_count.setText(approveCount);
		holder.tv_bojio_count.setText(bojioCount);
		
		// Both branches set the drawable and the text colour, so a recycled row never keeps the
		// previous post's tapped state; the approve block below follows the same rule.
		if(hangout.isBojioed()) {
			holder.imgv_bojio.setImageDrawable(context.getResources().getDrawable(R.drawable.user_action_bojio_tap));
			holder.tv_bojio.setTextColor(context.getResources().getColor(R.color.solrotor_green));
		} else {
			holder.imgv_bojio.setImageDrawable(context.getResources().getDrawable(R.drawable.user_action_bojio));
			holder.tv_bojio.setTextColor(context.getResources().getColor(R.color.black));
		}
		
		if(hangout.isApproved()) {
			holder.imgv_approve.setImageDrawable(context.getResources().getDrawable(R.drawable.user_action_approve_tap));
			holder.tv_approve.setTextColor(context.getResources().getColor(R.color.solrotor_green));
		} else {
			holder.imgv_approve.setImageDrawable(context.getResources().getDrawable(R.drawable.user_action_approve));
			holder.tv_approve.setTextColor(context.getResources().getColor(R.color.black));
		}		

		holder.rl_comment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SolrotorUtil.showSoftKeyboard(context, viewToFocus);
			}
		});
		
		// A new listener is made on each bind, tied to this post's id and this row's three count
		// views, and it replaces the one left from the row's previous post.
		holder.rl_approve.setOnClickListener(new ApprovePostListener(context, hangoutId, 
				holder.tv_approve, holder.imgv_approve, holder.tv_comment_count, 
				holder.tv_approve_count, holder.tv_bojio_count));
		
		holder.rl_bojio.setOnClickListener(new BojioPostListener(context, hangoutId, 
				holder.tv_bojio, holder.imgv_bojio, holder.tv_comment_count, 
				holder.tv_approve_count, holder.tv_bojio_count));

		// With a null or empty host name the text view is cleared, so a recycled row shows no
		// earlier host.
		if(hostName != null && !hostName.isEmpty()) {
			holder.tv_host.setText(hostName);
		} else {
			holder.tv_host.setText("");
		}

		// The host picture is loaded only when there is a URL. It is cropped to a circle by
		// PhotoCircleTransform. Without one, a null load cancels any earlier load and clears it.
		if(hostPicUrl != null && !hostPicUrl.isEmpty()) {
			Picasso.with(context)
			.load(hostPicUrl)
			.transform(new PhotoCircleTransform())
			.into(holder.imgv_host);
		} else {
			Picasso.with(context).load((String) null).into(holder.imgv_host);
		}

		if(content != null && !content.isEmpty()) {
			holder.tv_note.setVisibility(View.VISIBLE);
			holder.tv_note.setText(content);
		} else {
			holder.tv_note.setVisibility(View.GONE);
		}

		// A photo post shows its photos; each opens full screen.
		LinearLayout linearl_photo = (LinearLayout) convertView.findViewById(R.id.linearl_photo);
		linearl_photo.removeAllViews();
		if (hangout.getPhoto() != null) {
			FeedsUtil.addDynamicImageView(ParseDataUtil.getPhotoUrlsForPhotoFeed(hangout.getPhoto()), linearl_photo, context);
		}

		// Opening the host's profile uses a touch listener on the picture rather than a click
		// listener.
		holder.imgv_host.setOnTouchListener(new ViewProfieOnClickListener(context, hostId));

		holder.tv_event.setText(hangoutName);
		holder.tv_date.setText(hangoutDate);
		holder.tv_venue.setText(venueName);
		holder.tv_rsvp_count.setText(hangoutBean.getComing());
		holder.tv_rsvp_status.setVisibility(View.VISIBLE);

		// A zero icon means no drawable resource, so the image and its tag are only set when the
		// bean gives a real one.
		if(hangoutStatusIcon != 0) {
			holder.imgv_hangout_status.setImageResource(hangoutStatusIcon);
			holder.imgv_hangout_status.setTag(hangoutStatus);	
		}

		// Only the "Going" and "Not Going" statuses let the icon change the RSVP; any other status
		// removes the listener. hangoutStatus is dereferenced here, so the bean must give a
		// non-null value.
		if(hangoutStatus.equals("Going") || hangoutStatus.equals("Not Going")) {
			holder.imgv_hangout_status.setOnClickListener(hangoutBean.onHangoutStatusChangeListener);
		} else {
			holder.imgv_hangout_status.setOnClickListener(null);
		}

		holder.tv_rsvp_status.setText(hangoutStatus);

		hangoutBean.setAttendeesImg(holder.ll_pics_of_attending);

		// Set venue image
		if(hangoutBean.atCustomVenue()) {
			holder.img_venue_pic.setImageResource(R.drawable.default_venue);
		} else if(hangout.getLocation() != null) {
			hangoutBean.setVenueImg(holder.img_venue_pic);
		}

		// Set host actions
		if(!hangoutBean.isHangoutOver() && hangoutBean.isHostedByMe()) {
			holder.img_host_actions.setVisibility(View.VISIBLE);
			holder.img_host_actions.setOnClickListener(hangoutBean.onHostActionsListener);

			if(badgeUrl != null && !badgeUrl.isEmpty()) {
				holder.imgv_voucher.setVisibility(View.VISIBLE);
				Picasso.with(context)
				.load(badgeUrl)
				.into(holder.imgv_voucher);
			} else {
				holder.imgv_voucher.setVisibility(View.GONE);
			}
		} else {
			holder.img_host_actions.setVisibility(View.GONE);
			holder.imgv_voucher.setVisibility(View.GONE);
		}

		// Both the RSVP count and the strip of attendee pictures open the same guest list from the
		// bean.
		holder.tv_rsvp_count.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hangoutBean.showGuestList();
			}
		});

		holder.ll_pics_of_attending.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hangoutBean.showGuestList();
			}
		});
		
		// For a non-custom venue, the picture and the venue name both open FoursquareVenueInfo
		// with the bean's id in the "foursquare_id" extra; for a custom venue the listeners are
		// cleared so a recycled row cannot open an earlier post's venue.
		if(!hangoutBean.atCustomVenue()) {
			holder.img_venue_pic.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(context, FoursquareVenueInfo.class);
					i.putExtra("foursquare_id", hangoutBean.getFoursquareId());
					context.startActivity(i);
				}
			});
		
			holder.tv_venue.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					Intent i = new Intent(context, FoursquareVenueInfo.class);
					i.putExtra("foursquare_id", hangoutBean.getFoursquareId());
					context.startActivity(i);
				}
			});
		} else {
			holder.img_venue_pic.setOnClickListener(null);
			holder.tv_venue.setOnClickListener(null);
		}
		
		return convertView;
	}

	/**
	 * Caches the row's child views; getView assigns each field it reads when the row is first
	 * inflated.
	 */
	private static class ViewHolder {
		TextView tv_event;
		TextView tv_timestamp;
		TextView tv_date;
		TextView tv_venue;
		TextView tv_host;
		TextView tv_names;
		TextView tv_approve;
		TextView tv_bojio;
		TextView tv_comment_count;
		TextView tv_approve_count;
		TextView tv_bojio_count;		
		TextView tv_rsvp_count;
		TextView tv_rsvp_status;
		TextView tv_note;

		RelativeLayout rl_comment;
		RelativeLayout rl_approve;
		RelativeLayout rl_bojio;
		
		ImageView imgv_host;	
		ImageView img_host_actions;
		ImageView img_venue_pic;
		ImageView imgv_hangout_status;
		ImageView imgv_voucher;
		ImageView imgv_approve;
		ImageView imgv_bojio;

		LinearLayout ll_pics_of_attending;
	}		

}
