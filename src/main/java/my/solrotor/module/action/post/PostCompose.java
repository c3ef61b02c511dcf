/*
 * Lets the user compose a post from text, photos, tagged buddies and a venue check-in, saves it as
 * a Post through Parse, and can also share it to the Facebook feed. The pickers, camera and
 * gallery are opened with startActivityForResult, and onActivityResult fills the shared photos,
 * checkin and invitee fields that the send step reads. Sending runs PostAsyncTask, which uploads
 * the photos, looks up the invitees' User objects, saves the Post and, when sharing is on, builds
 * postParams and sends a Graph request. Facebook permissions are gathered through a chain of
 * Session requests whose outcomes arrive in call(), which uses three boolean flags, each set just
 * before its request, to tell them apart.
 */
package my.solrotor.module.action.post;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import my.solrotor.MainActivity;
import my.solrotor.R;
import my.solrotor.parse.subclass.Post;
import my.solrotor.parse.subclass.User;
import my.solrotor.util.JSONParser;
import my.solrotor.util.ParseDataUtil;
import my.solrotor.util.SelectBuddies;
import my.solrotor.util.SelectVenue;
import my.solrotor.util.SolrotorUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the three picker labels and as the Session status callback, so
 * session state changes after login or reauthorization come back to call().
 */
public class PostCompose extends Activity implements View.OnClickListener, Session.StatusCallback{
	
	private static final String TAG = "PostCompose";
	/**
	 * Request codes that tell results apart in onActivityResult, so each one must stay distinct.
	 */
	private static final int OPEN_CAMERA_REQUEST = 4;
	private static final int OPEN_GALLERY_REQUEST = 3;
	private static final int PICK_VENUE_REQUEST = 2;
	private static final int PICK_BUDDIES_REQUEST = 1;
	private static final int FBAUTH_ACTIVITY_CODE = 99;
	private static final int REAUTH_ACTIVITY_CODE = 100;
	
	private Context context;
	private TextView tv_click_buddies, tv_click_checkin, tv_click_photo, tv_with_who_at_where, tv_loading_msg;
	private EditText et_compose_msg;
	private LinearLayout linearl_horiz_scrollview;
	private RelativeLayout loading_overlay;
	private ToggleButton tb_share_to_fb;
	/**
	 * Index i of photos matches child i of linearl_horiz_scrollview because both are appended
	 * together, and the remove icon relies on this to delete the right bitmap.
	 */
	private ArrayList<Bitmap> photos = new ArrayList<Bitmap>();
	/**
	 * Null means no venue. Otherwise it holds the JSON that SelectVenue returned.
	 */
	private JSONObject checkin = null;
	/**
	 * Parallel to inviteeNames, index by index. Both lists are replaced together by the buddy
	 * picker's result.
	 */
	private ArrayList<String> inviteeIds = new ArrayList<String>();
	private ArrayList<String> inviteeNames = new ArrayList<String>();
	private boolean shareToFacebook = false;
	/**
	 * Each flag is set just before a Session request so call() can tell which request a state
	 * change belongs to, and call() clears the flag it handles.
	 */
	private boolean readPermissionCallback = false;
	private boolean publishPermissionCallback = false;
	private boolean publishPermissionDoubleCheckCallback = false;
	/**
	 * Rebuilt by setPublishMessage before each share. A "url" key switches the Graph path from
	 * me/feed to me/photos.
	 */
	private Bundle postParams = new Bundle();
	
