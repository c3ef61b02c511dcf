package my.solrotor.module.feeds;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.parse.ParseUser;

import my.solrotor.module.action.jio.JioMainActivity;
import my.solrotor.module.profile.ProfileOthers;

public class CustomProtocalHandler extends Activity {
  private static final String TAG = "CustomProtocalHandler";

  private static final String SOLROTOR = "solrotor";
  private static final String ALL = "all";
  private static final String BUDDY = "buddy";
  private static final String HTTPS = "https";
  private static final String HTTP = "http";
  private static final String FOURSQUARE = "Foursquare";
  private static final String CUSTOMLOCATION = "CustomLocation";
  private static final String HASHTAG = "tag";

  private ClickableStatus clickableStatus;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d(TAG, "Enter app! Welcome to Solrotor");

    Uri data = getIntent().getData();
    if (data != null) {
      String scheme = data.getScheme();
      String id = data.getAuthority();

      Log.d(TAG, "scheme " + scheme);
      Log.d(TAG, "id " + id);
      Log.d(TAG, "last " + data.getQuery());
      // BUDDY, FOURSQUARE, CUSTOMLOCATION and HASHTAG are matched case-sensitively; SOLROTOR, HTTP
      // and HTTPS ignore case.
      if (scheme.equals(BUDDY)) {
        // The "all" authority is matched on purpose so that it opens nothing.
        if (id.equals(ALL)) {
          //Do nothing
        } else {
          ParseUser currentUser = ParseUser.getCurrentUser();
          // The user's own profile is never opened from a link, nor any profile while signed out.
          if (currentUser != null && !currentUser.getObjectId().equals(id)) {
            Intent intent = new Intent(this, ProfileOthers.class);
            intent.putExtra("buddy_id", id);
            startActivity(intent);
          }
        }
      } else if (scheme.equals(FOURSQUARE)) {
      } else if (scheme.equals(CUSTOMLOCATION)) {

      } else if (scheme.equals(HASHTAG)) {

      } else if (scheme.equalsIgnoreCase(SOLROTOR)) {
        String content = data.getQuery();
        if (id.equalsIgnoreCase(BUDDY)) {
          ParseUser currentUser = ParseUser.getCurrentUser();
          if (currentUser != null && !currentUser.getObjectId().equals(content)) {
            Intent intent = new Intent(this, ProfileOthers.class);
            intent.putExtra("buddy_id", content);
            startActivity(intent);
          }
        } else if (id.equalsIgnoreCase("post")) {
          Intent intent = new Intent(this, FeedIndividual.class);
          // The "post id" key, space included, is the extra FeedIndividual looks for before
          // fetching a post.
          intent.putExtra("post id", content);
          startActivity(intent);
        } else if (id.equalsIgnoreCase("jio")) {
          Intent intent = new Intent(this, JioMainActivity.class);
          intent.putExtra("banner_jio_json", content);
          startActivity(intent);
        }

      }else if (scheme.equalsIgnoreCase(HTTPS) || scheme.equalsIgnoreCase(HTTP)) {
        String postId = data.getLastPathSegment();
        Intent intent = new Intent(this, FeedIndividual.class);
        intent.putExtra("post id", postId);
        startActivity(intent);
      }
      // Whenever link data is present, the activity closes after any branch, including the ones
      // that start nothing.
      finish();
    }
  }

}
