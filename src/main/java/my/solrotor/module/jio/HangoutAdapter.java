/*
 * Turns a list of hangout posts into list rows, where a post is either a section header or a
 * hangout entry. Every call inflates a new row for that position: headers get the title layout
 * with a formatted category name, and entries get the full layout. For entries, a HangoutBean
 * built from the post and two of the row's views supplies the host, event, date, venue, status,
 * countdown and badge, as well as the click listeners. Which listeners and optional views are
 * turned on depends on the status string, on whether the hangout is over, and on whether the
 * current user hosts it.
 */
package my.solrotor.module.jio;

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
import my.solrotor.parse.subclass.Post;
import my.solrotor.util.PhotoCircleTransform;

public class HangoutAdapter extends ArrayAdapter<Post> {

    private static final String TAG = HangoutAdapter.class.getSimpleName();
    private ArrayList<Post> hangouts = new ArrayList<Post>();
    private Context context;

    /**
     * These values are compared with the bean's status string, and the status icon takes taps only
     * when the status is one of them.
     */
    public static final String GOING = "Going";
    public static final String NOT_GOING = "Not Going";

    public HangoutAdapter(Context context, ArrayList<Post> hangouts) {
        super(context, R.layout.listview_row_hangout, hangouts);

        this.context = context;
        this.hangouts = hangouts;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The recycled convertView is ignored, so header and entry layouts never get mixed through
        // reuse, at the cost of one inflation per row.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Post hangout = hangouts.get(position);

        View rowView;

        if (hangout.isHeader()) {
            rowView = inflater.inflate(R.layout.listview_row_hangout_title, parent, false);
            TextView tv_header = (TextView)rowView.findViewById(R.id.tv_header);

            tv_header.setText(formatHeader(hangout.getHangoutCategory()));

            // Header rows are disabled and have their click listener cleared, so they act only as
            // section labels.
            rowView.setEnabled(false);
            rowView.setOnClickListener(null);

        } else {

            rowView = inflater.inflate(R.layout.listview_row_hangout, parent, false);

            TextView tv_event = (TextView)rowView.findViewById(R.id.tv_event);
            TextView tv_date = (TextView)rowView.findViewById(R.id.tv_date);
            TextView tv_venue = (TextView)rowView.findViewById(R.id.tv_venue);

            ImageView imgv_host = (ImageView)rowView.findViewById(R.id.imgv_host);
            TextView tv_host = (TextView)rowView.findViewById(R.id.tv_host);

            ImageView img_host_actions = (ImageView)rowView.findViewById(R.id.img_host_actions);

            TextView tv_countdown_or_rsvp_status = (TextView)rowView.findViewById(R.id.tv_countdown_or_rsvp_status);
            ImageView imgv_hangout_status = (ImageView)rowView.findViewById(R.id.imgv_hangout_status);

            ImageView imgv_voucher = (ImageView)rowView.findViewById(R.id.imgv_voucher);

            // The bean receives the status icon and the countdown view together with the post, and
            // its listeners are attached to views further down.
            HangoutBean hangoutBean = new HangoutBean(context, hangout, imgv_hangout_status, tv_countdown_or_rsvp_status, TAG);

            hangoutBean.getObjectId();

            String hostName = hangoutBean.getHostName();
            String hostPicUrl = hangoutBean.getHostPicUrl();

            String hangoutName = hangoutBean.getEventName();
            String hangoutDate = hangoutBean.getFormattedHangoutDate();
            String venueName = hangoutBean.getVenueName();

            String badgeUrl = hangoutBean.getBadgeUrl();

            String hangoutStatus = hangoutBean.getHangoutStatus();
            int hangoutStatusIcon = hangoutBean.getHangoutStatusIcon();

            // Host and event names are only set when non-empty, leaving the layout's default text
            // otherwise; date and venue are always set.
            if (hostName!=null && !hostName.isEmpty()) tv_host.setText(hostName);
            if (hostPicUrl!=null && !hostPicUrl.isEmpty()) {
                Picasso.with(context).load(hostPicUrl)
                        .transform(new PhotoCircleTransform())
                        .into(imgv_host);
            }

            if (hangoutName!=null && !hangoutName.isEmpty()) tv_event.setText(hangoutName);
            tv_date.setText(hangoutDate);
            tv_venue.setText(venueName);

            // A zero icon means no resource, so the image is left alone; the tag stores the status
            // string next to its icon.
            if(hangoutStatusIcon != 0) {
                imgv_hangout_status.setImageResource(hangoutStatusIcon);
                imgv_hangout_status.setTag(hangoutStatus);
            }

            // The status must not be null here, since equals is called on it.
            if(hangoutStatus.equals(HangoutAdapter.GOING) || hangoutStatus.equals(HangoutAdapter.NOT_GOING)) {
                imgv_hangout_status.setOnClickListener(hangoutBean.onHangoutStatusChangeListener);
            }

            // The countdown view is only made visible before the hangout is over; otherwise it
            // keeps the layout's visibility.
            if (!hangoutBean.isHangoutOver()) {
                tv_countdown_or_rsvp_status.setVisibility(View.VISIBLE);
                tv_countdown_or_rsvp_status.setText(hangoutBean.countdownToHangout());
            }

            // Host actions and the voucher badge appear only for upcoming hangouts the current
            // user hosts, and the badge is loaded without the circular transform.
            if (!hangoutBean.isHangoutOver() && hangoutBean.isHostedByMe()) {

                img_host_actions.setVisibility(View.VISIBLE);
                img_host_actions.setOnClickListener(hangoutBean.onHostActionsListener);

                if (badgeUrl!=null && !badgeUrl.isEmpty()) {
                    imgv_voucher.setVisibility(View.VISIBLE);
                    Picasso.with(context).load(badgeUrl)
                            .into(imgv_voucher);
                }
            }
        }

        return rowView;
    }

    /**
     * Matches the category ignoring case, so "UPCOMING" gives "Upcoming" and any other value,
     * "others" included, gives "Other Hangouts"; a null category throws.
     */
    private String formatHeader(String userCategory){

        if(userCategory.equalsIgnoreCase("upcoming")){
            return "Upcoming";
        }
        else if(userCategory.equalsIgnoreCase("others")){
            return "Other Hangouts";
        }
        return "Other Hangouts";

    }

}