	private String mCurrentPhotoPath = ""; //path of the file the camera writes its photo to, read back when the camera returns
	private File photoFile = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_compose);
		
		context = this;
		// A screen recreated while the camera was open reads the camera's photo from this path.
		if (savedInstanceState != null) {
			mCurrentPhotoPath = savedInstanceState.getString("photo path");
		}
		
		tv_click_buddies = (TextView) findViewById(R.id.tv_click_buddies);
        tv_click_checkin = (TextView) findViewById(R.id.tv_click_checkin);
        tv_click_photo = (TextView) findViewById(R.id.tv_click_photo);
        tv_with_who_at_where = (TextView) findViewById(R.id.tv_with_who_at_where);
        tv_loading_msg = (TextView) findViewById(R.id.tv_loading_msg);
        et_compose_msg = (EditText) findViewById(R.id.et_compose_msg);
        linearl_horiz_scrollview = (LinearLayout) findViewById(R.id.linearl_horiz_scrollview);
        loading_overlay = (RelativeLayout) findViewById(R.id.loading_overlay);
        tb_share_to_fb = (ToggleButton) findViewById(R.id.tb_share_to_fb);
        
        tv_click_buddies.setOnClickListener(this);
        tv_click_checkin.setOnClickListener(this);
        tv_click_photo.setOnClickListener(this);
        // The flag follows the toggle alone, while the login and permission work started here
        // finishes later through call().
        tb_share_to_fb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//Toggled on: make sure Facebook permissions are granted
				if(tb_share_to_fb.isChecked()){
					checkForFacebookReadPermission();
					shareToFacebook = true;
				}
				else{
					shareToFacebook = false;
				}
			}
		});
        
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.compose_post, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true; anything else goes to the superclass.
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
	            // This ID represents the Home or Up button. Up goes to the app's main screen,
	            // keeping its open tab.
	            NavUtils.navigateUpTo(this, new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	            break;
	            
			case R.id.action_post:
				// With no connection the tap is consumed and nothing is posted.
				if(!SolrotorUtil.isConnectingToInternet(context)){
					break;
				}
				else if(et_compose_msg.getText().toString().equals("")
				 && photos.isEmpty()
				 && checkin == null
				 && inviteeIds.isEmpty()
				 ){//nothing addedd in this post
					break;
				}
				else if(!shareToFacebook){
					PostAsyncTask postAsyncTask = new PostAsyncTask();
					postAsyncTask.execute();
				}
				else{
					publishToFeedInBackground();
				}
				break;
				
			default:
				result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}

	//--------FACEBOOK SECTION--------
	private void checkForFacebookReadPermission(){
		// Acts only when there is no open session: it creates and registers one if needed, then
		// opens it for reading with the permissions in R.array.fb_permissions.
		// readPermissionCallback is set first so that call() recognizes the resulting open and
		// moves on to the publish check.
		Session session = Session.getActiveSession();
		if(session == null || !session.isOpened()){
			readPermissionCallback = true;
			if(session == null){
				session = new Session(this);
				Session.setActiveSession(session);
		    }
			Session.OpenRequest reopenRequest = new Session.OpenRequest(this);
			reopenRequest.setPermissions(Arrays.asList(context.getResources().getStringArray(R.array.fb_permissions)));
			// This code sends the login result through onActivityResult back into the session,
			// which then reports to call().
			reopenRequest.setRequestCode(FBAUTH_ACTIVITY_CODE);
			reopenRequest.setCallback(this);  //this call back method belongs to class which executes this method.
			session.openForRead(reopenRequest); //this openForRead works along with StatusCallback method.
		}
	}
	
	public void checkForFacebookPublishPermission(){
		// Asks for publish_actions only when the session is open and lacks it, and does nothing
		// with a null or closed session. publishPermissionCallback marks the request so call() can
		// clear it.
		Session session = Session.getActiveSession();

		if(session != null){
			if(!session.isOpened()){
		        return;
		    }
			
			List<String> PERMISSIONS = Arrays.asList("publish_actions");
			List<String> permissions = session.getPermissions();
			if(!permissions.containsAll(PERMISSIONS)){
				publishPermissionCallback = true;
				// Registering this activity makes the session's status change after
				// reauthorization reach call().
				session.addCallback(this);
				Session.NewPermissionsRequest reauthRequest = new Session.NewPermissionsRequest(this, PERMISSIONS);
				reauthRequest.setRequestCode(REAUTH_ACTIVITY_CODE);
				session.requestNewPublishPermissions(reauthRequest); //fire onActivityResult
			}
		}
	}
	
	public void publishToFeedInBackground(){
		// Starts the post task at once when publish_actions is already granted or there is no
		// active session. Otherwise it requests the permission and returns, and call() re-enters
		// this method once the token is updated, so the task starts only after the grant.
		Session session = Session.getActiveSession();

	    if(session != null){
	    	List<String> PERMISSIONS = Arrays.asList("publish_actions");
	    	List<String> permissions = session.getPermissions();
	        if(!permissions.containsAll(PERMISSIONS)){
	        	//Publish permissions are missing, ask for them first.
				session.addCallback(this);
				requestPublishPermissions(this, session, PERMISSIONS, REAUTH_ACTIVITY_CODE);
				return;
	        }
	    }
		PostAsyncTask postAsyncTask = new PostAsyncTask();
		postAsyncTask.execute();
	}
    
	private void requestPublishPermissions(Activity activity, Session session, List<String> permissions, int requestCode){
		if (session != null){
			// Set before the request so that call() knows to resume posting when the session
			// reports back.
			publishPermissionDoubleCheckCallback = true;
            Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(activity, permissions).setRequestCode(requestCode);
            session.requestNewPublishPermissions(newPermissionsRequest);
		}
	}
	
	//Use GraphAPI object to do graph post.
	private void publishMessageToWall(){
		// Sends postParams as a POST on its own RequestAsyncTask, and the response is only
		// printed. It needs setPublishMessage to have filled postParams first.
		Session session = Session.getActiveSession();
		
		if(session != null){
			Request.Callback callback = new Request.Callback() {
			     @Override
			     public void onCompleted(Response response) {
			         System.out.println("response......"+response);
			      }
			    };
			String graphapimethod = "me/feed";
			if(postParams.containsKey("url")){
				// A photo url means the share goes out as a photo with the message, not as a
				// text-only feed entry.
				graphapimethod = "me/photos";
			}
			Request request = new Request(session, graphapimethod, postParams, HttpMethod.POST, callback);
			RequestAsyncTask task = new RequestAsyncTask(request);
			task.execute();
		}
	}
    
	private void setPublishMessage(final Post post){
		// Builds postParams from the saved post. The message is empty when the post has no
		// content. When photos were attached, only the url of the first entry in the post's photo
		// array is shared, so a post with three photos shares one.
		String message = "";
		postParams = new Bundle();  // start with a new empty Bundle

		if(post.getContent() != null){
			message = post.getContent();
		}
		if(!photos.isEmpty()){
			try {
				String photo = post.getPhoto().getJSONObject(0).getString("url");
				postParams.putString("url", photo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		postParams.putString("message", message);
	}
	
	@Override
	public void call(Session session, SessionState state, Exception exception) {
	// The branches are tested in this order and only the first one whose flag is set runs, so a
	// pending publish double-check comes before a read follow-up. Only OPENED_TOKEN_UPDATED
	// resumes posting; any other state just clears the flag.
	if(session != null && session.isOpened() && publishPermissionDoubleCheckCallback){
		publishPermissionDoubleCheckCallback = false;
		if (state.equals(SessionState.OPENED_TOKEN_UPDATED)){
			publishToFeedInBackground();
	    } 
	}
	else if(session != null && session.isOpened() && readPermissionCallback){
		readPermissionCallback = false;
		// The me request confirms that the opened session yields a user before publish permission
		// is requested.
		Request request = Request.newMeRequest(session, new Request.GraphUserCallback(){
		  @Override
		  public void onCompleted(GraphUser user, Response response) {
		    if(user != null){
		    	//Session is active and user is logged in, so ask for publish permission
		    	checkForFacebookPublishPermission();
		    } 
		    else{
		    	Toast.makeText(getApplicationContext(),"Fail to connect to Facebook.", Toast.LENGTH_SHORT).show();
		    }
		  }
		});
		request.executeAsync();
	}
	else if(session != null && session.isOpened() && publishPermissionCallback){
		// The publish grant only clears its flag here. Posting itself starts from the post menu
		// item.
		publishPermissionCallback = false;
	}
}

	//--------FACEBOOK FINISH HERE--------

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the camera target path so a recreated activity can still find the photo when the
		// camera returns.
		outState.putString("photo path", mCurrentPhotoPath);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
		// Each branch handles its own request code, and results other than RESULT_OK are ignored.
		// The picked buddy lists replace the old ones, and the summary label is rebuilt in plain
		// mode.
		if(requestCode == PICK_BUDDIES_REQUEST){
			if(resultCode == Activity.RESULT_OK){
				inviteeIds = data.getStringArrayListExtra("selected invitees ids");
				inviteeNames = data.getStringArrayListExtra("selected invitees names");
				tv_with_who_at_where.setText(constructWithWhoAtWhere(false));
				
			}
		}else if(requestCode == PICK_VENUE_REQUEST){
			if(resultCode == Activity.RESULT_OK){
				String venue = data.getStringExtra("venue");
				// An empty venue string clears the check-in. Unparseable JSON throws before the
				// assignment, so the previous checkin stays.
				if(venue.equals("")){
					checkin = null;
				}
				else{
					try {
						checkin = new JSONObject(venue);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				tv_with_who_at_where.setText(constructWithWhoAtWhere(false));
				
				
			}
		}else if(requestCode == OPEN_GALLERY_REQUEST){
			if(resultCode == Activity.RESULT_OK){
				// A null bitmap from the helper adds nothing, which keeps photos and the thumbnail
				// strip in step.
				Bitmap bitmap = SolrotorUtil.handlePhotoOrientationAndSize(context, data);
				if(bitmap != null){
					photos.add(bitmap);
					dynamicallyAddImageView(bitmap);
				}
			}
		}else if(requestCode == OPEN_CAMERA_REQUEST){
			if(resultCode == Activity.RESULT_OK){
				Bitmap bitmap = SolrotorUtil.handleCameraPhoto(context, mCurrentPhotoPath);
				
				if(bitmap != null){
					photos.add(bitmap);
					dynamicallyAddImageView(bitmap);
				}
			}
		}
		else if(requestCode == FBAUTH_ACTIVITY_CODE){
			Session session = Session.getActiveSession();
			if(session != null){
				// Passing the login result to the session lets it finish opening and notify
				// call().
				session.onActivityResult(this, requestCode, resultCode, data);
			}
		}
		else if(requestCode == REAUTH_ACTIVITY_CODE){
			Session session = Session.getActiveSession();
			if(session != null){
				session.onActivityResult(this, requestCode, resultCode, data);
			}
		}
    }
	
	/**
	 * Appends a square tile holding the thumbnail and a corner remove icon to the horizontal
	 * strip. The tile side is 40% of the screen width and the icon is 20% of the tile: a 1080 px
	 * wide screen gives 1080*40/100 = 432 px tiles and 432*20/100 = 86 px icons after integer
	 * division.
	 */
	private void dynamicallyAddImageView(Bitmap bitmap){
		RelativeLayout rl_container = new RelativeLayout(context);
		ImageView iv_img = new ImageView(context);
		ImageView iv_remove_icon = new ImageView(context);
		
		//gets screen size
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int screenWidth = size.x;
		int imgWidth = screenWidth*40/100;
		
		//set up each element's layout
		LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(imgWidth, imgWidth);
		containerParams.rightMargin = 10;
		rl_container.setLayoutParams(containerParams);
		
		RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(imgWidth, imgWidth);
		iv_img.setLayoutParams(imgParams);
		
		RelativeLayout.LayoutParams removeIconParams = new RelativeLayout.LayoutParams(imgWidth*20/100, imgWidth*20/100);
		removeIconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		iv_remove_icon.setBackgroundResource(R.color.icon_x_bg);
		iv_remove_icon.setPadding(10, 10, 10, 10);
		iv_remove_icon.setImageResource(R.drawable.jio_buddies_cross);
		iv_remove_icon.setLayoutParams(removeIconParams);
		// The tag lets the click handler find which tile to remove.
		iv_remove_icon.setTag(rl_container);
		iv_remove_icon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RelativeLayout removeRL = (RelativeLayout) v.getTag();
				// The index must be read before removeView, because once the tile is detached
				// indexOfChild no longer finds it.
				photos.remove(linearl_horiz_scrollview.indexOfChild(removeRL));
				linearl_horiz_scrollview.removeView(removeRL);
				
			}
		});
		
		//add elements
		iv_img.setImageBitmap(bitmap);
		iv_img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		rl_container.addView(iv_img);
		rl_container.addView(iv_remove_icon);
		linearl_horiz_scrollview.addView(rl_container);
	}
	
	
	/**
	 * Builds the "with whom, at where" suffix in two modes. Plain mode joins every buddy name with
	 * commas, so names A, B, C give "A, B, C". Tagged mode links the first buddy by id and sums up
	 * the rest as one link, so three invitees give the first name plus " and 2 others".
	 * ParseDataUtil.getWithWhoAtWhere joins the two parts.
	 */
	private String constructWithWhoAtWhere(Boolean isTaggedContent){
		String withWho = "";
		String atWhere = "";
		
		ParseDataUtil parseUtil = new ParseDataUtil();
		
		if(!inviteeIds.isEmpty()){
			if(isTaggedContent){
				withWho += "<a href=\"buddy://" + inviteeIds.get(0) + "\">" + inviteeNames.get(0) + "</a>";
				if(inviteeIds.size()>1){
					withWho += " and <a href=\"buddy://all\">" + Integer.toString(inviteeIds.size()-1) + " others" + "</a>";
				}
			}else{
				withWho += inviteeNames.get(0);
				for(int i = 1; i < inviteeNames.size(); i++){
					withWho += ", " + inviteeNames.get(i);
				}
			}
		}
		
		if(checkin != null){
			JSONParser jp = new JSONParser(context, checkin);
			String venueName = jp.getVenueName();
			
			if(isTaggedContent){
				// A listed venue is linked by its id and only when both the id and the name are
				// non-empty. A custom location is linked by name alone. Otherwise atWhere stays
				// empty.
				if(!jp.isCustomLocation()){
					String venueId = jp.getVenueId();
					if(!venueId.equals("") && !venueName.equals("")){
						atWhere = "<a href=\"Foursquare://" + venueId + "\">" + venueName + "</a>";
					}
				}else{
					if(!venueName.equals("")){
						atWhere = "<a href=\"CustomLocation://" + null + "\">" + venueName + "</a>";
					}
				}
			}
			else{
				atWhere = venueName;
			}
		}
		
		return parseUtil.getWithWhoAtWhere(withWho, atWhere);
		
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.tv_click_buddies: //open Select Buddies Page
			Intent goToSelectBuddies = new Intent(this, SelectBuddies.class);
			// The current selections go to the picker so it can show them preselected.
			goToSelectBuddies.putStringArrayListExtra("selected invitees ids", inviteeIds);
			goToSelectBuddies.putStringArrayListExtra("selected invitees names", inviteeNames);
			startActivityForResult(goToSelectBuddies, PICK_BUDDIES_REQUEST);
			break;
		case R.id.tv_click_checkin: //open Select Venue/Location Page
			Intent goToSelectVenue = new Intent(this, SelectVenue.class);
			if(checkin != null){
				goToSelectVenue.putExtra("selected venue", checkin.toString());
			}
			startActivityForResult(goToSelectVenue, PICK_VENUE_REQUEST);
			break;
		case R.id.tv_click_photo: //open Select Photo dialog
			final String[] selectPhotoOptions = {"Camera", "Gallery"};
			AlertDialog.Builder b = new AlertDialog.Builder(context);
			b.setTitle("Select Photo");
			  b.setItems(selectPhotoOptions, new DialogInterface.OnClickListener() {
				  @Override
				  public void onClick(DialogInterface dialog, int letter) {
					  // Item 0 is Camera and item 1 is Gallery, matching the order of
					  // selectPhotoOptions.
					  if(letter==0){
						//Use intent to take a photo with the camera
						  //and save it into a local file
							Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							//Ensure that there's a camera activity to handle the intent
							if(takePictureIntent.resolveActivity(getPackageManager()) != null){
								//create the File where the photo should go
								photoFile = null;
								try{
									photoFile = createImageFile();
								}catch(IOException ex){
									
								}
								//continue only if the File was successfully created
								if(photoFile != null){
									// The camera writes the full image to this file.
									// createImageFile has already stored its path in
									// mCurrentPhotoPath, which onActivityResult reads.
									takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
									startActivityForResult(takePictureIntent, OPEN_CAMERA_REQUEST);
								}
								else{
									Toast.makeText(getApplicationContext(), "Please try again later.", Toast.LENGTH_SHORT).show();
								}
							}
					  }else if (letter==1){
						  //Use intent to access onto gallery
						  Intent photoPickerIntent = new Intent();
						  photoPickerIntent.setType("image/*");
						  photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
						  photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
						  startActivityForResult(photoPickerIntent, OPEN_GALLERY_REQUEST);
					  }
				  }
			  });
			  Dialog d = b.show();
			  // Tapping outside the dialog dismisses it without a choice.
			  d.setCanceledOnTouchOutside(true);
			break;
		}
		
	}

	/**
	 * onPreExecute shows the loading overlay, doInBackground makes the blocking Parse calls in
	 * order (photos, invitees, post), and onPostExecute hides the overlay and then either
	 * announces the new post and closes the screen or shows an error.
	 */
	public class PostAsyncTask extends AsyncTask<Void, Void, Boolean>{
		ParseUser currentUser;
		String postType = "";
		User[] parseInviteesArr;
		ParseFile[] parseFilesArr = null;
		ArrayList<User> parseInvitees = new ArrayList<User>();
		String content = "";
		String taggedContent = "";
		/**
		 * Turns false only when saving the Post fails. Failed photo uploads or invitee lookups are
		 * logged and skipped.
		 */
		Boolean isSaveSuccessful = true;
		
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			loading_overlay.setVisibility(View.VISIBLE);
			tv_loading_msg.setVisibility(View.VISIBLE);
			tv_loading_msg.setText(context.getResources().getString(R.string.posting));
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			final Post post = new Post();
			currentUser = ParseUser.getCurrentUser();
		    content = et_compose_msg.getText().toString();
		    // The user's text followed by the linked form of the buddies and venue.
		    taggedContent = content + constructWithWhoAtWhere(true);
			
			//determine post type
			if(!photos.isEmpty()){
				postType = "Photos";
			}else if(checkin != null){
				postType = "Check-In";
			}else{
				postType = "Status";
			}
			
			//get and save photos from Bitmap array to ParseFile array, and save ParseFile array to Parse.com
			if(!photos.isEmpty()){
				ArrayList<ParseFile> parseFiles = new ArrayList<ParseFile>();
				// Each bitmap is compressed to JPEG at quality 70 and saved synchronously. A
				// failed upload is dropped, so the saved array can be shorter than photos.
				for(int i = 0; i < photos.size(); i++){
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					photos.get(i).compress(Bitmap.CompressFormat.JPEG, 70, stream);
					byte[] byteArray = stream.toByteArray();
					ParseFile parseFile = new ParseFile("photo.jpg", byteArray);
					
					try {
						parseFile.save();
						parseFiles.add(parseFile);
					} catch (ParseException e) {
						Log.e(TAG, "Fail to save ParseFile");
						e.printStackTrace();
					}
					
				}
				// The photo field is set only if at least one upload succeeded.
				if(!parseFiles.isEmpty()){
					parseFilesArr = parseFiles.toArray(new ParseFile[parseFiles.size()]);
					post.setPhoto(parseFilesArr);
				}
			}
			
			//look up User objects for the invitees' ids and attach them to the post
			if(!inviteeIds.isEmpty()){
				ParseQuery<User> query = ParseQuery.getQuery(User.class);
				// Fetches the users whose objectId is in inviteeIds. An id with no matching user
				// is simply absent from the result.
				query.whereContainedIn("objectId", inviteeIds);
				try {
					parseInvitees = (ArrayList<User>) query.find();
				} catch (ParseException e) {
					Log.e(TAG, "Fail to retrieve users from Parse.");
					e.printStackTrace();
				}
				if(!parseInvitees.isEmpty()){
					parseInviteesArr = parseInvitees.toArray(new User[parseInvitees.size()]);
					post.setBuddies(parseInviteesArr);
				}
			}
			
			//set up and save posts
			post.setType(postType);
			post.setUserId((User)currentUser);
			// Empty text and an empty tagged text are left unset on the post.
			if(!content.equals("")){
				post.setContent(content);
			}
			if(!taggedContent.equals("")){
				post.setTaggedContent(taggedContent);
			}
			if(checkin != null){
				post.setCheckin(checkin);
			}
			
			// Saved here, on the task's thread, so that onPostExecute reports the real outcome.
			try {
				post.save();
				// Sharing starts only after post.save() returns, because a failed save throws
				// first. setPublishMessage reads the photo url from the saved post.
				if(shareToFacebook){
					setPublishMessage(post);
					publishMessageToWall();
				}
			} catch (ParseException e) {
				isSaveSuccessful = false;
				e.printStackTrace();
			}
			
			return isSaveSuccessful;
		}
		
		@Override
		protected void onPostExecute(Boolean isSaveSuccessful){
			loading_overlay.setVisibility(View.GONE);
			tv_loading_msg.setVisibility(View.GONE);
			// On success a broadcast with this action lets other screens react to the new post,
			// and the composer closes. On failure the screen stays open with its inputs intact.
			if(isSaveSuccessful){
				//announce that a new post was created
				Intent intent = new Intent();
				intent.setAction("New post is created");
				sendBroadcast(intent);
				finish();
			}else{
				Toast.makeText(context, "Fail to post. Please try again. ", Toast.LENGTH_SHORT).show();
				Log.e(TAG, "Fail to save Post to Parse.");
			}
		}
	}
	
	/**
	 * Creates an empty .jpg in the public Pictures folder, named JPEG_ plus a time stamp to the
	 * second plus _, and records its path in mCurrentPhotoPath. createTempFile also adds a
	 * generated part before the suffix, so two shots in the same second still get different files.
	 * An IOException reaches the caller, which treats it as a failed attempt.
	 */
	private File createImageFile() throws IOException{
		//create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_"; //use time stamp to generate names to avoid name duplication
		File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File image = File.createTempFile(imageFileName, ".jpg", storageDir);
		
		mCurrentPhotoPath = "" + image.getAbsolutePath();
		return image;
	}

	

}
