/*
 * Shows another user's profile, chosen by the "buddy_id" extra. A background task loads the
 * relationship flags and the user record, and its listener then sets the Add and Follow links, the
 * header fields and photo, and either three content tabs or the private-profile message. The Add
 * and Follow links keep their state in their own label text. A click changes the label first, then
 * calls the Parse backend, and puts the earlier label back with a toast if the call fails.
 * buddyMap, which holds the viewed user's id under "who", is the argument to every cloud function
 * call here.
 */
package my.solrotor.module.profile;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.NavUtils;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import my.solrotor.MainActivity;
import my.solrotor.R;
import my.solrotor.SolrotorConstants;
import my.solrotor.asynctask.RetrieveBuddyProfileAsyncTask;
import my.solrotor.module.action.jio.JioReview;
import my.solrotor.parse.subclass.BuddyRequest;
import my.solrotor.parse.subclass.User;
import my.solrotor.util.FullScreenDisplay;
import my.solrotor.util.PhotoCircleTransform;

public class ProfileOthers extends FragmentActivity  {
	
	private static final String TAG = "ProfileOthers";
	
	private Context context;
	private String buddyID;
	/**
	 * Built once in onCreate and reused unchanged for RemoveBuddy, FollowUser and UnFollowUser.
	 */
	private Map<String, String> buddyMap = new HashMap<String, String>();
	
	private FragmentTabHost tabHost;
	private ImageView imgv_photo;
	private ImageView imgv_line;
	private TextView tv_rank;
	private TextView tv_name;
	private TextView tv_status;
	private TextView tv_followers;
	private TextView tv_add;
	private LinearLayout linearl_action;
	private TextView tv_follow;
	private TextView tv_private_profile;
	private RelativeLayout rl_jio;
	private RelativeLayout relativel_search;

	/**
	 * Read from the loaded user; together with isBuddy it decides between the tabs and the
	 * private-profile message.
	 */
	private boolean isPrivateProfile;
	
	// Counts taken from the retrieved profile
	private int followersCount;
	private int buddiesCount;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		
		setContentView(R.layout.profile_main);
		
		buddyID = getIntent().getStringExtra("buddy_id");
		buddyMap.put("who", buddyID);
		
		tv_rank                  = (TextView) findViewById(R.id.tv_rank);
		tv_name                  = (TextView) findViewById(R.id.tv_name);
		tv_status                = (TextView) findViewById(R.id.tv_status);
		tv_followers             = (TextView) findViewById(R.id.tv_followers);
		imgv_photo               = (ImageView) findViewById(R.id.imgv_photo);
		imgv_line                = (ImageView) findViewById(R.id.imgv_line);
		linearl_action           = (LinearLayout) findViewById(R.id.linearl_action);
		tv_add                   = (TextView) findViewById(R.id.tv_add);
		tv_follow                = (TextView) findViewById(R.id.tv_follow);
		rl_jio                   = (RelativeLayout) findViewById(R.id.rl_jio);
		relativel_search         = (RelativeLayout) findViewById(R.id.relativel_search);
		tabHost                  = (FragmentTabHost) findViewById(android.R.id.tabhost);
		tv_private_profile       = (TextView) findViewById(R.id.tv_private_profile);		
	
		relativel_search.setVisibility(View.GONE);
		
