/*
 * Sends the post id to the "BojioPost" cloud function when tapped; on success it marks the bojio
 * icon and label as tapped in green and rewrites the approve, bojio and comment counters from the
 * returned map. When the call fails for any reason it shows a toast saying the user already sent a
 * bojio. It holds one post's id and views from construction and makes a new background call on
 * each click.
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
 * Each instance serves one post, whose views it keeps to update when the cloud reply arrives.
 */
public class BojioPostListener implements View.OnClickListener
{

    private Context context;
    private String feedId;
    private ImageView imgv_bojio;
    private TextView tv_bojio;
    private TextView tv_comment_count;
    private TextView tv_approve_count;
    private TextView tv_bojio_count;

    public BojioPostListener(Context context, String feedId,
                             TextView tv_bojio, ImageView imgv_bojio,
                             TextView tv_comment_count, TextView tv_approve_count,
                             TextView tv_bojio_count)
    {
        this.context = context;
        this.feedId = feedId;
        this.tv_bojio = tv_bojio;
        this.imgv_bojio = imgv_bojio;
        this.tv_comment_count = tv_comment_count;
        this.tv_approve_count = tv_approve_count;
        this.tv_bojio_count = tv_bojio_count;
    }

    @Override
    public void onClick(View v)
    {
        // send post Id to cloud code
        Map<String, String> map = new HashMap<String, String>();
        // The feed id goes to the cloud function as "postId".
        map.put("postId", feedId);

        ParseCloud.callFunctionInBackground("BojioPost", map, new FunctionCallback<Map<String, Object>>()
        {
            @Override
            public void done(Map<String, Object> result, ParseException e)
            {
                // Any exception, whatever its cause, is reported as an already-sent bojio.
                if (e == null) {
                    imgv_bojio.setImageDrawable(context.getResources().getDrawable(R.drawable.user_action_bojio_tap));
                    tv_bojio.setTextColor(context.getResources().getColor(R.color.solrotor_green));
                    // Only the three known keys change a view; absent keys leave that counter as
                    // it was.
                    for (Map.Entry<String, Object> entry : result.entrySet())
                    {
                        if (entry.getKey().equals("approveCount"))
                        {
                            // The reply must hold these counts as Integer objects, or the cast
                            // fails with ClassCastException.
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

                } else {
                    // already send bojio, show toast alert
                    Toast.makeText(context, "You already Bojio this", Toast.LENGTH_SHORT).show();
                }
            }
        });



    }
}
