/*
 * Sends the post id to the "ApprovePost" cloud function when tapped and, once the call returns
 * without error, switches the approve icon and label to the tapped green look and refreshes the
 * approve, bojio and comment counters from the reply. Any error instead shows a toast saying the
 * post was already approved. The views and post id are fixed at construction, and each click makes
 * a fresh background call.
 */
package my.solrotor.listener;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.HashMap;
import java.util.Map;

import my.solrotor.R;

/**
 * One instance is bound to one post's row of views, so the counters it updates always belong to
 * that post.
 */
public class ApprovePostListener implements View.OnClickListener
{

    private Context context;
    private String feedId;
    private ImageView imgv_approve;
    private TextView tv_approve;
    private TextView tv_comment_count;
    private TextView tv_approve_count;
    private TextView tv_bojio_count;

    public ApprovePostListener(Context context, String feedId,
                               TextView tv_approve, ImageView imgv_approve,
                               TextView tv_comment_count, TextView tv_approve_count,
                               TextView tv_bojio_count)
    {
        this.context = context;
        this.feedId = feedId;
        this.tv_approve = tv_approve;
        this.imgv_approve = imgv_approve;
        this.tv_comment_count = tv_comment_count;
        this.tv_approve_count = tv_approve_count;
        this.tv_bojio_count = tv_bojio_count;
    }

    @Override
    public void onClick(View v)
    {
        // send post Id to cloud code
        Map<String, String> map = new HashMap<String, String>();
        // The cloud function receives the feed id under the key "postId".
        map.put("postId", feedId);

        // done runs later with either a result map or an exception, so the held views must still
        // show this post by then.
        ParseCloud.callFunctionInBackground("ApprovePost", map, new FunctionCallback<Map<String, Object>>()
        {
            @Override
            public void done(Map<String, Object> result, ParseException e)
            {
                // Every ParseException, not only a repeated approval, ends in the same "already
                // approved" toast.
                if (e == null)
                {

                    imgv_approve.setImageDrawable(context.getResources().getDrawable(R.drawable.user_action_approve_tap));
                    tv_approve.setTextColor(context.getResources().getColor(R.color.solrotor_green));
                    // Keys other than the three counters are ignored, and a counter missing from
                    // the reply keeps its old text.
                    for (Map.Entry<String, Object> entry : result.entrySet())
                    {
                        if (entry.getKey().equals("approveCount"))
                        {
                            // Each counter must arrive as an Integer, or the cast throws
                            // ClassCastException.
                            tv_approve_count.setText(Integer.toString((Integer)entry.getValue()));
                        }

                        else if (entry.getKey().equals("bojioCount"))
                        {
                            tv_bojio_count.setText(Integer.toString((Integer)entry.getValue()));
                        }

                        else if (entry.getKey().equals("commentsCount"))
                        {
                            tv_comment_count.setText(Integer.toString((Integer)entry.getValue()));
                        }
                    }

                } else
                {
                    // already send approve, show toast alert
                    Toast.makeText(context, "You already Approve this.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
