/*
 * Collects email, name, password and an optional profile photo, and registers a new Parse user
 * with them. A photo picked through the camera or gallery is scaled and rotated by SolrotorUtil,
 * held as a JPEG ParseFile and shown cropped to a circle; without one, a bundled drawable is used.
 * On submit the photo file is saved first, then the User is signed up with it, the default rank,
 * status and title, and the email as username. A successful sign-up sets the "is new user?"
 * preference that UserLogin reads, logs out so the account must be verified by email, and finishes
 * back to the login screen.
 */
package my.solrotor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.io.ByteArrayOutputStream;

import my.solrotor.parse.subclass.User;
import my.solrotor.util.PhotoCircleTransform;
import my.solrotor.util.SolrotorUtil;

public class UserSignUp extends Activity implements View.OnClickListener {

	/**
	 * Request codes for the photo pickers; onActivityResult does not compare them and handles both
	 * alike.
	 */
	private static final int OPEN_GALLERY_REQUEST = 0;
	private static final int OPEN_CAMERA_REQUEST = 1;

	private static final String TAG = "UserSignUp";

	private FrameLayout fl_profile_picture;
	private ImageView imgv_signup_profile_picture;
	private EditText et_email, et_name, et_password, et_confirm_password;
	private Button btn_signup;

	private Context context;

