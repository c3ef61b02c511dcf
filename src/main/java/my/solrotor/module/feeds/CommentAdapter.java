/*
 * Binds each Comment to a list row showing the author's circular photo, name, message and an
 * elapsed-time label. Inflated rows are reused through a ViewHolder stored as the row's tag. The
 * adapter reads rows from the same list it hands to the ArrayAdapter superclass, so rows added
 * through add or addAll are found here by position. A caller can mark one position as still
 * posting with setInstantResponse; while that flag is on, that row shows the posting text instead
 * of a time.
 */
package my.solrotor.module.feeds;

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
import my.solrotor.listener.ViewProfieOnClickListener;
import my.solrotor.parse.subclass.Comment;
import my.solrotor.util.ParseDataUtil;
import my.solrotor.util.PhotoCircleTransform;

import org.joda.time.DateTime;

public class CommentAdapter extends ArrayAdapter<Comment> {
  private static final String TAG = "CommentAdapter";
  private ArrayList<Comment> comments = new ArrayList<Comment>();
  private Context context;
  private Comment comment;
  private Boolean instantResponse = false;
  /**
   * Position of the row shown as posting; read only while instantResponse is true.
   */
  private int updateViewAt;//only need to update selected view

  public CommentAdapter(Context context, ArrayList<Comment> comments) {
    super(context, 0, comments);
    this.comments = comments;
    this.context = context;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder viewHolder;

    ParseDataUtil parseDataUtil = new ParseDataUtil();
    // Overwritten for every row drawn, so after a pass it holds only the last bound comment.
    this.comment = this.comments.get(position);

    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater) this.context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.listview_row_comment, parent, false);
      viewHolder = new ViewHolder();

      viewHolder.imgv_pic = (ImageView) convertView.findViewById(R.id.imgv_pic);
      viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
      viewHolder.tv_comment = (TextView) convertView.findViewById(R.id.tv_comment);
      viewHolder.tv_elapsed = (TextView) convertView.findViewById(R.id.tv_elapsed);

      convertView.setTag(viewHolder);
    } else {
      viewHolder = (ViewHolder) convertView.getTag();
    }

    ParseFile photo = null;
    // A missing user or photo is swallowed and leaves photo null, so the transparent fallback
    // below clears any picture a recycled row still shows.
    try {
      photo = this.comment.getUserId().getPhoto();
    } catch (Exception e) {
    }
    if (photo != null) {
      Picasso.with(this.context)
          .load(photo.getUrl())
          .transform(new PhotoCircleTransform())
          .into(viewHolder.imgv_pic);
    } else {
      viewHolder.imgv_pic.setImageResource(android.R.color.transparent);
    }

    String tv_name = "";
    // Falls back to an empty string so a recycled row never keeps the previous author's name.
    try {
      tv_name = this.comment.getUserId().getName();
    } catch (Exception e) {
    }
    viewHolder.tv_name.setText(tv_name);
    viewHolder.tv_comment.setText(this.comment.getMessage());

    // Example: with instantResponse true and updateViewAt 5, row 5 shows the posting string and
    // every other row shows the time elapsed since its creation moved back two seconds.
    if (instantResponse) {
      if (this.updateViewAt == position) {
        viewHolder.tv_elapsed.setText(this.context.getResources().getString(R.string.posting));
      } else {
        //minus 2 seconds
        DateTime createdTimeDelay2s = new DateTime(this.comment.getCreatedAt()).minusSeconds(2);
        viewHolder.tv_elapsed.setText(parseDataUtil.getElapsedTime(createdTimeDelay2s.toDate()));
      }
    } else {
      //minus 2 seconds
      DateTime createdTimeDelay2s = new DateTime(this.comment.getCreatedAt()).minusSeconds(2);
      viewHolder.tv_elapsed.setText(parseDataUtil.getElapsedTime(createdTimeDelay2s.toDate()));
    }

    // Unlike the photo and name lookups above, this call is unguarded, so every comment bound here
    // needs a user.
    viewHolder.imgv_pic.setOnTouchListener(new ViewProfieOnClickListener(this.context,
        this.comment.getUserId().getObjectId()));

    return convertView;
  }

  /**
   * Takes effect only on the next getView pass, which is why callers follow it with
   * notifyDataSetChanged.
   */
  public void setInstantResponse(Boolean isInstaResponse, int updateViewAt) {
    this.instantResponse = isInstaResponse;
    this.updateViewAt = updateViewAt;
  }

  private static class ViewHolder {
    ImageView imgv_pic;
    TextView tv_name;
    TextView tv_comment;
    TextView tv_elapsed;
  }

}
