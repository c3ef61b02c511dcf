/*
 * Holds a hangout form: invitees, time, venue, name, notes and two toggles are kept in the global*
 * fields, seeded from intent extras in onCreate. The pickers report back through selectedBuddies,
 * selectedTime and onActivityResult, and each of these calls updateViews to redraw. The done
 * action either calls publishHangout directly or first goes through publishToFeedInBackground,
 * which may request Facebook publish permission and resume from call() once the token updates.
 * publishHangout either refetches and updates an existing Post or saves a new one, then broadcasts
 * the change and schedules reminders. Two flags are shared across these paths: selection keeps a
 * second picker from opening, and submission keeps a second publish from starting until a failure
 * clears it.
 */
package my.solrotor.module.action.jio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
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
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import my.solrotor.GlobalInit;
import my.solrotor.R;
import my.solrotor.parse.subclass.Post;
import my.solrotor.parse.subclass.User;
import my.solrotor.util.FacebookChat;
import my.solrotor.util.ParseDataUtil;
import my.solrotor.util.SelectVenue;
import my.solrotor.util.SolrotorUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for its own views, for the buddy and time fragments and for Facebook
 * session status changes, so the results of all these flows land back in this one instance.
 */
public class JioReview extends ActionBarActivity implements View.OnClickListener, SelectBuddiesFragment.selectBuddiesFragmentListener, SelectTimeFragment.selectTimeFragmentListener, Session.StatusCallback
{
	private static final String TAG = "JioReview";
	private RelativeLayout loading_overlay;
	private LinearLayout ll_public_event;
	private RelativeLayout rl_jio_buddies, rl_when, rl_where;
	private TextView tv_invitees, tv_when;
	private EditText et_event_name, et_notes;
	private TextView tv_where;
	private ToggleButton tb_share_to_fb, tb_public_event;
	private FragmentManager fragManager;
	/**
	 * True from the moment onClick opens a picker until back is pressed or a venue result arrives;
	 * while it is true, done acts as back instead of publishing.
	 */
	private boolean selection = false;
	/**
	 * Set when done starts a publish and cleared by every failure path and by a declined
	 * permission request; after a successful publish it stays true because the activity finishes.
	 */
	private boolean submission = false;
	/**
	 * True only for the edit identifier with a non-empty id, and it sends publishHangout down the
	 * update branch instead of creating a new Post.
	 */
	private Boolean isEditableHangout = false;
	/**
	 * Id of the Post to refetch and overwrite; it is also the key for the NotifyHangoutUpdated
	 * call and for removing the old reminder.
	 */
	private String editHangoutId = "";
	private Boolean canCreatePublicHangout = false;
	private User currentUser;
	
	// Global variables of the hangout
	private ArrayList<String> globalInviteeIds = new ArrayList<String>();
	/**
	 * Parallel to globalInviteeIds: entry i in each list describes the same invitee, and each code
	 * path that fills one list fills the other in the same order.
	 */
	private ArrayList<String> globalInviteeNames = new ArrayList<String>();
	private String globalEventName = "";
	/**
	 * A null date blocks publishing and leaves the when text unchanged.
	 */
	private Date globalEventDate = null;
	/**
	 * Venue as JSON; null means no venue has been chosen, which blocks publishing.
	 */
	private JSONObject globalEventVenue = null;
	private String globalEventNote = "";
	/**
	 * Mirrors tb_share_to_fb and decides whether done goes through the Facebook permission check
	 * first.
	 */
	private boolean globalShareToFacebook = false;
	private boolean globalIsPublicEvent = false;
	
	/**
	 * Request codes that onActivityResult uses to tell the venue picker, the Messenger screen and
	 * the Facebook re-authorization apart.
	 */
	private static final int PICK_VENUE_REQUEST = 1;
	private static final int SEND_FB_MSG_REQUEST = 2;
	private static final int REAUTH_ACTIVITY_CODE = 100;
	