	/**
	 * Profile photo to upload. It stays null until a photo is picked, each new pick replaces it,
	 * and submit fills it from the default drawable if it is still null. Once set, later sign-up
	 * attempts in this activity reuse it.
	 */
	private ParseFile parseFile = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.solrotor_user_signup);

		// keep the soft keyboard hidden when the screen opens
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		context = this;

		fl_profile_picture = (FrameLayout) findViewById(R.id.fl_profile_picture);
		imgv_signup_profile_picture = (ImageView) findViewById(R.id.imgv_signup_profile_picture);

		et_email = (EditText) findViewById(R.id.et_email);
		et_name = (EditText) findViewById(R.id.et_name);
		et_password = (EditText) findViewById(R.id.et_password);
		et_confirm_password = (EditText) findViewById(R.id.et_confirm_password);

		btn_signup = (Button) findViewById(R.id.btn_signup);
		btn_signup.setOnClickListener(this);

		// Both views route to onClick, which switches on the view id.
		fl_profile_picture.setOnClickListener(this);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This method is called when the sending activity has finished, with
		// the
		// result it supplied.
		// requestCode The original request code as given to
		// startActivity(Intent, int).
		// resultCode From sending activity as per setResult(int).
		// data From sending activity as per setResult(int).

		if (resultCode == RESULT_OK) {

			PhotoCircleTransform transform = new PhotoCircleTransform();

			// One handler serves both camera and gallery because SolrotorUtil reads the photo from
			// the returned intent. A cancelled picker fails the RESULT_OK check, and a null bitmap
			// leaves the previous photo in place.
			Bitmap bitmap = SolrotorUtil.handlePhotoOrientationAndSize(context,
					data);

			if (bitmap != null) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// The upload holds the uncropped bitmap as JPEG at quality 70; only the on-screen
				// preview goes through the circle transform.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
				byte[] image = stream.toByteArray();

				parseFile = new ParseFile("profile.jpg", image);
				imgv_signup_profile_picture.setImageBitmap(transform
						.transform(bitmap));
			}

		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		// Home acts like back so it plays the same card flip; the call still falls through to
		// super afterwards.
		case android.R.id.home:
			onBackPressed();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Plays the same card flip that UserLogin uses when it opens this screen.
		overridePendingTransition(R.anim.card_flip_left_in,
				R.anim.card_flip_left_out);
	}

	@Override
	public void onClick(View v) {
		// Handle clicks for views

		switch (v.getId()) {

		case R.id.fl_profile_picture:

			// pick profile picture

			String[] photoActions = { "Camera", "Gallery" };

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Set Profile Photo");
			builder.setItems(photoActions, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int option) {
					// Option indexes follow photoActions, so 0 is Camera and 1 is Gallery. The
					// camera starts only when some app can handle the capture intent; otherwise
					// the tap does nothing.
					if (option == 0) { // open camera

						Intent takePictureIntent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						if (takePictureIntent.resolveActivity(context
								.getPackageManager()) != null) {
							startActivityForResult(takePictureIntent,
									OPEN_CAMERA_REQUEST);
						}

					} else if (option == 1) { // open gallery

						// ACTION_GET_CONTENT with CATEGORY_OPENABLE asks for an image the user
						// picks that can be opened as a stream.
						Intent photoPickerIntent = new Intent();
						photoPickerIntent.setType("image/*");
						photoPickerIntent
								.setAction(Intent.ACTION_GET_CONTENT);
						photoPickerIntent
								.addCategory(Intent.CATEGORY_OPENABLE);
						startActivityForResult(photoPickerIntent,
								OPEN_GALLERY_REQUEST);
					}

				}
			});

			AlertDialog dialog = builder.show();
			dialog.setCanceledOnTouchOutside(true);

			break;

		case R.id.btn_signup:

			// get all the data from edit texts
			final String email = et_email.getText().toString();
			final String name = et_name.getText().toString();
			final String password = et_password.getText().toString();
			String confirm_password = et_confirm_password.getText().toString();

			// All four fields must be non-empty; text made only of spaces counts as filled.
			if (email.isEmpty() || name.isEmpty() || password.isEmpty()
					|| confirm_password.isEmpty()) {

				Toast.makeText(
						context,
						context.getResources().getString(
								R.string.toast_signup_form_not_complete),
						Toast.LENGTH_SHORT).show();

			} else {
				// check if password match

				if (!password.equals(confirm_password)) {

					Toast.makeText(
							context,
							context.getResources().getString(
									R.string.toast_password_not_match),
							Toast.LENGTH_SHORT).show();

					// clear password field
					et_password.setText("");
					et_confirm_password.setText("");
					// Leaves the switch at once after clearing both password fields; email and
					// name are kept.
					break;

				} else {
					// password match. sign up is ok.

					if (parseFile == null) {
						// set default photo as profile photo
						Bitmap image = BitmapFactory.decodeResource(
								context.getResources(),
								R.drawable.tab_profile);

						// The default image is compressed the same way as a picked photo, as JPEG
						// at quality 70.
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						image.compress(Bitmap.CompressFormat.JPEG, 70, stream);
						byte[] byteArrayImage = stream.toByteArray();

						parseFile = new ParseFile("profile.jpg", byteArrayImage);
					}
					// register

					parseFile.saveInBackground(new SaveCallback() {

						// The user is built and signed up only after the photo upload succeeds, so
						// the photo field refers to a saved file.
						@Override
						public void done(ParseException e) {

							if (e == null) {

								// save data
								User user = new User();

								// set default rank, status and title for new
								// user
								user.setRank(getResources().getString(
										R.string.default_rank));
								user.setStatus(getResources().getString(
										R.string.default_status));
								user.setTitle(getResources().getString(
										R.string.default_title));

								user.setEmail(email);
								// The email doubles as the username, which is why UserLogin can
								// log in with the email field.
								user.setUsername(email);
								user.setName(name);
								user.setPassword(password);
								user.put("photo", parseFile);

								user.signUpInBackground(new SignUpCallback() {
									public void done(ParseException e) {
										if (e == null) {
											// save check mark on shared prefs
											SharedPreferences sharedPreferences = PreferenceManager
													.getDefaultSharedPreferences(context);
											SharedPreferences.Editor editor = sharedPreferences
													.edit();
											// Marks the next verified login on this device as a
											// first login, so UserLogin sends it through the
											// tutorial.
											editor.putBoolean("is new user?",
													true);
											editor.commit();

											// log out to activate the account
											// via email verification
											ParseUser.logOut();

											// The logOut just above ends the session that
											// signUpInBackground opened; UserLogin will not
											// continue until emailVerified is set.
											Toast.makeText(
													context,
													context.getResources()
															.getString(
																	R.string.toast_signup_success),
													Toast.LENGTH_LONG).show();

											// Returns to UserLogin, which started this screen
											// without finishing itself.
											finish();

										} else {

											// Sign up didn't succeed. Look at
											// the ParseException
											// to figure out what went wrong

											if ((e.getCode() == ParseException.USERNAME_TAKEN)
													|| (e.getCode() == ParseException.EMAIL_TAKEN)) {
												// duplicate email username is
												// taken

												e.printStackTrace();

												// Username and email both hold the address, so
												// either code means the address is already
												// registered.
												Toast.makeText(
														context,
														context.getResources()
																.getString(
																		R.string.toast_taken_email),
														Toast.LENGTH_SHORT)
														.show();

											} else {

												e.printStackTrace();

												Toast.makeText(
														context,
														context.getResources()
																.getString(
																		R.string.toast_signup_problem),
														Toast.LENGTH_SHORT)
														.show();
											}

										}
									}
								});

							} else {
								// error saving profile photo

								Log.e(TAG, "Fail to save ParseFile");
								e.printStackTrace();
								Toast.makeText(context, context.getResources().getString(R.string.toast_signup_problem),
										Toast.LENGTH_SHORT).show();

							}
						}
					});

				}

			}

			break;
		}
	}
}
