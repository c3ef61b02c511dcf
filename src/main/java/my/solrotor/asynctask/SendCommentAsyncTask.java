package my.solrotor.asynctask;

import android.os.AsyncTask;

import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import my.solrotor.parse.subclass.Comment;
import my.solrotor.parse.subclass.Post;
import my.solrotor.parse.subclass.User;

/**
 * Saves one comment by the current user on the post with id feedId, then hands it to the listener.
 */
public class SendCommentAsyncTask extends AsyncTask<Void, Void, Comment>{

    // This member variable will hold a reference to the listener
    // that is notified when this task completes.
    private OnSendCommentCompleted listener;
    private String myComment;
    private String feedId;
    private Comment comment;

    // This is an interface that will be implemented by the
    // Activity that uses this AsyncTask.
    public interface OnSendCommentCompleted {
        void onSendCommentCompleted(Comment comment);
    }
    
    public void setSendCommentCompletedListener(OnSendCommentCompleted listener) {
        // We save a reference to the listener, which needs to
        // implement OnSendCommentCompleted.
        this.listener = listener;    
    }
    
    public SendCommentAsyncTask(String myComment, String feedId){
        this.myComment = myComment;
        this.feedId = feedId;
    }
    
    @Override
    protected Comment doInBackground(Void... params) {
        // This code executes in a worker thread; this is where
        // we should place our long running task that doesn't affect
        // the UI performance.
        ParseUser currentUser = ParseUser.getCurrentUser();
        Post feed = null;
        ParseQuery<Post> query = ParseQuery.getQuery(Post.class);
        try {
            feed = query.get(feedId);
        } catch (ParseException e) {
            // Without its post no comment is saved; the listener gets null.
            e.printStackTrace();
            return null;
        }
        
        comment = new Comment();
        comment.setMessage(myComment);
        // The message and the tagged message both get the same raw text.
        comment.setTaggedMessage(myComment);
        // The current user must be a User instance for this cast to succeed.
        comment.setUserId((User) currentUser);
        comment.setType("Status");
        comment.setPostId(feed);
        try {
            comment.save();
        } catch (ParseException e) {
            // A failed save gives the listener null.
            e.printStackTrace();
            return null;
        }
        
        return comment;
    }

    /**
     * The listener must be set before execute(); it is called without a null check. It gets the
     * saved comment, or null when the comment was not saved.
     */
    @Override
    protected void onPostExecute(Comment result) {
        // The onPostExecute method receives the result of the execution
        // of the doInBackground() method.

        // Here we notify the listener that the background
        // processing has completed.
        this.listener.onSendCommentCompleted(result);
    }
}