	private Context context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jio_compose);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		context = this;
		fragManager = getSupportFragmentManager();
		
		ll_public_event = (LinearLayout)findViewById(R.id.ll_public_event);
		rl_jio_buddies = (RelativeLayout)findViewById(R.id.rl_jio_buddies);
		rl_when = (RelativeLayout)findViewById(R.id.rl_when);
		rl_where = (RelativeLayout)findViewById(R.id.rl_where);
		
		tv_invitees = (TextView)findViewById(R.id.tv_invitees);
		tv_when = (TextView)findViewById(R.id.tv_when);
		et_event_name = (EditText)findViewById(R.id.et_event_name);
		et_notes = (EditText)findViewById(R.id.et_notes);
		tv_where = (TextView)findViewById(R.id.tv_where);
		tb_share_to_fb = (ToggleButton)findViewById(R.id.tb_share_to_fb);
		tb_public_event = (ToggleButton)findViewById(R.id.tb_public_event);

		loading_overlay = (RelativeLayout) findViewById(R.id.loading_overlay);
		
		// Cast to the User subclass; isAllowPublicPost is called on the result right away, so this
		// screen expects a logged-in user.
		currentUser = (User) ParseUser.getCurrentUser();
		
		canCreatePublicHangout = currentUser.isAllowPublicPost();
		// The public toggle row is only shown to users allowed to post publicly; for everyone else
		// the layout's own visibility stays in place.
		if(canCreatePublicHangout)
		{
			ll_public_event.setVisibility(View.VISIBLE);
		}
		
		Intent intent = getIntent();
		// The value stored under this key picks one of four ways to seed the form; a missing or
		// unknown value leaves the empty defaults.
		if (intent != null && intent.hasExtra("Identify the sources which call JioReview"))
		{
			final String identifier = intent.getStringExtra("Identify the sources which call JioReview");
			
			if (identifier.equals("review unpublished hangout"))
			{
				// These lists replace the defaults outright. The time arrives as text and is
				// parsed back into a Date, and any parse failure leaves the date null.
				globalInviteeIds = intent.getStringArrayListExtra("selected invitees ids");
				globalInviteeNames = intent.getStringArrayListExtra("selected invitees names");
				globalEventName = intent.getStringExtra("event name");
				String selectedTime = intent.getStringExtra("selected time");
				globalEventDate = convertToDateObject(selectedTime);
				String selectedVenue = intent.getStringExtra("selected venue");
				globalEventVenue = convertToJSONObject(selectedVenue);
				globalEventNote = intent.getStringExtra("notes");
				updateViews();
				// Set after updateViews because updateViews never writes the name and notes
				// fields.
				et_event_name.setText(globalEventName);
				et_notes.setText(globalEventNote);
			}
			else if (identifier.equals("Buddy is selected for this hangout"))
			{
				String id = intent.getStringExtra("buddy_id");
				if (id != null)
				{
					// The buddy is fetched in the background and appended to both lists only when
					// the fetch succeeds, so the invitee text can fill in after the form is
					// already shown.
					ParseQuery<User> query = ParseQuery.getQuery(User.class);
					query.getInBackground(id, new GetCallback<User>()
					{
						@Override
						public void done(User buddy, ParseException e)
						{
							if (e == null)
							{
								globalInviteeIds.add(buddy.getObjectId());
								globalInviteeNames.add(buddy.getName());
								updateViews();
							}
							else
							{
								e.printStackTrace();
								Log.d(TAG, "Error retriving parse user.");
							}
						}
					});
				}
			}
			else if (identifier.equals("Venue is selected for this hangout"))
			{
				String venue = intent.getStringExtra("venue_json");
				// Becomes null if the extra is missing or is not valid JSON.
				globalEventVenue = convertToJSONObject(venue);
				
				updateViews();
			}
			else if (identifier.equals("Edit published hangout"))
			{
				editHangoutId = intent.getStringExtra("editable hangout id");
				if(!editHangoutId.equals("")) 
				{
					isEditableHangout = true;
					
					// The Post to edit is read from the application object, not fetched by id; the
					// id is only used again at publish time. If no Post is stored there, the form
					// stays empty but still publishes as an edit.
					GlobalInit global = (GlobalInit)getApplicationContext();
					Post hangoutToEdit = global.getFeed();
					
					if (hangoutToEdit != null)
					{
						// Invitees are appended to both lists, pairing each id with its name.
						ArrayList<User> invitees = (ArrayList<User>) hangoutToEdit.getBuddies();
						for (int i=0; i<invitees.size(); i++)
						{
							globalInviteeIds.add(invitees.get(i).getObjectId());
							globalInviteeNames.add(invitees.get(i).getName());
						}
						
						globalEventName = hangoutToEdit.getEventName();
						globalEventDate = hangoutToEdit.getDateFrom();
						globalEventVenue = hangoutToEdit.getLocation();
						globalEventNote = hangoutToEdit.getContent();
						globalIsPublicEvent = hangoutToEdit.isPublicEvent();
						// The toggle is set to match the post, because onClick later reads the
						// toggle's state into globalIsPublicEvent.
						tb_public_event.setChecked(globalIsPublicEvent);
						
						updateViews();
						et_event_name.setText(globalEventName);
						et_notes.setText(globalEventNote);
					}
				}
			}
		}
		
		// Listeners are attached only after seeding, so no click can happen against half-filled
		// state.
		rl_jio_buddies.setOnClickListener(this);
		rl_when.setOnClickListener(this);
		rl_where.setOnClickListener(this);
		tb_share_to_fb.setOnClickListener(this);
		tb_public_event.setOnClickListener(this);
	}
	
	// Format: EEE MMM dd HH:mm:ss ZZZZ yyyy, as Date.toString() writes it, in English whatever the
	// device's language
	private Date convertToDateObject(String time)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZ yyyy", Locale.US);
		
		Date date = null;
		
		try
		{
			// On failure the stack trace is printed and null is returned, which the callers treat
			// as no time chosen.
			date = sdf.parse(time);
		}
		catch (java.text.ParseException e)
		{
			e.printStackTrace();
		}
		
		return date;
	}
	
	private JSONObject convertToJSONObject(String venue)
	{
		JSONObject obj = null;
		
		// Null or empty input returns null without parsing; malformed JSON also ends in null after
		// the stack trace is printed.
		if (venue != null && !venue.equals(""))
		{
			try
			{
				obj = new JSONObject(venue);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return obj;
	}
	
	/**
	 * Writes the held invitees, time and venue into the views; the name and notes fields keep what
	 * the user typed. When the date is null the previous "when" text is left as it is.
	 */
	private void updateViews()
	{
		String inviteesStr = "";
		
		if (globalEventDate != null)
		{
			// Formatting with this pattern is delegated to ParseDataUtil.
			String dateTime = ParseDataUtil.formatHangoutDate(globalEventDate, "dd MMM, ccc. h:mm a");
			tv_when.setText(dateTime);
		}
		
		if (!globalInviteeNames.isEmpty())
		{
			// Names are joined in list order, each followed by a comma and a space.
			for (int i=0; i<globalInviteeNames.size(); i++)
			{
				inviteesStr += globalInviteeNames.get(i) + ", ";
			}
			tv_invitees.setText(inviteesStr);
		}
		else
		{
			// An empty list clears the text, so removing every buddy is reflected here.
			tv_invitees.setText("");
		}
		
		if (globalEventVenue != null)
		{
			// The displayed name is taken from the venue JSON by ParseDataUtil.
			tv_where.setText(ParseDataUtil.getVenueName(globalEventVenue));
		}
		else
		{
			tv_where.setText("");
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The selection flag is cleared whether or not a venue came back, so the pickers can be
		// opened again.
		if (requestCode == PICK_VENUE_REQUEST)
		{
			// An OK result without data keeps the previous venue but still redraws the form.
			if (resultCode == RESULT_OK)
			{
				if (data != null)
				{
					// Copy the selected venue
					String venue = data.getStringExtra("venue");
					globalEventVenue = convertToJSONObject(venue);
				}
				updateViews();
			}
			else
			{
				Log.e(TAG, "resultCode: " + Integer.toString(resultCode));
			}
			
			if(selection) { selection = false; }
		}
		else if(requestCode == SEND_FB_MSG_REQUEST)
		{
			// Any return from the Messenger screen closes this form with RESULT_OK, whatever
			// result that screen set.
			setResult(RESULT_OK);
			finish();
		}
		else if(requestCode == REAUTH_ACTIVITY_CODE)
		{
			Session session = Session.getActiveSession();
			if (session != null)
			{
				// Hands the result to the session so it can finish the permission request; on
				// success, call() resumes publishing through the callback added in
				// publishToFeedInBackground.
				session.onActivityResult(this, requestCode, resultCode, data);
				// A declined request publishes nothing: done works again, and no later token
				// update publishes.
				if (resultCode != RESULT_OK)
				{
					session.removeCallback(this);
					submission = false;
				}
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.jio_compose_done, menu);
		
		// Done is a custom action view, so its click is handled here and never reaches
		// onOptionsItemSelected.
		RelativeLayout nextLayout = (RelativeLayout) menu.findItem(R.id.action_done).getActionView();

		nextLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SolrotorUtil.hideSoftKeyboard(context, v);
				// While a picker is open, done only closes it, the same as pressing back.
				if (selection)
				{
					onBackPressed();
				}
				else if(!submission)
				{
					// Set before any background work starts, so repeated taps cannot start a
					// second publish.
					submission = true;
					
					if(!globalShareToFacebook)
					{
						publishHangout();
					}
					else
					{
						publishToFeedInBackground();
					}
				}
			}
		});
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = false;
		
		switch (item.getItemId())
		{
			case android.R.id.home:
				// This ID represents the Home or Up button. Up goes back to the wizard where it
				// is open, keeping its steps; opened from elsewhere, the form just closes.
				NavUtils.navigateUpTo(this, new Intent(this, JioMainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				
				ret = true;
				
				break;
				
			default :
				// Anything other than Up is left to the default handling.
				ret = super.onOptionsItemSelected(item);
				break;
		}
		
		return ret;
	}
	
	@Override
	public void onBackPressed()
	{
		// Clearing the flag here lets the pickers be opened again once the fragment is popped.
		if (selection)
			selection = false;
		
		super.onBackPressed();
	}
	
	public void publishToFeedInBackground()
	{
		// With no active session the permission check is skipped and the hangout is published
		// straight away.
		Session session = Session.getActiveSession();
		if(session != null)
		{
			// Check for publish permissions    
			List<String> PERMISSIONS = Arrays.asList("publish_actions");
			List<String> permissions = session.getPermissions();
			// When publish permission is missing, this activity registers as a status callback and
			// requests it, then returns; the publish continues from call() or is abandoned in
			// onActivityResult.
			if (!permissions.containsAll(PERMISSIONS))
			{
				session.addCallback(this);
				requestPublishPermissions(this, session, PERMISSIONS, REAUTH_ACTIVITY_CODE);
				return;
			}
		}
		
		// Reached when the permission is already granted or there is no session.
		publishHangout();
	}
	
	private void publishMessageToWall()
	{
		// Posts postParams to the user's feed as an asynchronous Graph request. setPublishMessage
		// must run first, and the response is only printed; with no session nothing is sent.
		Session session = Session.getActiveSession();
		if(session != null)
		{
			Request.Callback callback= new Request.Callback()
			{
				@Override
				public void onCompleted(Response response)
				{
					System.out.println("response......"+response);
				}
			};
			
			Request request = new Request(session, "me/feed", postParams, HttpMethod.POST, callback);
			RequestAsyncTask task = new RequestAsyncTask(request);
			task.execute();
		}
	}
	
	/**
	 * Message and link for the wall post, replaced on each call to setPublishMessage.
	 */
	private Bundle postParams = new Bundle();
	/**
	 * Needs a saved Post, because the link appends its object id. If the venue JSON has no "name",
	 * the JSONException keeps the shorter message with only the prefix and event name.
	 */
	private void setPublishMessage(Post hangout)
	{
		String publishMessage = context.getResources().getString(R.string.post_to_fb_hangout_message) + hangout.getEventName();
		String link = context.getResources().getString(R.string.post_to_fb_hangout_parent_url) + hangout.getObjectId();
		
		try
		{
			publishMessage = context.getResources().getString(R.string.post_to_fb_hangout_message) + hangout.getEventName()
					+ context.getResources().getString(R.string.post_to_fb_hangout_message_at) + hangout.getLocation().getString("name")
					+ context.getResources().getString(R.string.post_to_fb_hangout_message_lets_go);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		postParams = new Bundle();
		postParams.putString("message" , publishMessage);
		postParams.putString("link", link);
	}
	
	@Override
	public void call(Session session, SessionState state, Exception exception)
	{
		// Only a token update on an open session resumes publishing; every other state change is
		// ignored.
		if(session != null && session.isOpened() && state.equals(SessionState.OPENED_TOKEN_UPDATED))
		{
			// Called once per publish; a later token update publishes nothing.
			session.removeCallback(this);
			publishToFeedInBackground();
		}
	}
	
	/**
	 * Asks for the given publish permissions under requestCode, and does nothing when the session
	 * is null.
	 */
	public static void requestPublishPermissions(Activity activity, Session session, List<String> permissions, int requestCode)
	{
		if(session != null)
		{
			Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(activity, permissions).setRequestCode(requestCode);
			session.requestNewPublishPermissions(newPermissionsRequest);
		}
	}
	
	public void publishHangout()
	{
		// When offline, submission is cleared so that done can be tried again.
		if (SolrotorUtil.isConnectingToInternet(context))
		{
			// The name is read from the field at publish time; until then only the field holds it.
			globalEventName = et_event_name.getText().toString();
			// Only one message is shown, checked in the order name, venue, time. For example, an
			// empty name with no venue shows only the name message.
			if (globalEventName.equals("") || globalEventDate == null ||  globalEventVenue == null)
			{
				submission = false;
				if (globalEventName.equals(""))
				{
					Toast.makeText(getApplicationContext(), "Please fill up the event name.", Toast.LENGTH_SHORT).show();
				}
				else if (globalEventVenue == null)
				{
					Toast.makeText(getApplicationContext(), "Please select a venue.", Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(getApplicationContext(), "Please select a time.", Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				// The overlay stays up during the background work and is hidden again in each save
				// callback.
				loading_overlay.setVisibility(View.VISIBLE);
				
				ArrayList<User> parseInvitees = new ArrayList<User>();
				
				globalEventNote = et_notes.getText().toString();
				
				// Each invitee is kept as a pointer by its id, in list order, so publishing makes no
				// request per invitee.
				for (int i=0; i<globalInviteeIds.size(); i++)
				{
					parseInvitees.add(ParseObject.createWithoutData(User.class, globalInviteeIds.get(i)));
				}
				
				final User[] parseInviteesArr = parseInvitees.toArray(new User[parseInvitees.size()]);
				
				// An edit refetches the stored Post by id and overwrites it, while a new hangout
				// builds a fresh Post.
				if(isEditableHangout)
				{
					ParseQuery<Post> parseQuery = ParseQuery.getQuery(Post.class);
					parseQuery.getInBackground(editHangoutId, new GetCallback<Post>() 
					{
						@Override
						public void done(final Post hangout, ParseException e)
						{
							if (e == null)
							{
								// Every field is overwritten, including the owner, which is set to
								// the current user.
								hangout.setType("Hangout");
								hangout.setUserId(currentUser);
								hangout.setEventName(globalEventName);
							    hangout.setDateFrom(globalEventDate);
							    hangout.setLocation(globalEventVenue);
							    hangout.setContent(globalEventNote);
							    hangout.setPublicEvent(globalIsPublicEvent);
							    
								if(parseInviteesArr != null)
								{
									hangout.setBuddies(parseInviteesArr);
								}
								// After saving, an edit broadcasts "Hangout is edited" and then
								// asks the cloud function NotifyHangoutUpdated to notify invitees
								// for this id.
								hangout.saveInBackground(new SaveCallback()
								{
									@Override
									public void done(ParseException e)
									{
										loading_overlay.setVisibility(View.INVISIBLE);
										if (e == null)
										{
											Intent intent = new Intent();
											intent.setAction("Hangout is edited");
											sendBroadcast(intent);
											
											Map<String, String> modifiedParams = new HashMap<String, String>();
											modifiedParams.put("hangoutId", editHangoutId);
											
											ParseCloud.callFunctionInBackground("NotifyHangoutUpdated", modifiedParams, new FunctionCallback<Map<String, String>>()
													{
														@Override
														public void done(Map<String, String> result, ParseException e)
														{
															if (e == null)
															{
																Toast.makeText(getApplicationContext(), "Your buddies will receive the hangout's updates!", Toast.LENGTH_SHORT).show();
																// On success the reminder stored under the old id is
																// replaced by one for the new date, and the form
																// closes with RESULT_OK.
																JioReview.this.setResult(RESULT_OK,null);
																SolrotorUtil.removeReminderNotification(context, editHangoutId);
																SolrotorUtil.scheduleReminderNotification(context, globalEventDate, hangout);
																finish();
															}
															else
															{
																e.printStackTrace();
																loading_overlay.setVisibility(View.INVISIBLE);
																Log.e(TAG, "Error while calling cloud function RemindHangout");
																Toast.makeText(context, "Cannot send out reminder to your buddies. Try again.", Toast.LENGTH_SHORT).show();
																// The edit is saved, so its reminder moves to the new date and done
																// can be tapped again to notify.
																SolrotorUtil.removeReminderNotification(context, editHangoutId);
																SolrotorUtil.scheduleReminderNotification(context, globalEventDate, hangout);
																submission = false;
															}
														}
													});
										}
										else
										{
											submission = false;
											loading_overlay.setVisibility(View.INVISIBLE);
											e.printStackTrace();
											Log.e(TAG, "Error while saving updated Hangout object in Parse.");
											Toast.makeText(context, "Cannot send out reminder to your buddies. Try again.", Toast.LENGTH_SHORT).show();
										}
									}
								});
							}
							else
							{
								submission = false;
								loading_overlay.setVisibility(View.INVISIBLE);
								e.printStackTrace();
								Log.e(TAG, "Error while retrieving Hangout from Parse.");
								Toast.makeText(context, "Cannot send out reminder to your buddies. Try again.", Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
				else
				{
					// A new Post takes the same fields as an edit; its object id exists only after
					// the save below.
					final Post hangout = new Post();
					hangout.setType("Hangout");
					hangout.setUserId(currentUser);
					hangout.setContent(globalEventNote);
					hangout.setEventName(globalEventName);
					hangout.setLocation(globalEventVenue);
					hangout.setDateFrom(globalEventDate);
					hangout.setPublicEvent(globalIsPublicEvent);
					
					if (parseInviteesArr != null)
					{
						hangout.setBuddies(parseInviteesArr);
					}
					
					// On success, the post is broadcast, the user is told with a toast, a reminder
					// is scheduled, the optional wall post is made and a share dialog is shown.
					hangout.saveInBackground(new SaveCallback()
		            {
		    			@Override
		    			public void done(ParseException e)
		    			{
		    				loading_overlay.setVisibility(View.INVISIBLE);
		    				if (e == null)
		    				{
		    					Intent intent = new Intent();
		    					intent.setAction("New hangout is created");
		    					sendBroadcast(intent);
		    					
		    					Toast.makeText(JioReview.this.getApplicationContext(), "Invitation is sent out to your buddies!", Toast.LENGTH_SHORT).show();
		    					
		    					SolrotorUtil.scheduleReminderNotification(context, globalEventDate, hangout);
		    					
		    					// The wall post is built inside the save callback so that the link
		    					// gets the newly assigned object id.
		    					if(globalShareToFacebook)
		    					{
		    						setPublishMessage(hangout);
		    						publishMessageToWall();
		    					}
		    					
		    	                // The dialog decides how the form closes. Later finishes it with
		    	                // RESULT_OK, while Messenger opens FacebookChat, whose return
		    	                // finishes it through SEND_FB_MSG_REQUEST.
		    	                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		    	                View view = LayoutInflater.from(context).inflate(R.layout.share_info, null);
		    	                alertDialogBuilder.setView(view);
		    	                alertDialogBuilder.setTitle(R.string.alertdialog_title);
		    	                alertDialogBuilder.setMessage(R.string.alertdialog_message);
		    	                alertDialogBuilder.setPositiveButton("Send to Messenger", new DialogInterface.OnClickListener()
		    	        	            {
		    	        	                @Override
		    	        	                public void onClick(DialogInterface arg0, int arg1)
		    	        	                {
		    	        	                	GlobalInit globalData = (GlobalInit)context.getApplicationContext();
		    	    			            	
		    	    			            	Intent intent = new Intent(context, FacebookChat.class);
		    	    			            	GlobalInit global = (GlobalInit)context.getApplicationContext();
		    	    			    			// FacebookChat gets the hangout through the
		    	    			    			// application object, not through intent extras.
		    	    			    			global.setFeed(hangout);
		    	    			            	startActivityForResult(intent, SEND_FB_MSG_REQUEST);
		    	        	                }
		    	        	        	});

		    	                // set negative button: Later
		    	                alertDialogBuilder.setNegativeButton("Later", new DialogInterface.OnClickListener()
		    	                {
		    	            	        @Override
		    	            	        public void onClick(DialogInterface dialog, int id)
		    	            	        {
			    	    			        dialog.cancel();
			    	    	                JioReview.this.setResult(RESULT_OK,null);
					    					finish();
		    	            	        }
		    	                });
		    	                
		    	                AlertDialog alertDialog = alertDialogBuilder.create();
		    	                alertDialog.show();
		    				}
		    				else
		    				{
		    					// A failed save clears submission so that done can be tapped
		    					// again.
		    					submission = false;
		    					e.printStackTrace();
		    					loading_overlay.setVisibility(View.INVISIBLE);
		    					Log.e(TAG, "Error while saving Hangout object in Parse.");
		    					Toast.makeText(JioReview.this.getApplicationContext(), "Try again.", Toast.LENGTH_SHORT).show();
		    				}
		    			}
		            });
				}
			}
		}
		else
		{
			submission = false;
			Toast.makeText(getApplicationContext(), "Please check your internet connection and try again.", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void selectedTime(Date selectedTime)
	{
		// Called by the time fragment; a null date here would leave the time unset and block
		// publishing.
		globalEventDate = selectedTime;
        updateViews();
	}

	@Override
	public void selectedBuddies(ArrayList<String> selectedUserIds, ArrayList<String> selectedUserNames)
	{
		// The fragment's lists are taken as they are, so they must stay parallel.
		globalInviteeIds = selectedUserIds;
		globalInviteeNames = selectedUserNames;
		updateViews();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.rl_jio_buddies:
				if (!selection)
				{
					selection = true;
					SolrotorUtil.hideSoftKeyboard(context, v);
					Fragment selectBuddiesFrag = new SelectBuddiesFragment();
					
					// The current selection is passed to the picker only when both lists are
					// non-empty.
					if (!globalInviteeIds.isEmpty() && !globalInviteeNames.isEmpty())
					{
						Bundle bundle = new Bundle();
						bundle.putStringArrayList("selected invitees ids", globalInviteeIds);
						bundle.putStringArrayList("selected invitees names", globalInviteeNames);
						selectBuddiesFrag.setArguments(bundle);
					}
					
					fragManager
						.beginTransaction()
						.setCustomAnimations(android.R.anim.slide_in_left, 0, 0, android.R.anim.slide_out_right)
						.add(R.id.activity_jio_compose_fl, selectBuddiesFrag, null)
						.addToBackStack(null)
						.commit();
				}
				break;
				
			case R.id.rl_when:
				if (!selection)
				{
					selection = true;
					SolrotorUtil.hideSoftKeyboard(context, v);
					Fragment selectTimeFrag = new SelectTimeFragment();
					
					if (globalEventDate != null)
					{
						Bundle bundle = new Bundle();
						// The time is passed as Date.toString text, the same form the review
						// extras carry and convertToDateObject parses.
						bundle.putString("selected time", globalEventDate.toString());
						selectTimeFrag.setArguments(bundle);
					}
					
					fragManager
						.beginTransaction()
						.setCustomAnimations(android.R.anim.slide_in_left, 0, 0, android.R.anim.slide_out_right)
						.add(R.id.activity_jio_compose_fl, selectTimeFrag, null)
						.addToBackStack(null)
						.commit();
				}
				break;
				
			case R.id.rl_where:
				if (!selection)
				{
					selection = true;
					SolrotorUtil.hideSoftKeyboard(context, v);
					Intent intent = new Intent(context, SelectVenue.class);
					
					if (globalEventVenue != null)
					{
						// The venue is passed to the picker as JSON text, and the result comes
						// back as JSON text under "venue".
						intent.putExtra("selected venue", globalEventVenue.toString());
					}
					startActivityForResult(intent, PICK_VENUE_REQUEST);
				}
				break;
				
			case R.id.tb_share_to_fb:
				// Each click copies the toggle's new state into the flag that done reads.
				if(tb_share_to_fb.isChecked())
				{
					globalShareToFacebook = true;
				}
				else
				{
					globalShareToFacebook = false;
				}
				break;
				
			case R.id.tb_public_event:
				// The public flag is only written to the Post at publish time.
				if(tb_public_event.isChecked())
				{
					globalIsPublicEvent = true;
				}
				else
				{
					globalIsPublicEvent = false;
				}
				break;
		}
	}
}
