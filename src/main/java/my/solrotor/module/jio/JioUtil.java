/*
 * Holds hangout helpers: a static routine that adds circular photo thumbnails to a row, and an
 * RSVP toggle listener bound to one hangout and its status icon. The listener changes the icon at
 * once, then calls the "RSVPHangout" cloud function in the background. Only after that call
 * succeeds does it schedule or remove the reminder notification for the hangout.
 */
package my.solrotor.module.jio;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import my.solrotor.R;
import my.solrotor.parse.subclass.Post;
import my.solrotor.util.PhotoCircleTransform;
import my.solrotor.util.SolrotorUtil;

public class JioUtil {

    private static final String TAG = "JioUtil";

    private Context context;
    /**
     * The hangout whose id is sent with the RSVP and used for reminders.
     */
    private Post hangout;
    /**
     * Set only by the three-argument constructor; toggleRsvpListener changes this icon, so it
     * needs that constructor.
     */
    private ImageView imgv_hangout_status;

    public JioUtil(Context context, Post hangout){
        this.context = context;
        this.hangout = hangout;
    }
    public JioUtil(Context context, Post hangout, ImageView imgv_hangout_status){
        this.context = context;
        this.hangout = hangout;
        this.imgv_hangout_status = imgv_hangout_status;
    }

    /**
     * Adds a circular 70x70 image view to linearl_photo for each photo URL.
     * @param photoURLs
     * @param linearl_photo
     * @param context
     */
    public static void addDynamicImageView(ArrayList<String> photoURLs, LinearLayout linearl_photo, Context context){
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);


        for(int i=0; i<photoURLs.size(); i++){
            // One new ImageView per URL, appended in list order; Picasso loads each one
            // asynchronously, resized to 70 x 70 and cut to a circle.
            ImageView imgV = new ImageView(context);

              String photoURL = photoURLs.get(i);

              Picasso.with(context)
                .load(photoURL)
                .resize(70, 70)
                .transform(new PhotoCircleTransform())
                .into(imgV);
              linearl_photo.addView(imgV);
        }
    }

    /**
     * Updates the icon before the server answers, so the screen shows the new state at once.
     */
    public View.OnClickListener toggleRsvpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Declared final so the callback can read back the "coming" value that was sent.
            final Map<String, Object> rsvpMap = new HashMap<>();
            rsvpMap.put("hangoutId", hangout.getObjectId());
            // A view tagged "going" sends coming = false and shows not-going; any other tag sends
            // coming = true.
            if(v.getTag()=="going"){
                rsvpMap.put("coming", false);
                imgv_hangout_status.setImageResource(R.drawable.jio_not_going);
            }else {
                rsvpMap.put("coming", true);
                imgv_hangout_status.setImageResource(R.drawable.jio_going);

            }

            ParseCloud.callFunctionInBackground("RSVPHangout", rsvpMap, new FunctionCallback<Map<String, String>>() {
                @Override
                public void done(Map<String, String> stringStringMap, ParseException e) {
                    // On success, a yes schedules a reminder at the hangout's start date, and a no
                    // removes the reminder stored under the hangout's id.
                    if (e == null) {
                        if ((Boolean) rsvpMap.get("coming"))
                            SolrotorUtil.scheduleReminderNotification(context, hangout.getDateFrom(), hangout);
                        else
                            SolrotorUtil.removeReminderNotification(context, hangout.getObjectId());
                    } else {
                        // On failure, logs the error and shows a toast asking the user to try
                        // again.
                        Log.e(TAG, "Fail while calling RSVPHangout");
                        Toast.makeText(context, "Cannot RSVP hangout. Try again. ", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            });
        }
    };
}
