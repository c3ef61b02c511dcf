/*
 * Gives a profile image pressed feedback and opens another user's profile. On touch down it tints
 * the image's drawable with the selected colour, on touch up it clears the tint and starts
 * ProfileOthers with the buddy id as "buddy_id", and on cancel it only clears the tint. The view
 * it is attached to must be an ImageView, because each case casts it.
 */
package my.solrotor.listener;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import my.solrotor.R;
import my.solrotor.module.profile.ProfileOthers;

public class ViewProfieOnClickListener implements View.OnTouchListener
{
    private Context context;
    // buddy Id is passed on to the profile screen
    private String buddyId;

    private ImageView view;
    private Drawable drawable;

    public ViewProfieOnClickListener(Context context, String buddyId)
    {
        this.context = context;
        this.buddyId = buddyId;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                view = (ImageView) v;
                drawable = view.getDrawable();
                // An image with no drawable yet gets no tint, but the touch is still consumed.
                if (drawable != null) {
                    int selectedBgColor = context.getResources().getColor(R.color.profile_image_state_selected_bg_color);
                    view.getDrawable().setColorFilter(selectedBgColor, PorterDuff.Mode.SRC_ATOP);
                    view.invalidate();
                }
                break;
            // The profile opens on any touch up, wherever the finger ends up.
            case MotionEvent.ACTION_UP:
                view = (ImageView) v;
                drawable = view.getDrawable();
                if (drawable != null) {
                    view.getDrawable().clearColorFilter();
                    view.invalidate();
                }

                // start new intent
                Intent userProfile = new Intent(context, ProfileOthers.class);
                userProfile.putExtra("buddy_id", buddyId);
                context.startActivity(userProfile);
                break;

            case MotionEvent.ACTION_CANCEL:
                view = (ImageView) v;
                drawable = view.getDrawable();
                if (drawable != null) {
                    view.getDrawable().clearColorFilter();
                    view.invalidate();
                }
                break;
        }

        // Returning true claims every event of the gesture, so the up and cancel events reach this
        // listener and the view's own click handling does not run.
        return true;
    }
}
