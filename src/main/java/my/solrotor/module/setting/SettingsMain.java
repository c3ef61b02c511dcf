/*
 * Settings screen for the logged-in Parse user. onCreate binds the rows, shows the name, status
 * and app version, and sets the privacy switch from the user's flag. Every row and the sign-out
 * text send clicks to onClick, which opens other screens, edits the status or signs out. Switch
 * changes save the privacy flag in the background, and activity results are handed to the active
 * Facebook Session.
 */
package my.solrotor.module.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import my.solrotor.MainActivity;
import my.solrotor.R;
import my.solrotor.UserLogin;
import my.solrotor.module.tutorial.TutorialViewPager;
import my.solrotor.parse.subclass.User;
import my.solrotor.util.CustomSwitch;
import my.solrotor.util.SolrotorUtil;

public class SettingsMain extends Activity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	
	private static final String TAG = "SettingsMain";
	private Context context;
	private TextView tv_name, tv_status, tv_sign_out, tv_copyright;
	private RelativeLayout rl_status, rl_rings, ri_faq, rl_terms_of_service, rl_privacy_policy, rl_find_fb_friend, rl_invite_fb_friend, rl_user_guide, rl_about, rl_feedback ;
	private CustomSwitch switch_profile_privacy;
	private User currentUser;
	/**
	 * Read once in onCreate; true means private, which the switch shows as unchecked.
	 */
	private Boolean isPrivateProfile;
	private Activity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_main);
		activity = this;
		context = this;
		
		// Populate TextViews
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_status = (TextView) findViewById(R.id.tv_status);
		tv_sign_out = (TextView) findViewById(R.id.tv_sign_out);
		tv_copyright = (TextView) findViewById(R.id.tv_copyright);
		
		switch_profile_privacy = (CustomSwitch) findViewById(R.id.switch_profile_privacy);
		
		// Set relative layout click listener
		rl_status = (RelativeLayout) findViewById(R.id.rl_status);
		rl_rings = (RelativeLayout) findViewById(R.id.rl_rings);
		ri_faq = (RelativeLayout) findViewById(R.id.rl_faq);
		rl_terms_of_service = (RelativeLayout) findViewById(R.id.rl_terms_of_service);
		rl_privacy_policy = (RelativeLayout) findViewById(R.id.rl_privacy_policy);
		rl_find_fb_friend = (RelativeLayout) findViewById(R.id.rl_find_fb_friend);
		rl_invite_fb_friend = (RelativeLayout) findViewById(R.id.rl_invite_fb_friend);
		rl_user_guide = (RelativeLayout) findViewById(R.id.rl_user_guide);
		rl_about = (RelativeLayout) findViewById(R.id.rl_about);
		rl_feedback = (RelativeLayout) findViewById(R.id.rl_feedback);
		rl_status.setOnClickListener(this);
		rl_rings.setOnClickListener(this);
		ri_faq.setOnClickListener(this);
		rl_terms_of_service.setOnClickListener(this);
		rl_privacy_policy.setOnClickListener(this);
		rl_find_fb_friend.setOnClickListener(this);
		rl_invite_fb_friend.setOnClickListener(this);
		rl_user_guide.setOnClickListener(this);
		rl_about.setOnClickListener(this);
		rl_feedback.setOnClickListener(this);
		
		// Get version name
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = pInfo.versionName;
			tv_copyright.setText(getString(R.string.copyright).replace("VERSION", version));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// Populate user data
		currentUser = (User) ParseUser.getCurrentUser();
		isPrivateProfile = currentUser.isProfileIsPrivate();
		tv_name.setText(currentUser.getName());
		tv_status.setText(currentUser.getStatus());
		
		// Set Listener
		tv_sign_out.setOnClickListener(this);
		
		// Set toggle for profile privacy
		if (isPrivateProfile) {
			switch_profile_privacy.setChecked(false);
		}
		switch_profile_privacy.setOnCheckedChangeListener(this);
		
		
	}
	
	
	// Manage toggle button
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
			case R.id.switch_profile_privacy:
				// Checked makes the profile public and unchecked makes it private. Each branch
				// saves in the background and toasts the outcome; on failure the switch and the
				// local flag keep the new value.
				if (isChecked) {
					currentUser.setProfileIsPrivate(false);
					currentUser.saveInBackground(new SaveCallback() {
						@Override
						public void done(ParseException e) {
							if(e == null) {
								Toast.makeText(SettingsMain.this, "Your profile is public now.", Toast.LENGTH_SHORT).show();
							} else {
								e.printStackTrace();
								Toast.makeText(context, "Try again.", Toast.LENGTH_SHORT).show();
								Log.i(TAG, "Fail to update user's profile privacy." + e.getMessage());
							}
						}
					});
				} else {
					currentUser.setProfileIsPrivate(true);
					currentUser.saveInBackground(new SaveCallback() {
						@Override
						public void done(ParseException e) {
							if(e == null) {
								Toast.makeText(SettingsMain.this, "Your profile is private now.", Toast.LENGTH_SHORT).show();
							} else {
								e.printStackTrace();
								Toast.makeText(context, "Try again.", Toast.LENGTH_SHORT).show();
								Log.i(TAG, "Fail to update user's profile privacy." + e.getMessage());
							}
						}
					});
				}
				
				break;
		}
	}

	public void onClick(View v) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
		switch (v.getId()) {
		case R.id.tv_sign_out:
			// Closes both Facebook sessions before the Parse logout, then removes pending
			// reminders and opens the login screen. MainActivity is finished too, so Back cannot
			// return to the logged-in screens.
			if (ParseFacebookUtils.getSession() != null) {
				ParseFacebookUtils.getSession().closeAndClearTokenInformation();
			}
			if (Session.getActiveSession() != null) {
				Session.getActiveSession().closeAndClearTokenInformation();
			}
			ParseUser.logOut();
			// Delete all pending notification
			SolrotorUtil.removeAllReminderNotifications(context);
			Intent intent = new Intent(this, UserLogin.class);
			startActivity(intent);
			finish();
			MainActivity.mainActivity.finish();
			break;
		case R.id.rl_status:
			// The field starts with the current status; Cancel closes the dialog without changing
			// anything.
			final EditText et_status = new EditText(this);
			et_status.setText(currentUser.getStatus());
			// AlertDialog before submitting
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Edit status");
			builder.setView(et_status);
			
			builder.setPositiveButton(R.string.dialog_yes_button, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
        		   // Push status update to Parse
        		   final String newStatus = et_status.getText().toString();
        		   // The status is changed on the local user before the save; a failed save sets
        		   // the old one back, so the user agrees with the label and no later save sends it.
        		   final String oldStatus = currentUser.getStatus();
        		   currentUser.put("status", newStatus);
        		   currentUser.saveInBackground(new SaveCallback() {
	        			
	        			@Override
	        			public void done(ParseException e) {
	        				if(e == null) {
	        				    // The label changes only after the server accepts the new status.
	        				    tv_status.setText(newStatus);
	        				} else {
	        					currentUser.put("status", oldStatus);
	        					e.printStackTrace();
	        					Toast.makeText(context, "Try again.", Toast.LENGTH_SHORT).show();
	        					Log.i(TAG, "Fail to update user's status." + e.getMessage());
	        				}
	        			}
        		   });
	           }
	    	});
			builder.setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {}
	    	});
			builder.show();
			
			break;
		case R.id.rl_rings:
			Intent intent_rings = new Intent(this, RingChooser.class);
			startActivity(intent_rings);
			break;
		case R.id.rl_find_fb_friend:
			Intent intent_find_fb_friend = new Intent(this, RecommendBuddiesSingleActivity.class);
			startActivity(intent_find_fb_friend);
			break;
		case R.id.rl_invite_fb_friend:
			SolrotorUtil.checkForFacebookConnection(activity, context);
			break;
		case R.id.rl_user_guide:
			Intent intent_user_guide = new Intent(this, TutorialViewPager.class);
			startActivity(intent_user_guide);
			break;
		case R.id.rl_about:
			// About and FAQ share browserIntent, which is built before the switch and given data
			// only in these two cases.
			browserIntent.setData(Uri.parse(context.getResources().getString(R.string.about_solrotor_link)));
			startActivity(browserIntent);
			break;
		case R.id.rl_feedback:
			Intent send = new Intent(Intent.ACTION_SENDTO);
			// ACTION_SENDTO with a mailto URI offers only apps that handle mail; Uri.encode
			// escapes the address before parsing.
			String uriText = "mailto:" + Uri.encode(context.getResources().getString(R.string.solrotor_email_address));
			Uri uri = Uri.parse(uriText);
			send.setData(uri);
			startActivity(Intent.createChooser(send, "Send your feedback to us"));
			break;
		case R.id.rl_faq:
			browserIntent.setData(Uri.parse(context.getResources().getString(R.string.faq_link)));
			startActivity(browserIntent);
			break;
		case R.id.rl_terms_of_service:
			Intent intent_tos = new Intent(this, TermsOfService.class);
			startActivity(intent_tos);
			break;
		case R.id.rl_privacy_policy:
			Intent intent_pp = new Intent(this, PrivacyPolicy.class);
			startActivity(intent_pp);
			break;
		}
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean back = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up goes to MainActivity. CLEAR_TOP removes the activities above an existing instance
			// instead of stacking a new one.
			NavUtils.navigateUpTo(this, new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			back = true;
			break;
		default:
			back = super.onOptionsItemSelected(item);
			break;
		}
		return back;
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each result goes to the active Facebook Session, if one exists, before the default
		// handling.
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(this, requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
}
