/*
 * The user's own profile page inside MainActivity's pager. onCreateView fills the header from the
 * current user and hides the other-user actions. It also builds five nested tabs in a
 * FragmentTabHost, and onResume fills the header again. Tapping the photo asks for the camera or
 * the gallery. The result is scaled by SolrotorUtil, compressed, uploaded as a file, and then set
 * as the user's photo. Only after that does the page show the new photo and broadcast
 * NOTIFY_NEW_PROFILE_PICTURE.
 */
package my.solrotor.module.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;

import my.solrotor.R;
import my.solrotor.SolrotorConstants;
import my.solrotor.module.action.post.PostCompose;
import my.solrotor.module.feeds.FeedsMain;
import my.solrotor.module.setting.SettingsMain;
import my.solrotor.parse.subclass.User;
import my.solrotor.util.PhotoCircleTransform;
import my.solrotor.util.SolrotorUtil;

/**
 * The Profile page of MainActivity: the user's own profile in the layout ProfileOthers uses, with
 * the search bar, Settings and a new post, and the tabs Feeds, Profile, Album, Ring and Buddy.
 * Tapping the photo changes it.
 */
public class ProfileMain extends Fragment implements View.OnClickListener {

	private static final String TAG = "ProfileMain";
	/**
	 * The two request codes are handled alike in onActivityResult; they only tell the two starts
	 * apart.
	 */
	private static final int OPEN_GALLERY_REQUEST = 0;
	private static final int OPEN_CAMERA_REQUEST = 1;

	private Context context;
	private TextView tv_rank, tv_name, tv_status, tv_followers;
	private ImageView imgv_photo;
	private FragmentTabHost tabHost;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.profile_main, container, false);
		context = getActivity();

		tv_rank = (TextView) view.findViewById(R.id.tv_rank);
		tv_name = (TextView) view.findViewById(R.id.tv_name);
		tv_status = (TextView) view.findViewById(R.id.tv_status);
		tv_followers = (TextView) view.findViewById(R.id.tv_followers);
		imgv_photo = (ImageView) view.findViewById(R.id.imgv_photo);
		// The layout is shared with other users' profiles: the actions for someone else are hidden
		// and the own-profile actions shown.
		view.findViewById(R.id.linearl_action).setVisibility(View.GONE);
		view.findViewById(R.id.ll_my_actions).setVisibility(View.VISIBLE);

		view.findViewById(R.id.relativel_search).setOnClickListener(this);
		view.findViewById(R.id.tv_settings).setOnClickListener(this);
		view.findViewById(R.id.tv_new_post).setOnClickListener(this);
		imgv_photo.setOnClickListener(this);

		tabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
		// setup must run before any addTab. The child fragment manager is used because these tabs
		// live inside a fragment that is itself a pager page.
		tabHost.setup(context, getChildFragmentManager(), R.id.realtabcontent);
		createTab("Feeds", R.drawable.selector_profile_feeds, FeedsMain.class);
		// Tab tags and classes stand as written: the "Profile" tab shows TabFeeds.
		createTab("Profile", R.drawable.selector_profile_timeline, TabFeeds.class);
		createTab("Album", R.drawable.selector_profile_album, TabAlbum.class);
		createTab("Ring", R.drawable.selector_profile_ring, TabRings.class);
		createTab("Buddy", R.drawable.selector_profile_buddy, TabBuddies.class);

		showUser();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Fills the header again on return, for example from Settings, so edits made elsewhere
		// show up.
		showUser();
	}

	private void showUser() {
		User me = (User) ParseUser.getCurrentUser();
		// Returns early while no user is logged in or before onCreateView has found the views.
		if (me == null || tv_name == null) {
			return;
		}
		tv_rank.setText(me.getRank());
		tv_name.setText(me.getName());
		tv_status.setText(me.getStatus());
		// Replaces the FOLLOWER_COUNT placeholder in the resource text. If the text read
		// "FOLLOWER_COUNT followers" and the count were 12, it would show "12 followers".
		tv_followers.setText(getString(R.string.follower_count).replace("FOLLOWER_COUNT",
				Integer.toString(me.getFollowersCount())));
		if (me.getPhoto() != null) {
			Picasso.with(context).load(me.getPhoto().getUrl()).transform(new PhotoCircleTransform()).into(imgv_photo);
		}
	}

	private void createTab(String tag, int iconId, Class<?> cls) {
		// Inflated with no parent because the tab widget attaches the indicator view itself.
		View tabIndicator = LayoutInflater.from(context).inflate(R.layout.tab_profile, null);
		((ImageView) tabIndicator.findViewById(R.id.imgv_icon)).setImageResource(iconId);
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
		tabSpec.setIndicator(tabIndicator);
		tabHost.addTab(tabSpec, cls, null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.relativel_search:
			startActivity(new Intent(context, SearchBuddy.class));
			break;
		case R.id.tv_settings:
			startActivity(new Intent(context, SettingsMain.class));
			break;
		case R.id.tv_new_post:
			startActivity(new Intent(context, PostCompose.class));
			break;
		case R.id.imgv_photo:
			choosePhoto();
			break;
		}
	}

	private void choosePhoto() {
		String[] photoActions = { "Camera", "Gallery" };
		new AlertDialog.Builder(context).setTitle("Set Profile Photo")
				.setItems(photoActions, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int option) {
						// Option 0 is "Camera", by the order of photoActions; any other choice
						// opens the gallery.
						if (option == 0) {
							Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							// With no app to take pictures, tapping Camera does nothing.
							if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
								startActivityForResult(takePictureIntent, OPEN_CAMERA_REQUEST);
							}
						} else {
							Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
							photoPickerIntent.setType("image/*");
							photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
							startActivityForResult(photoPickerIntent, OPEN_GALLERY_REQUEST);
						}
					}
				}).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled camera or picker ends here, and the photo stays as it was.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		// A null bitmap, such as from data that could not be read, leaves the photo unchanged.
		final Bitmap bitmap = SolrotorUtil.handlePhotoOrientationAndSize(context, data);
		if (bitmap == null) {
			return;
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// JPEG at quality 70 keeps the upload smaller than the full bitmap.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
		final ParseFile photo = new ParseFile("profile.jpg", stream.toByteArray());
		// The file is saved first and set on the user only in its callback, so the user is never
		// saved pointing at a file that failed to upload.
		photo.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if (e != null) {
					Toast.makeText(context, "Couldn't change the photo. Try again.", Toast.LENGTH_SHORT).show();
					return;
				}
				ParseUser me = ParseUser.getCurrentUser();
				me.put("photo", photo);
				me.saveInBackground(new SaveCallback() {
					@Override
					public void done(ParseException e) {
						if (e == null) {
							// Shows the local bitmap, circled like the loaded photos, instead of
							// downloading it again.
							imgv_photo.setImageBitmap(new PhotoCircleTransform().transform(bitmap));
							context.sendBroadcast(new Intent(SolrotorConstants.NOTIFY_NEW_PROFILE_PICTURE));
						} else {
							Toast.makeText(context, "Couldn't change the photo. Try again.", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
	}
}
