/*
 * Shows one post above its comments and lets the user add a comment. onCreate gets the post either
 * by fetching the id in the "post id" extra or from the feed held by the GlobalInit application
 * object. It renders the post once through FeedsListviewAdapter into a header placeholder, then
 * loads comments with RetrieveCommentsAsyncTask into a CommentAdapter. Sending a comment first
 * adds a temporary posting row through invalidateTempCommment; when SendCommentAsyncTask
 * completes, the adapter is rebuilt from the comments field. A "Hangout is edited" broadcast,
 * registered in onResume, redraws the post header from the same Post object.
 */
package my.solrotor.module.feeds;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.util.ArrayList;

import my.solrotor.GlobalInit;
import my.solrotor.MainActivity;
import my.solrotor.R;
import my.solrotor.asynctask.RetrieveCommentsAsyncTask;
import my.solrotor.asynctask.SendCommentAsyncTask;
import my.solrotor.parse.subclass.Comment;
import my.solrotor.parse.subclass.Post;
import my.solrotor.parse.subclass.User;
import my.solrotor.util.CustomPullToRefreshListview;
import my.solrotor.util.SolrotorUtil;

public class FeedIndividual extends Activity {
  private static final String TAG = "FeedIndividual";

  private Context context;
  private LinearLayout linearl_placeholder;
  private EditText et_my_comment;
  private Button btn_send_comment;
  private CustomPullToRefreshListview listview_comment;

  private View listview_header_comment;

  private CommentAdapter commentAdapter;

  /**
   * Holds only saved comments: it is replaced when retrieval completes and grows by each
   * successful send. The adapter keeps its own list, so a temporary posting row exists only in the
   * adapter until the next rebuild.
   */
  private ArrayList<Comment> comments = new ArrayList<Comment>();
  /**
   * Stays null when no post could be obtained; the list setup, the send button and the broadcast
   * receiver all read it.
   */
  private Post individualFeed = null;
  /**
   * Set from the FOCUS_COMMENT_VIEW extra; when true, loading comments also opens the keyboard and
   * scrolls to the end.
   */
  private Boolean focusCommentView = false;