		// Show the profile. If the profile is private and the viewer is not a buddy, then
		// only the private profile message is shown.
		RetrieveBuddyProfileAsyncTask retriveBuddyProfileTask = new RetrieveBuddyProfileAsyncTask();
		// The listener receives relationship flags keyed "isBuddy", "isBuddyRequested" and
		// "isFollowed", plus the viewed user, and fills the whole screen from them.
		retriveBuddyProfileTask.setRetrieveBuddyProfileCompletedListener(new RetrieveBuddyProfileAsyncTask.OnRetrieveBuddyProfileCompleted() {
			@Override
			public void onRetrieveBuddyProfileCompleted(Map<String, Boolean> buddyRelationship, User buddy) {
				imgv_line.setVisibility(View.VISIBLE);
				linearl_action.setVisibility(View.VISIBLE);
				
				/*
				 * Indicate the following
				 *   1) Whether the viewer is a buddy, has a pending buddy request or is not a buddy,
				 *      and whether the viewer follows the buddy.
				 *   2) tabHost.setVisibility(View.VISIBLE); 
				 * 	    - If the viewer is buddy or the buddy is a public profile
				 *      - Show the profile timeline, hangout, buddy content
				 *   3) tv_private_profile.setVisibility(View.VISIBLE);
				 *      - If the viewer is not buddy and the buddy is a private profile.
				 */
				Boolean isBuddy = false;
				// Any flag missing from the map stays false, so an absent key reads as "not a
				// buddy", "no request" or "not followed".
				Boolean isBuddyRequest = false;
				Boolean isFollowed = false;
				
				// With a null or empty map both links keep their layout text, and isBuddy stays
				// false, so tabs appear only for public profiles.
				if (buddyRelationship != null && !buddyRelationship.isEmpty()) {
					
					for (Map.Entry<String, Boolean> entry: buddyRelationship.entrySet()) {
						if (entry.getKey().equals("isBuddy"))
							isBuddy = entry.getValue();
						else if (entry.getKey().equals("isBuddyRequested"))
							isBuddyRequest = entry.getValue();
						else if (entry.getKey().equals("isFollowed")) 
							isFollowed = entry.getValue();
					}
					
					// Check if the viewer and the buddy is a buddy
					if (isBuddyRequest)
						indicateRequestPendingApproval();
					else {
						// Reached only when no request is pending, so a true isBuddyRequested wins
						// over isBuddy.
						if (isBuddy) {
							indicateIsBuddy();
							
							// Jio is only available to buddies
							rl_jio.setOnTouchListener(new View.OnTouchListener() {
								
								@Override
								public boolean onTouch(View v, MotionEvent e) {
									// DOWN greys the icon and label as pressed feedback. UP
									// restores them and opens JioReview. CANCEL only restores
									// them, so a drag off the button opens nothing.
									switch (e.getAction()) {
										case MotionEvent.ACTION_DOWN:
											ImageView view1 = (ImageView) findViewById(R.id.imgv_jio);
											TextView tv1 = (TextView) findViewById(R.id.tv_jio);
											tv1.setTextColor(context.getResources().getColor(R.color.light_grey));
											view1.getDrawable().setColorFilter(context.getResources().getColor(R.color.light_grey), PorterDuff.Mode.SRC_ATOP);
											view1.invalidate();
											break;
										case MotionEvent.ACTION_UP:
											ImageView view2 = (ImageView) findViewById(R.id.imgv_jio);
											TextView tv2 = (TextView) findViewById(R.id.tv_jio);
											tv2.setTextColor(context.getResources().getColor(R.color.grey_text));
											view2.getDrawable().clearColorFilter();
											view2.invalidate();	
											
											// Open JioReview with this buddy selected
											Intent intent = new Intent(context, JioReview.class);
											// The key and value are literal sentences, and Bundle
											// lookups match keys exactly, so the receiver has to
											// use the same text.
											intent.putExtra("Identify the sources which call JioReview",
													        "Buddy is selected for this hangout");
											intent.putExtra("buddy_id", buddyID);
											startActivity(intent);
											
											break;
										case MotionEvent.ACTION_CANCEL:
											ImageView view3 = (ImageView) findViewById(R.id.imgv_jio);
											TextView tv3 = (TextView) findViewById(R.id.tv_jio);
											tv3.setTextColor(context.getResources().getColor(R.color.grey_text));
											view3.getDrawable().clearColorFilter();
											view3.invalidate();	
											break;
									}
									// Returning true for every event claims the gesture, so the
									// later UP and CANCEL events reach this listener.
									return true;
								}
							});
							
						} else 
							indicateIsNotBuddy();
					}
					
					// Follow state is set on its own, apart from the buddy and request branch
					// above.
					if (isFollowed)
						indicateIsFollowing();
					else
						indicateIsNotFollowing();
					
				}
				
				// If buddy is null the header stays blank, and neither the tabs nor the private
				// message are shown.
				if (buddy != null) {
					
					isPrivateProfile = buddy.isProfileIsPrivate();
					
					followersCount = buddy.getFollowersCount();
					buddiesCount = buddy.getFriendsCount();
					
					tv_rank.setText(buddy.getRank());
					// The name is wrapped in <i> tags and parsed by Html.fromHtml so that it
					// renders in italics.
					tv_name.setText(Html.fromHtml("<i>" + buddy.getName() + "</i>"));
					tv_status.setText(buddy.getStatus());
					// Every FOLLOWER_COUNT in the string resource is replaced by the number, so a
					// followersCount of 12 puts 12 in its place.
					tv_followers.setText(getString(R.string.follower_count).replace("FOLLOWER_COUNT", Integer.toString(followersCount)));
					
					if (buddy.getPhoto() != null) {
						String photoUrl = buddy.getPhoto().getUrl();
						// Picasso loads the image off the main thread and crops it to a circle
						// before setting it on imgv_photo.
						Picasso.with(context).load(photoUrl)
						                     .transform(new PhotoCircleTransform())
							                 .into(imgv_photo);
						
						// The full-screen viewer is wired only when a photo exists, so a profile
						// without a photo has no click action.
						imgv_photo.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(context, FullScreenDisplay.class);
								intent.putExtra("photo url", photoUrl);
								context.startActivity(intent);
							}
						});
					}
					
					// A private profile seen by a non-buddy falls to the else branch. A buddy, or
					// anyone viewing a public profile, gets the tabs.
					if (isBuddy || !isPrivateProfile) {
						// Creating tabs
						tabHost.clearAllTabs();
						tabHost.setVisibility(View.VISIBLE);						
						
						Bundle bundle = new Bundle();
						// All three tab fragments get this same bundle, so each knows whose
						// content to load.
						bundle.putString("buddy_id", buddyID);

						createTab("Profile", R.drawable.selector_profile_timeline, TabFeeds.class, bundle);
						createTab("Ring", R.drawable.selector_profile_ring, TabRings.class, bundle);
						createTab("Buddy", R.drawable.selector_profile_buddy, TabBuddies.class, bundle);
					}
					else
						tv_private_profile.setVisibility(View.VISIBLE);
				}
				
			}			
		});

		retriveBuddyProfileTask.execute(buddyID);
		
		
		// With privacy on, the host is set up with one empty placeholder tab so it has content
		// until the listener adds the real tabs.
		if (SolrotorConstants.ENABLE_PROFILE_PRIVACY) {
			// Set up the tab host with a placeholder tab until the profile is loaded
			tabHost.setup(context, getSupportFragmentManager(), R.id.realtabcontent);
			tabHost.addTab(tabHost.newTabSpec("").setIndicator("", null), TabPlaceholder.class, null);
		}
			
		/*
		 * Handle section 'Action Links' (i.e. Add and Follow)
		 */
		
		tv_add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Add a buddy or unadd a buddy
				if (tv_add.getText().equals(getString(R.string.add_buddy))) {
					
					// The label turns to "requested" and the link becomes unclickable before any
					// network work, so repeated taps cannot start a second request. Both failure
					// paths put back "add".
					indicateRequestPendingApproval();
					
					// Create the buddy request to the buddy, who has to approve it
					ParseQuery<User> query = ParseQuery.getQuery(User.class);
					// Fetches the target as a User object, because setToWho takes a User rather
					// than an id.
					query.getInBackground(buddyID, new GetCallback<User>() {
						public void done(final User buddy, ParseException e) {
					        if (e == null) {
					        	
					        	// Save a buddy request from the current user to the buddy
					        	ParseUser currentUser = ParseUser.getCurrentUser();
								
					        	BuddyRequest buddyRequest = new BuddyRequest();
								buddyRequest.setFromWho((User) currentUser);
								buddyRequest.setToWho(buddy);
								
								// On success nothing changes, and the link keeps showing the
								// pending state set above.
								buddyRequest.saveInBackground(new SaveCallback() {
									
									@Override
									public void done(ParseException e) {
										if (e != null) {
											indicateIsNotBuddy();
											e.printStackTrace();
											Toast.makeText(context, "Couldn't send buddy request. Try again.", Toast.LENGTH_SHORT).show(); 
										}
									}
								});
					        } else {
					        	indicateIsNotBuddy();
					        	e.printStackTrace();
					        	Log.e(TAG, "Error retriving parse user.");
					        	Toast.makeText(context, "Couldn't send buddy request. Try again.", Toast.LENGTH_SHORT).show(); 
					        }
						}	
					});
				} else if (tv_add.getText().equals(getString(R.string.unadd_buddy))) {
					// Shows "add" at once; if RemoveBuddy fails, indicateIsBuddy restores the
					// unadd label.
					indicateIsNotBuddy();
					ParseCloud.callFunctionInBackground("RemoveBuddy", buddyMap, new FunctionCallback<Map<String, String>>() {
						public void done(Map<String, String> result, ParseException e) {
							if (e != null) {
								indicateIsBuddy();
								e.printStackTrace();
								Toast.makeText(context, "Couldn't remove buddy. Try again.", Toast.LENGTH_SHORT).show(); 
							}
						}
					});
					
				}
			}
		});
		
		// Follow a buddy or unfollow a buddy
		tv_follow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Any label other than follow_buddy is treated as unfollow.
				if (tv_follow.getText().equals(getString(R.string.follow_buddy))) {
					indicateIsFollowing();
					ParseCloud.callFunctionInBackground("FollowUser", buddyMap, new FunctionCallback<Map<String, String>>() {
						public void done(Map<String, String> result, ParseException e) {
							if (e == null) {
								// Counted from the number loaded with the profile, so a loaded 12
								// is shown as 13.
								int newFollowersCount = followersCount + 1;
								tv_followers.setText(getString(R.string.follower_count).replace("FOLLOWER_COUNT", Integer.toString(newFollowersCount)));
							}
							else {
								indicateIsNotFollowing();
								e.printStackTrace();
								Toast.makeText(context, "Couldn't follow buddy. Try again.", Toast.LENGTH_SHORT).show(); 
							}																			
						}
					});
				}
				else {
					// Shows "follow" at once; a failed UnFollowUser puts the unfollow label back.
					indicateIsNotFollowing();
					ParseCloud.callFunctionInBackground("UnFollowUser", buddyMap, new FunctionCallback<Map<String, String>>() {
						public void done(Map<String, String> result, ParseException e) {
							if (e != null) {
								indicateIsFollowing();
								e.printStackTrace();
								Toast.makeText(context, "Couldn't unfollow buddy. Try again.", Toast.LENGTH_SHORT).show(); 
							}
						}
					});
				}									
			}
		});
	}
	
	/**
	 * The link is greyed and made unclickable, so a pending request cannot be sent again from this
	 * screen.
	 */
	private void indicateRequestPendingApproval() {
		tv_add.setText(getString(R.string.buddy_requested));
		tv_add.setClickable(false);
		tv_add.setTextColor(getResources().getColor(R.color.grey_text));

	}
	
	/**
	 * Changes only the label and leaves clickability and colour as they were.
	 */
	private void indicateIsBuddy() {
		tv_add.setText(getString(R.string.unadd_buddy));
	}
	
	/**
	 * Also makes the link clickable again, in the colour of the Follow link beside it, so a failed
	 * request can be sent again.
	 */
	private void indicateIsNotBuddy() {
		tv_add.setText(getString(R.string.add_buddy));		
		tv_add.setClickable(true);
		tv_add.setTextColor(tv_follow.getTextColors());
	}
	
	private void indicateIsFollowing() {
		tv_follow.setText(getString(R.string.unfollow_buddy));
	}
	
	private void indicateIsNotFollowing() {
		tv_follow.setText(getString(R.string.follow_buddy));		
	}
	
	/**
	 * Inflates tab_profile with the given icon as the tab indicator. The host then creates a
	 * fragment of cls with the bundle as its arguments, under the given tag.
	 */
	private void createTab(String tag, int iconId, Class<?> cls, Bundle bundle) {
		View tabIndicator = LayoutInflater.from(context).inflate(R.layout.tab_profile, null);
		ImageView image = (ImageView) tabIndicator.findViewById(R.id.imgv_icon);
		image.setImageResource(iconId);

		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
		tabSpec.setIndicator(tabIndicator);
		tabHost.addTab(tabSpec, cls, bundle);		
	}
	
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up goes to the app's main screen, keeping its open tab.
				NavUtils.navigateUpTo(this, new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				return true;
			default:
				break;
		}
		// Menu items other than Up go to the default handling.
		return super.onOptionsItemSelected(item);
	}

}
