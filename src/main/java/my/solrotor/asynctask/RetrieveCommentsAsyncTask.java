package my.solrotor.asynctask;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;

import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseRelation;

import java.util.ArrayList;

import my.solrotor.parse.subclass.Comment;

/**
 * Loads every comment of one relation, oldest first, with each comment's userId object fetched
 * too.
 */
public class RetrieveCommentsAsyncTask extends AsyncTask<ParseRelation<Comment>, Void, ArrayList<Comment>>{
    private final static String TAG = "RetrieveCommentsAsyncTask";

    // This member variable will hold a reference to the listener
    // that is notified when this task completes.
    private OnRetrieveCommentsCompleted listener;
    private ProgressBar progressBar;

    // This is an interface that will be implemented by the 
    // Activity that uses this AsyncTask.
    public interface OnRetrieveCommentsCompleted {
        void onRetrieveCommentsCompleted(ArrayList<Comment> comments);
    }
    
    public void setRetrieveCommentsCompletedListener(OnRetrieveCommentsCompleted listener) {
        // We save a reference to the listener, which needs to
        // implement OnRetrieveCommentsCompleted.
        this.listener = listener;    
    }
    
    /**
     * This task only shows the progress bar and never hides it.
     */
    public RetrieveCommentsAsyncTask(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }
    
    @Override
    protected void onPreExecute() {
        // This method executes on the UI main thread; the
        // progress bar is shown while comments are loading.
        super.onPreExecute();
        progressBar.setVisibility(ProgressBar.VISIBLE);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected ArrayList<Comment> doInBackground(ParseRelation<Comment>... parseRelComment) {
        // This code executes in a worker thread; this is where
        // we should place our long running task that doesn't affect
        // the UI performance.
        
        ArrayList<Comment> comments = new ArrayList<Comment>();

        // Only the first relation passed to execute() is used.
        ParseQuery<Comment> query = parseRelComment[0].getQuery();
        query.addAscendingOrder("createdAt");
        // Fetches the linked user in the same query, so the listener can read it without another
        // request.
        query.include("userId");
        try {
            // On a ParseException the empty list is returned, so the listener sees the same result
            // for a failure and for no comments.
            comments = (ArrayList<Comment>) query.find();
        } catch (ParseException e) {
            e.printStackTrace();
            Log.d(TAG, "Fail to retrive comments for this post.");
        }
        
        return comments;
    }

    @Override
    protected void onPostExecute(ArrayList<Comment> result) {
        // The onPostExecute method receives the result of the execution
        // of the doInBackground() method.

        // Here we notify the listener that the background
        // processing has completed.
        this.listener.onRetrieveCommentsCompleted(result);
    }
}