  private ProgressBar progressBar;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.feed_individual);

    this.context = this;

    LayoutInflater inflater =
        (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflated without a parent because it is attached later as a list header, not placed directly
    // in the layout.
    this.listview_header_comment = inflater.inflate(R.layout.listview_header_comment, null, false);
    this.linearl_placeholder =
        (LinearLayout) this.listview_header_comment.findViewById(R.id.linearl_placeholder);
    this.progressBar =
        (ProgressBar) this.listview_header_comment.findViewById(R.id.progressBar);

    this.listview_comment =
        (CustomPullToRefreshListview) this.findViewById(R.id.listview_comment);
    this.et_my_comment = (EditText) this.findViewById(R.id.et_my_comment);
    this.btn_send_comment = (Button) this.findViewById(R.id.btn_send_comment);

    Intent intent = getIntent();
    if (intent != null && intent.hasExtra("post id")) {
      String postId = intent.getStringExtra("post id");

      ParseQuery<Post> query_feed = ParseQuery.getQuery(Post.class);
      query_feed.include("buddies");
      query_feed.include("userId");

      try {
        // ParseQuery.get blocks until the post arrives. On ParseException individualFeed stays
        // null, the whole list setup below is skipped and the screen closes with a message.
        this.individualFeed = query_feed.get(postId);
      } catch (ParseException e) {
        e.printStackTrace();
        Toast.makeText(this.context, "Cannot load this post. Try again.", Toast.LENGTH_SHORT).show();
        finish();
      }
    } else {
      // With no id in the Intent, the post is whatever the GlobalInit application object currently
      // holds.
      GlobalInit global = ((GlobalInit) getApplicationContext());
      this.individualFeed = global.getFeed();
    }

    if (this.individualFeed != null) {
      ArrayList<Post> feeds = new ArrayList<Post>();
      feeds.add(this.individualFeed);
      FeedsListviewAdapter feedAdapter =
          new FeedsListviewAdapter(this.context, feeds, this.et_my_comment);
      // Asking for position 0 with no recycled view and no parent builds a standalone row for the
      // single post, which is then placed in the header.
      View feedAdapterView = feedAdapter.getView(0, null, null);
      this.linearl_placeholder.addView(feedAdapterView);

      this.listview_comment.addHeaderView(this.listview_header_comment);

      // The adapter gets its own copy of the still-empty list, so its add and clear calls never
      // change the comments field.
      this.commentAdapter = new CommentAdapter(this.context, new ArrayList<Comment>(this.comments));
      this.listview_comment.setAdapter(this.commentAdapter);
      this.listview_comment.setRefreshListener(new CustomPullToRefreshListview.OnRefreshListener() {
        @Override
        public void onRefresh(CustomPullToRefreshListview listView) {
          // Pulling to refresh fetches nothing; the timer only logs the remaining seconds every
          // 1000 ms and ends the refreshing state after 5000 ms.
          new CountDownTimer(5000, 1000) {
            public void onTick(long millisUntilFinished) {
              Log.d(TAG, "seconds remaining: " + millisUntilFinished / 1000);
            }

            public void onFinish() {
              FeedIndividual.this.listview_comment.finishRefreshing();
            }
          }.start();
        }
      });

      if (intent != null && intent.hasExtra("FOCUS_COMMENT_VIEW")) {
        this.focusCommentView = intent.getBooleanExtra("FOCUS_COMMENT_VIEW", false);
      }

      RetrieveCommentsAsyncTask retrieveCommentsAsyncTask =
          new RetrieveCommentsAsyncTask(this.progressBar);
      retrieveCommentsAsyncTask
          .setRetrieveCommentsCompletedListener(new RetrieveCommentsAsyncTask.OnRetrieveCommentsCompleted() {
            @Override
            public void onRetrieveCommentsCompleted(ArrayList<Comment> comments) {
              FeedIndividual.this.progressBar.setVisibility(View.GONE);

              // The field is replaced by the retrieved list while the adapter keeps appending to
              // its own copy, so the two are always different objects.
              FeedIndividual.this.comments = comments;
              // addAll appends, so a temporary row added before retrieval finished stays ahead of
              // the fetched comments.
              FeedIndividual.this.commentAdapter.addAll(FeedIndividual.this.comments);
              FeedIndividual.this.commentAdapter.notifyDataSetChanged();

              if (FeedIndividual.this.focusCommentView) {
                SolrotorUtil.showSoftKeyboard(FeedIndividual.this.context,
                    FeedIndividual.this.et_my_comment);
                // The scroll to the last adapter row runs 600 ms after the keyboard is requested,
                // not at once.
                new Handler().postDelayed(new Runnable() {
                  @Override
                  public void run() {
                    FeedIndividual.this.listview_comment.setSelection(
                        FeedIndividual.this.commentAdapter.getCount() - 1);
                  }
                }, 600);
              }
            }
          });
      // The task receives the post's comments relation as its only parameter and reports back
      // through the listener set above.
      retrieveCommentsAsyncTask.execute(new ParseRelation[]{this.individualFeed.getComments()});
    }

    this.btn_send_comment.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        SolrotorUtil.hideSoftKeyboard(FeedIndividual.this.context,
            FeedIndividual.this.et_my_comment);

        String myComment = FeedIndividual.this.et_my_comment.getEditableText().toString();
        // Only an empty string is rejected, so a message of spaces is still sent.
        if (myComment != null && !myComment.equals("")) {
          // The temporary row appears before the network call starts, so the user sees the comment
          // right away.
          invalidateTempCommment(myComment);
          SendCommentAsyncTask sendCommentAsyncTask =
              new SendCommentAsyncTask(myComment, FeedIndividual.this.individualFeed.getObjectId());
          sendCommentAsyncTask
              .setSendCommentCompletedListener(new SendCommentAsyncTask.OnSendCommentCompleted() {
                @Override
                public void onSendCommentCompleted(Comment comment) {
                  FeedIndividual.this.et_my_comment.setText("");

                  // A comment that was not saved (null) is not kept, and its temporary row goes.
                  if (comment != null) {
                    FeedIndividual.this.comments.add(comment);
                  } else {
                    Toast.makeText(FeedIndividual.this.context, "Cannot send your comment. Try again.",
                        Toast.LENGTH_SHORT).show();
                  }
                  // Rebuilding from the field drops the temporary row and, on success, puts the
                  // saved comment in its place. For example, with three fetched comments the
                  // posting row sits at index 3; after success the adapter holds those three plus
                  // the saved one, all showing elapsed times again.
                  FeedIndividual.this.commentAdapter.clear();
                  FeedIndividual.this.commentAdapter.addAll(FeedIndividual.this.comments);
                  FeedIndividual.this.commentAdapter.setInstantResponse(false, 0);
                  FeedIndividual.this.commentAdapter.notifyDataSetChanged();
                }
              });
          sendCommentAsyncTask.execute();
        }
      }
    });
  }

  /**
   * Reads nothing from the broadcast Intent; it redraws the header from the individualFeed object
   * already held, so it shows whatever state that object has.
   */
  private BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      FeedIndividual.this.linearl_placeholder.removeAllViews();

      ArrayList<Post> feeds = new ArrayList<Post>();
      feeds.add(FeedIndividual.this.individualFeed);
      FeedsListviewAdapter feedAdapter =
          new FeedsListviewAdapter(context, feeds, FeedIndividual.this.et_my_comment);
      View feedAdapterView = feedAdapter.getView(0, null, null);
      FeedIndividual.this.linearl_placeholder.addView(feedAdapterView);
    }
  };

  /**
   * Builds an unsaved Comment for the current user, appends it to the adapter only, and marks it
   * as the posting row. It also scrolls the list to it.
   */
  private void invalidateTempCommment(String commentMsg) {
    ParseUser userMe = ParseUser.getCurrentUser();
    Comment myComment = new Comment();
    myComment.setMessage(commentMsg);
    myComment.setTaggedMessage(commentMsg);
    myComment.setUserId((User) userMe);
    myComment.setType("Status");
    // Clears the input early; the send callback clears it again when the server answers.
    this.et_my_comment.setText("");

    this.commentAdapter.add(myComment);
    // The new row is last; for example, with three rows already present it sits at index 3, and
    // that index is the one marked as posting.
    this.commentAdapter.setInstantResponse(true, this.commentAdapter.getCount() - 1);
    this.commentAdapter.notifyDataSetChanged();
    this.listview_comment.requestFocus();
    this.listview_comment.setSelection(this.commentAdapter.getCount() - 1);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // Respond to the action bar's Up/Home button
        NavUtils.navigateUpTo(this, new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onResume() {
    super.onResume();
    // The receiver is registered on every resume but removed only in onDestroy, so it also fires
    // while this screen is paused.
    this.context.registerReceiver(this.receiver, new IntentFilter("Hangout is edited"));
  }

  @Override
  protected void onDestroy() {
    try {
      this.context.unregisterReceiver(this.receiver);
    } catch (IllegalArgumentException e) {
      // receiver was never registered
    }
    super.onDestroy();
  }

}
