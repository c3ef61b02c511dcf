/*
 * Binds a list of users to selectable buddy rows, each showing a circular profile photo, a name, a
 * status line and a checkbox that mirrors the user's selected flag. Rows are recycled: child views
 * are looked up once when a row is inflated, kept in a holder stored as the row's tag, and
 * refilled from the user at that position on every call.
 */
package my.solrotor.module.feeds;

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
import my.solrotor.util.PhotoCircleTransform;

public class HangoutRSVPAdapter extends ArrayAdapter<User> {

    private static final String TAG = HangoutRSVPAdapter.class.getSimpleName();

    private Context context;
    /**
     * The constructor replaces this with the caller's list, which is also handed to the
     * superclass, so the row count and the lookups in getView use the same list.
     */
    private ArrayList<User> users = new ArrayList<User>();

    public HangoutRSVPAdapter(Context context,  ArrayList<User> users) {
        super(context, R.layout.rowview_selectable_buddy, users);
        this.context = context;
        this.users = users;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh holder is made on every call but is thrown away when a recycled row supplies its
        // own holder through the tag.
        ViewHolder holder = new ViewHolder();
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.rowview_selectable_buddy,
                    parent, false);

            holder.imgv_pic = (ImageView) convertView
                    .findViewById(R.id.imgv_pic);
            holder.tv_name = (TextView) convertView
                    .findViewById(R.id.tv_name);
            holder.tv_status = (TextView) convertView
                    .findViewById(R.id.tv_status);

            holder.checkbox_search_buddies = (CheckBox) convertView
                    .findViewById(R.id.checkbox_search_buddies);
            // A newly inflated checkbox has no change listener, so the setChecked call during
            // binding notifies nothing.
            holder.checkbox_search_buddies.setOnCheckedChangeListener(null);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The position indexes the list shared with the superclass, so it is within range of the
        // count the adapter reports.
        User user = users.get(position);
        try {
            ParseFile userPhoto = user.getPhoto();
            if (userPhoto != null) {
                Picasso.with(context).load(userPhoto.getUrl())
                        .transform(new PhotoCircleTransform())
                        .into(holder.imgv_pic);
            } else {
                // No photo: any earlier load is cancelled and the row shows none.
                Picasso.with(context).load((String) null).into(holder.imgv_pic);
            }
        } catch (Exception e) {
            // Any exception from reading or loading the photo blanks the image, so a recycled row
            // never keeps the previous user's picture.
            holder.imgv_pic.setImageResource(android.R.color.transparent);
        }
        holder.tv_name.setText(user.getName());
        holder.tv_status.setText(user.getStatus());
        // The checked state is set on every bind, so a recycled row does not carry over the
        // previous user's selection.
        holder.checkbox_search_buddies.setChecked(user.isSelected());
        return convertView;
    }

    /**
     * Caches a row's child views so that recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder {
        ImageView imgv_pic;
        TextView tv_name;
        TextView tv_status;
        CheckBox checkbox_search_buddies;
    }
}
