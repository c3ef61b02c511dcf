/*
 * Wraps one hangout Post together with the views that show its status, and derives display values
 * from it: host details, venue data from the location JSON, a date label, a countdown and RSVP
 * counts. Status rules compare the current Parse user with the host and invitees, and compare the
 * start date with the device clock. Two click listeners act on the hangout through Parse cloud
 * functions. One is a host menu that invites, edits, reminds, deletes or shares. The other is an
 * RSVP toggle that updates the Post flag and icon at once, then restores them if the cloud call
 * fails. Attendee lists come from the Post's RSVP relation, queried either blocking or in the
 * background.
 */
package my.solrotor.module.jio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import my.solrotor.GlobalInit;
import my.solrotor.R;
import my.solrotor.asynctask.ServerFetchAsyncTask;
import my.solrotor.module.action.jio.JioReview;
import my.solrotor.module.feeds.FeedIndividual;
import my.solrotor.module.feeds.HangoutRSVP;
import my.solrotor.parse.subclass.Post;
import my.solrotor.parse.subclass.User;
import my.solrotor.util.FacebookChat;
import my.solrotor.util.JSONParser;
import my.solrotor.util.ParseDataUtil;
import my.solrotor.util.SolrotorUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class HangoutBean {
	private static final String TAG = "HangoutBean";
	/**
	 * Labels returned by getHangoutStatus; GOING and NOT_GOING also serve as the view tags that
	 * the RSVP listener reads and flips.
	 */
	public static final String GOING = "Going";
	public static final String NOT_GOING = "Not Going";
	public static final String OVER = "Over";
	public static final String HOST = "Host";
	/**
	 * Every getter reads this Post, so it must be set through the five-argument constructor before
	 * any getter or listener runs.
	 */
	private Post hangout;
	private Context context;
	/**
	 * Views the RSVP listener redraws after a toggle; the text view is only touched when source
	 * matches the feed list adapter name.
	 */
	private ImageView imgv_hangout_status;
	private TextView tv_countdown_or_rsvp_status;
	/**
	 * Caller tag, compared with "FeedsListviewAdapter" to decide whether status text is refreshed
	 * and whether a deletion closes the page.
	 */
	private String source;
	
	
	/**
	 * Leaves every field null; the hangout-based methods and listeners need the other constructor.
	 */
	public HangoutBean(){
		
	}
	
	
	public HangoutBean(Context context, Post hangout, ImageView imgv_hangout_status, 
			TextView tv_countdown_or_rsvp_status, String source )
	{
		this.hangout = hangout;
		this.context = context;
		this.imgv_hangout_status = imgv_hangout_status;
		this.tv_countdown_or_rsvp_status = tv_countdown_or_rsvp_status;
		this.source = source;
	}
	
	public Post getHangout()
	{
		return this.hangout;
	}
	
	public User getHost()
	{
		return this.hangout.getUserId();
	}
	
	/**
	 * Returns an empty string rather than null when the Post has no host, so callers can display
	 * or compare it directly.
	 */
	public String getHostId(){
		return ( getHost() != null)? getHost().getObjectId() : "";
	}
	
	public String getHostName()
	{
		return ( getHost() != null )? getHost().getName(): "" ;
	}
	
	/**
	 * Empty when there is no host or the host has no photo file; otherwise the URL of that
	 * ParseFile.
	 */
	public String getHostPicUrl(){
		String url = "";
		
		User host = getHost();
		
		if ( host != null && host.getPhoto() != null){
			url = host.getPhoto().getUrl();		
		}
		return url;
	}
	
	public String getBadgeUrl(){
		return this.hangout.getBadgeURL();
	}
	
	public String getObjectId(){
		return this.hangout.getObjectId();
	}
	
	
	public String getEventName(){
		return this.hangout.getEventName();
	}
	
	public Date getDateFrom(){
		return this.hangout.getDateFrom();
	}
	/**
	 * The pattern gives a short weekday, then month, day and an hour on a 12-hour clock with
	 * AM/PM; empty when there is no start date.
	 */
	public String getFormattedHangoutDate(){
		return ( getDateFrom() != null)? 
				ParseDataUtil.formatHangoutDate(this.hangout.getDateFrom(), "ccc, MMM dd, h a") : "";
	}
	
	public String getVenueName(){
		return ParseDataUtil.getVenueName(this.hangout.getLocation());
	}
	
	/**
	 * Empty when the location JSON is null or has no "id" key, or when reading it throws.
	 */
	public String getFoursquareId(){
		String foursquareId = "";
		
		JSONObject locObj = this.hangout.getLocation();
		if ( locObj != null ){
			try{
				if ( locObj.has("id"))
					foursquareId = locObj.getString("id");
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return foursquareId;
	}
	
	
	/**
	 * The order of checks sets priority: a past hangout shows the over icon even to its host, and
	 * the host icon beats any RSVP state. For everyone else the icon follows only the Post's RSVP
	 * flag, in both the invited-or-public branch and the final branch.
	 */
	public int getHangoutStatusIcon(){
		int resource;
		
		if ( isHangoutOver()){
			resource = R.drawable.jio_over;
		}
		else if ( isHostedByMe() ){
			resource = R.drawable.jio_host;
		}
		else if ( amIInvited() || this.hangout.isPublicEvent()){	
			if ( this.hangout.isRSVP()){
				resource = R.drawable.jio_going;
			}
			else{
				resource = R.drawable.jio_not_going;
			}	
		}
		else{
			if ( this.hangout.isRSVP()){
				resource = R.drawable.jio_going;
			}
			else{
				resource = R.drawable.jio_not_going;
			}	
		}
		

		
		return resource;
	}
	
	/**
	 * Follows the same branches as getHangoutStatusIcon and returns one of the four label
	 * constants instead of a drawable, so icon and text stay in step.
	 */
	public String getHangoutStatus(){
		String status;
		if ( isHangoutOver()){
			status = HangoutBean.OVER;
		}
		else if ( isHostedByMe() ){
			status = HangoutBean.HOST;
		}
		else if ( amIInvited() || this.hangout.isPublicEvent()){	
			if ( this.hangout.isRSVP()){
				status = HangoutBean.GOING; 
			}
			else{
				status = HangoutBean.NOT_GOING;
			}	
		}
		else{
			if ( this.hangout.isRSVP()){
				status = HangoutBean.GOING;
			}
			else{
				status = HangoutBean.NOT_GOING;
			}	
		}
		
		
		
		return status;
	}
	
	
	/**
	 * Linear scan of the Post's buddies for the logged-in user's object id, stopping at the first
	 * match; false when the list is null or empty. A logged-in user is required, since the current
	 * user's id is read without a null check.
	 */
	public Boolean amIInvited(){
		Boolean invited = false;
		
		String myObjId = ParseUser.getCurrentUser().getObjectId();
		// This cast needs getBuddies to return an ArrayList.
		ArrayList<User> invitees = (ArrayList<User>) this.hangout.getBuddies();
		User invited_user;
		
		if ( invitees != null){
			for ( int i = 0; i < invitees.size(); i++){
				invited_user = invitees.get(i);
				
				if ( myObjId.equals( invited_user.getObjectId())){
					invited = true;
					break;
				}
			}
		}
		
		
		return invited;
	}
	
	
	/**
	 * Over as soon as the start time has passed, comparing epoch milliseconds; a hangout with no
	 * start date is never over, and no end time is considered.
	 */
	public boolean isHangoutOver()
	{
		boolean over = false;
		Date dateFrom = this.hangout.getDateFrom();
		
		if ( dateFrom != null)
		{
			long utcTime = System.currentTimeMillis();
			over = utcTime > dateFrom.getTime();
		}
		
		return over;
	}
	
	
	/**
	 * True only when the Post has a host whose object id equals the logged-in user's.
	 */
	public boolean isHostedByMe(){
		boolean ishost = false;
		
		ParseUser currentUser = ParseUser.getCurrentUser();
		User host = getHost();
		
		if ( host != null && currentUser.getObjectId().equals(host.getObjectId())){
			ishost = true;
		}
		return ishost;
	}
	
	/**
	 * Builds "in N days", "in 1 day", "Today" or "Tomorrow" from the gap between the start time
	 * and now. With under 24 hours left, Today is chosen when the calendar date matches, else
	 * Tomorrow if the event is still ahead. For example, 10 PM now and an 8 AM start the next
	 * morning give a 10 h gap, elapsedDays 0 and a different date, so "Tomorrow". A null start
	 * date throws inside the try and yields an empty string.
	 */
	public String countdownToHangout(){
		Date eventDate = hangout.getDateFrom();
		String countdown = "";
		try{
			
			
			long different = (eventDate.getTime() - System.currentTimeMillis());

			long secondsInMilli = 1000;
			long minutesInMilli = secondsInMilli * 60;
			long hoursInMilli = minutesInMilli * 60;
			long daysInMilli = hoursInMilli * 24;

			// Integer division truncates, so 36 h gives 1 ("in 1 day") and 47 h still gives 1. An
			// event in the past that is not today gives an empty string.
			long elapsedDays = different / daysInMilli;
			
			// Both calendars use the device's default time zone, which decides where the date
			// boundary for Today falls.
			Calendar today = Calendar.getInstance();
			Calendar rsvpEventDate = Calendar.getInstance();
			
			Date todayDate = today.getTime();
			rsvpEventDate.setTime(eventDate);
			
			if (elapsedDays > 1 ){
				countdown = "in " + elapsedDays + " days";
			}
			if ( elapsedDays == 1){
				countdown = "in " + elapsedDays + " day";
			}
			if ( elapsedDays == 0){
				int year = today.get(Calendar.YEAR);
				int month =  today.get(Calendar.MONTH);
				int day = today.get(Calendar.DAY_OF_YEAR );

				int eventYear = rsvpEventDate.get(Calendar.YEAR);
				int eventMonth =  rsvpEventDate.get(Calendar.MONTH);
				int eventDay = rsvpEventDate.get(Calendar.DAY_OF_YEAR );
				
				// The same year and day of year mean the same calendar date.
				if ( year == eventYear && month == eventMonth && day == eventDay){
					countdown = "Today";
				}else if (different > 0) {
					countdown = "Tomorrow";
				}
				
			}
 
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		return countdown;
	}
	
	
	/**
	 * Compares the RSVP count with the number of invitees. Equal counts give the everyone_coming
	 * text. A count above the invitee total shows the count alone. Otherwise both placeholders are
	 * filled, e.g. 3 coming of 5 invited replaces COMING with 3 and TOTAL with 5. With no invitees
	 * the result is empty whatever the RSVP count.
	 */
	public String getComingOutOfTotal()
	{
		int total = 0;
		int rsvpCount = 0;
		String rsvpStatus = "";
		
		if ( this.hangout.getBuddies() != null)	{
			total = this.hangout.getBuddies().size();
		}
		
		rsvpCount = this.hangout.getRSVPCount();
		
		if ( total > 0 ){
			if ( rsvpCount == total){
				rsvpStatus = this.context.getString(R.string.everyone_coming);
			}
			else if ( rsvpCount > total ) {
				rsvpStatus = this.context.getString(R.string.rsvp_coming);
				rsvpStatus = rsvpStatus.replace("COMING", Integer.toString(rsvpCount));
			}
			else{
				rsvpStatus = this.context.getString(R.string.rsvp_coming_total);
				rsvpStatus = rsvpStatus.replace("COMING", Integer.toString(rsvpCount));
				rsvpStatus = rsvpStatus.replace("TOTAL", Integer.toString(total));
			}
		}
		
		return rsvpStatus;	
	}
	
	/**
	 * Fills only the COMING placeholder, whatever the invitee count, so zero attendees still gives
	 * a non-empty label.
	 */
	public String getComing()
	{
		int rsvpCount = 0;
		String rsvpStatus = "";

		
		rsvpCount = this.hangout.getRSVPCount();

		rsvpStatus = this.context.getString(R.string.rsvp_coming);
		rsvpStatus = rsvpStatus.replace("COMING", Integer.toString(rsvpCount));
	
		
		return rsvpStatus;	
	}
	
	
	/**
	 * Function to show attending guest for the hangout represented in this bean
	 */
	public void showGuestList(){
			Intent intent = new Intent(this.context, HangoutRSVP.class);

			ArrayList<User> attendees;
			ArrayList<User> buddies = new ArrayList<User>();
			ArrayList<User> invitees = new ArrayList<User>();
			User _user_;

			
			// Runs the blocking relation query in getAttendees on the calling thread.
			attendees = getAttendees();

			invitees = (ArrayList<User>) this.hangout.getBuddies();
			
			// Attendees go first and are marked selected.
			for ( int a = 0; a < attendees.size(); a++){
				_user_ = attendees.get(a);
				_user_.setSelected(true);
				buddies.add(_user_);
			}
			
			boolean isAlreadyListed = false;
			
			// Invitees not found among the attendees by object id are appended unselected, so each
			// user appears once. For example, attendees A and B with invitees B and C give A and B
			// selected, then C unselected.
			if ( invitees != null ){
				for ( int i = 0; i < invitees.size(); i++){
					_user_ = invitees.get(i);
					isAlreadyListed = false;
					
					for ( int j = 0; j < attendees.size(); j++){
						User attendee = attendees.get(j);
						if ( attendee.getObjectId().equals( _user_.getObjectId())){
							isAlreadyListed = true;
							break;
						}
					}
					
					if ( isAlreadyListed == false ){
						_user_.setSelected(false); // let set this as not attending by default. 
						buddies.add(_user_);
					}
				}
			}
			
			// The merged list is handed to the next screen through the application object, not
			// through Intent extras.
			GlobalInit global_instance = (GlobalInit) context.getApplicationContext();
			global_instance.setAttendingInvitees(buddies);
			
			context.startActivity(intent);
	}
	
	
	/**
	 * Function retrives the attendees for this hangout
	 */
	public ArrayList<User> getAttendees(){
		// Starts empty so a failed query returns an empty list, not null.
		ArrayList<User> attendees = new ArrayList<User>();
		
		
		ParseRelation<User> parseRel = hangout.getRSVP();
		ParseQuery<User> query = parseRel.getQuery();
		try {
			// find() waits for the server before returning, and its result is cast to ArrayList.
			attendees = (ArrayList<User>) query.find();
		} catch (ParseException e1) {
			e1.printStackTrace();
			
			Log.d(TAG, "Fail to retrive list of attending invitees for this hangout." );
		}
		
		return attendees;
	}
	
	
	
	
	
	public String getContent()
	{
		return hangout.getContent();
	}
	
	
	/**
	 * This click listener is to be used for host to perform a bundles of actions e.g. reminder, delete, edit, share
	 */
	public View.OnClickListener onHostActionsListener = new View.OnClickListener() 
	  {
			@Override
			public void onClick(final View v) 
			{
			    // Positions in this array select the switch cases below, so the array and the
			    // cases must be reordered together.
			    String[] options = { "Invite Facebook Friends", "Edit", "Remind", "Delete", "Share"};
			    
			    AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Manage your Hangout");
				builder.setItems(options, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int item) {
						
						GlobalInit global = (GlobalInit) context.getApplicationContext();
						switch (item){
					    case 0:{
					    	Intent intent = new Intent(context, FacebookChat.class);
							// The hangout reaches the next screen through GlobalInit, not through
							// the Intent.
							global.setFeed(hangout);
							
							context.startActivity(intent);
					    	break;
					    }	
						case 1:{ // retrieve existing hangout to edit
							Intent intent = new Intent (context, JioReview.class);
							// Both the extra keys and the value are literal strings, so a reader
							// must use exactly the same text.
							intent.putExtra("Identify the sources which call JioReview", "Edit published hangout");
							intent.putExtra("editable hangout id", hangout.getObjectId());
							
							global.setFeed(hangout);
							context.startActivity(intent);
							break;
						}
						
						case 2:{
							Map<String,String> remindMap = new HashMap<String, String>();
							remindMap.put("hangoutId", hangout.getObjectId());
							// Asynchronous cloud call carrying only the hangout id; its callback
							// only shows a success or failure toast.
							ParseCloud.callFunctionInBackground("RemindHangout", remindMap, new FunctionCallback<Map<String, String>>() {
							  public void done(Map<String, String> respondMap, ParseException parseError) {
							    if (parseError == null) {
							    	Toast.makeText( context, "Reminder is sent out!", Toast.LENGTH_SHORT).show();
							    } else {
							    	Log.e(TAG, "Fail while calling RemindHangout");
							    	Toast.makeText( context, "Cannot send reminder. Try again. ", Toast.LENGTH_SHORT).show();
							    	parseError.printStackTrace(); 
							    }
							  }
							});
						
							break;
						}
						
						case 3:{
							
							// Deletion needs confirmation; the cloud call is made only from the
							// positive button.
							final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
						 
							alertDialogBuilder.setTitle(R.string.dialog_delete_hangout_title);
						 
							alertDialogBuilder.setMessage(R.string.dialog_delete_hangout_message);
						
						
							alertDialogBuilder.setPositiveButton(R.string.dialog_yes_button, new DialogInterface.OnClickListener() {	
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									Map<String,String> remindMap = new HashMap<String, String>();
									remindMap.put("hangoutId", hangout.getObjectId());
									ParseCloud.callFunctionInBackground("DeleteHangout", remindMap, new FunctionCallback<Map<String, String>>() {
									  public void done(Map<String, String> respondMap, ParseException parseError) {
									    if (parseError == null) {
									    	
									    	// On success, a broadcast with action "Hangout is
									    	// deleted" lets listening screens refresh, and any
									    	// reminder scheduled for this id is removed.
									    	Intent intent = new Intent();
											intent.setAction("Hangout is deleted");
											context.sendBroadcast(intent);
									    	
									    	SolrotorUtil.removeReminderNotification(context, hangout.getObjectId());
									    	Toast.makeText( context, "This hangout is deleted. ", Toast.LENGTH_SHORT).show();
									    	
									    	// A hangout shown on its own page closes that page;
									    	// the feed list inside MainActivity stays open.
									    	if ( source.equals("FeedsListviewAdapter") && context instanceof FeedIndividual ){
									    		((Activity)context).finish();
									    	}
									    	
									    } else {
									    	Log.e(TAG, "Fail while calling DeleteHangout");
									    	Toast.makeText( context, "Cannot delete hangout. Try again. ", Toast.LENGTH_SHORT).show();
									    	parseError.printStackTrace(); 
									    }
									  }
									});
								}
							});
							
							// Cancel only dismisses the dialog; nothing is sent to the server.
							alertDialogBuilder
							.setNegativeButton(R.string.dialog_cancel_button,
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									dialog.cancel();
								}
							});
							
							AlertDialog alertDialog = alertDialogBuilder.create();
							alertDialog.show();	
					    	break;
						}
						
						case 4:{
							// The message joins event name, venue name and a link ending in the
							// object id, then goes through ACTION_SEND to an app that accepts
							// plain text.
							String shareMsg = "I have just made a plan with Solrotor. Join me for "
												 +  getEventName()+ " at " + getVenueName() + 
												 "\nhttp://plans.example/post/" + hangout.getObjectId();
							
							Intent sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
							sendIntent.setType("text/plain");
							context.startActivity(sendIntent);
							
							break;
						}
						
						default:
					    		break;
					    }
					}
			
				}); 		
							
				// Tapping outside closes the menu with no action chosen.
				Dialog dialog = builder.show(); 
				dialog.setCanceledOnTouchOutside(true);
			}
		};
	
	
	
	
	
	/**
	 * Click listener is to be used for attendees changing their RSVP status
	 */
	public View.OnClickListener onHangoutStatusChangeListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(final View v) {			
			
			// "coming" carries the new state, the opposite of what the view's current tag says.
			final Map<String, Object> rsvpMap = new HashMap<String, Object>();
			rsvpMap.put("hangoutId", hangout.getObjectId());

			// The tag holds the state before the tap: GOING means the user is withdrawing and
			// NOT_GOING means joining. The Post flag changes now, before the server answers, so
			// the icon can update at once.
			if ( v.getTag() == GOING ){
				rsvpMap.put("coming", false);
				hangout.setRSVP(false);
		
			}else if ( v.getTag() == NOT_GOING ){
				rsvpMap.put("coming", true);
				hangout.setRSVP(true);

			}
			
			// Redraws from the flag just set, before the server confirms it.
			imgv_hangout_status.setImageResource(getHangoutStatusIcon());
			
			if ( source == "FeedsListviewAdapter"){
				tv_countdown_or_rsvp_status.setText(getHangoutStatus()); // update RSVP status only from feed listview
			}
			
			ParseCloud.callFunctionInBackground("RSVPHangout", rsvpMap, new FunctionCallback<Map<String, String>>() {
			  public void done(Map<String, String> respondMap, ParseException parseError) {
			    if (parseError == null) {
			    	
			    	Intent intent = new Intent();
					intent.setAction("RSVP state changed");
					context.sendBroadcast(intent);
					
					// The tag still holds the old state here and is flipped only after success, so
					// the next tap sends the opposite value. Withdrawing removes the local
					// reminder; joining schedules one at the start date.
					if ( v.getTag() == GOING ){
						
						SolrotorUtil.removeReminderNotification(context,  hangout.getObjectId());
						v.setTag(NOT_GOING);
						
					}else {
						
						SolrotorUtil.scheduleReminderNotification(context, hangout.getDateFrom(), hangout);
						v.setTag(GOING);
					}
					
			    }else {
			    	Log.e(TAG, "Fail while calling RSVPHangout");	
			    	Toast.makeText(context, "Cannot RSVP hangout. Try again. ", Toast.LENGTH_SHORT).show();
					
					// On failure the unchanged tag restores the Post flag to its state before the
					// tap, then the icon and text are redrawn.
					if ( v.getTag() == GOING ){
						hangout.setRSVP(true);	
			
					}else {
						hangout.setRSVP(false);	
			
					}
					imgv_hangout_status.setImageResource(getHangoutStatusIcon());
					
					if ( source == "FeedsListviewAdapter"){
						tv_countdown_or_rsvp_status.setText(getHangoutStatus()); // update RSVP status only from feed listview
					}
					parseError.printStackTrace(); 
			    }
			  }
			});	
		}
	};
	
	
	
	
	public boolean atCustomVenue(){
		JSONParser parser = new JSONParser(context, hangout.getLocation());
		return parser.isCustomLocation();
	}
	
	
	/**
	 * Function sets venue picture from Foursquare to be displayed on the UI
	 */
	public void setVenueImg(final ImageView img_venue_pic){
		// The template's CLIENTID, CLIENT_SECRET, VERSION and FOURSQUARE_ID placeholders are
		// filled from string resources and the venue id read from the location JSON.
		String url = context.getString(R.string.retrieve_photo_foursquare_url);
		
		JSONParser parser = new JSONParser(context, hangout.getLocation());
		String foursquareId = parser.getVenueId();
		
		url = url.replace("CLIENTID", context.getString(R.string.foursquare_client_id) );
		url = url.replace("CLIENT_SECRET", context.getString(R.string.foursquare_client_secret) );
		url = url.replace("VERSION", context.getString(R.string.foursquare_version) ).replace("FOURSQUARE_ID", foursquareId);
		
		Log.d(TAG, "foursquare venue id to get json: " + foursquareId );
		
		
		// The completion listener is set before execute() starts the fetch.
		ServerFetchAsyncTask task = new ServerFetchAsyncTask();
		
		// callback what to do after the venue JSON is fetched
		task.setServerFetchCompletedListener(new ServerFetchAsyncTask.OnServerFetchCompleted(){
			@Override
			public void onServerFetchCompleted(String json) {
				
				JSONObject obj;
				String venuePicUrl = "";
				Log.d(TAG, "json returned from foursquare: " + json );
				
				try {
					// Asks for the best venue photo at 400x400; an empty URL or unparsable JSON
					// falls back to the default venue drawable.
					obj = new JSONObject(json);
					JSONParser parser = new JSONParser(context, obj);
					venuePicUrl = parser.getBestVenueImgUrl("400x400");
					
					if ( !venuePicUrl.isEmpty()){
						Picasso.with(context).load(venuePicUrl).into(img_venue_pic);
					}else{
						img_venue_pic.setImageResource(R.drawable.default_venue);
					}	
					
				} catch (JSONException e) {
					e.printStackTrace();
					img_venue_pic.setImageResource(R.drawable.default_venue);
				}	
			}
		});

		task.execute(url);
	}
	
	
	/**
	 * Function sets all the profile pictures of attendees
	 */
	public void setAttendeesImg(final LinearLayout ll_pics_of_attending){
		// Same RSVP relation as getAttendees, but queried in the background so the caller does not
		// wait.
		ParseRelation<User> relation = hangout.getRSVP();
		ParseQuery<User> query = relation.getQuery();
		
		
		query.findInBackground(new FindCallback<User>() {
			  public void done(List<User> attendees, ParseException parseError) {
			    if (parseError == null) {
			    	
			    	// With no attendees the layout's visibility is left as it was.
			    	if ( !attendees.isEmpty()){
					    	ArrayList<String> attendeesPicUrls = new ArrayList<String>();
					    	ParseFile parseFile;
					    	for ( int i = 0; i < attendees.size(); i++){
					    		parseFile = attendees.get(i).getPhoto();
					    		// Attendees without a photo are skipped, so there can be fewer
					    		// images than attendees.
					    		if( parseFile != null){
					    			attendeesPicUrls.add(parseFile.getUrl());
					    		}
					    	}
					    	
					    	ll_pics_of_attending.setVisibility(android.view.View.VISIBLE);
					    	JioUtil.addDynamicImageView(attendeesPicUrls, ll_pics_of_attending, context); 	
			    	}
			    } else {
			    	Log.e(TAG, "Fail while retreving the list of attending guests");	
			    	parseError.printStackTrace(); 
			    }
			  }
			});
	}
	
 
}
