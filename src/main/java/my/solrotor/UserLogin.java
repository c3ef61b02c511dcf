/*
 * Runs the sign-in screen with three paths: email and password through Parse, Facebook through
 * ParseFacebookUtils, and a password-reset dialog, plus a link to UserSignUp. An email login goes
 * on only when the account's emailVerified flag is set. It then links the current installation to
 * the user and picks the next screen from the "is new user?" preference that UserSignUp writes
 * after a sign-up. A first Facebook login fetches the Graph profile and photo in
 * setAdditionalUserInfo, saves them on the Parse user and opens the tutorial. onActivityResult
 * passes results on to Facebook authentication and moves from a finished tutorial to MainActivity,
 * finishing this activity.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import my.solrotor.module.tutorial.TutorialViewPager;
import my.solrotor.util.SolrotorUtil;

public class UserLogin extends Activity {

	private static final String TAG = "UserLogin";

	/**
	 * Request codes for starting TutorialViewPager; onActivityResult matches them to send the user
	 * on to MainActivity once the tutorial closes.
	 */
	private static final int TUTORIALVIEWPAGER_FB_SIGN_UP = 1;
	private static final int TUTORIALVIEWPAGER_PARSE_SIGN_UP = 2;
	private static final int TutorialViewPager_ACTIVITY = 1;

	private Context context;

	private Boolean isSessionOpened;

	/**
	 * Profile photo uploaded for a first Facebook login; it is set in setAdditionalUserInfo's
	 * onPostExecute and read back in that save callback when the user's photo field is filled.
	 */
	private ParseFile imageFile;

	private LoginButton btn_fb_login;
	private TextView tv_sign_up, tv_forget_pw;
	private EditText et_email, et_password;
	private ImageView iv_signin;
	private LinearLayout ll_login_form;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.solrotor_user_login);

		// Kept so the anonymous listeners and Parse callbacks below can build toasts, dialogs and
		// preferences on this activity.
		context = this;

		btn_fb_login = (LoginButton) findViewById(R.id.btn_fb_login);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		et_email = (EditText) findViewById(R.id.et_email);
		et_password = (EditText) findViewById(R.id.et_password);
		iv_signin = (ImageView) findViewById(R.id.iv_signin);
		tv_sign_up = (TextView) findViewById(R.id.tv_sign_up);
		tv_forget_pw = (TextView) findViewById(R.id.tv_forget_pw);
		ll_login_form = (LinearLayout) findViewById(R.id.ll_login_form);

		tv_sign_up.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens sign-up without finishing this activity, so UserSignUp's finish after a
				// successful sign-up returns here.
				Intent i = new Intent(UserLogin.this, UserSignUp.class);
				startActivity(i);
				overridePendingTransition(R.anim.card_flip_left_in,
						R.anim.card_flip_left_out);
			}

		});

		tv_forget_pw.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// show forget password dialog
				final EditText et_email;

				View dialogV = View.inflate(context,
						R.layout.solrotor_user_reset_password, null);
				// This et_email is the dialog's own field and shadows the activity's login field,
				// so the reset uses what is typed into the dialog, not the login form.
				et_email = (EditText) dialogV.findViewById(R.id.et_email);

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Forget Password?");
				builder.setView(dialogV);

				builder.setPositiveButton(R.string.dialog_yes_button,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {

								String email = et_email.getText().toString();

								// An empty address skips the request entirely, and the dialog
								// still closes with no message.
								if (!email.equals("")) {
									// reset password
									ParseUser
											.requestPasswordResetInBackground(
													email,
													new RequestPasswordResetCallback() {

														@Override
														public void done(
																ParseException e) {

															// The error code picks the toast: no error means the
															// reset mail went out, an invalid address and an
															// unknown address each get their own message, and
															// any other failure asks for a retry.
															if (e == null) {
																// An email was
																// successfully
																// sent
																// with reset
																// instructions.

																Toast.makeText(
																		context,
																		"Please check your email inbox. An email has been sent to your email address. Click on the link to reset your password.",
																		Toast.LENGTH_LONG)
																		.show();

															} else if (e
																	.getCode() == ParseException.INVALID_EMAIL_ADDRESS) {
																// invalid
																// email

																Toast.makeText(
																		context,
																		"This email address is invalid.",
																		Toast.LENGTH_SHORT)
																		.show();

															} else if (e
																	.getCode() == ParseException.EMAIL_NOT_FOUND) {
																// requested
																// email does
																// not exist
																// in db

																Toast.makeText(
																		context,
																		e.getMessage(),
																		Toast.LENGTH_SHORT)
																		.show();

															} else {

																// Other errors only print the stack trace and show a
																// retry toast; the dialog has already closed by
																// then.
																e.printStackTrace();

																Toast.makeText(
																		context,
																		"Try again.",
																		Toast.LENGTH_LONG)
																		.show();
															}

														}
													});

								}

							}
						});

				builder.setNegativeButton(R.string.dialog_cancel_button,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
							}

						});

				AlertDialog dialog = builder.show();
				// Lets a tap outside the dialog dismiss it, the same as the cancel button, whose
				// listener does nothing else.
				dialog.setCanceledOnTouchOutside(true);
			}

		});

		iv_signin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Only hides the soft keyboard before the progress bar appears; the method shows
				// no message itself.
				hideKeyboardAndShowMsg(v);
				progressBar.setVisibility(View.VISIBLE);

				String email = et_email.getText().toString();
				String password = et_password.getText().toString();

				// Both fields must be non-empty before Parse is called; otherwise the else branch
				// hides the progress bar again and asks for the details.
				if (!email.equals("") && !password.equals("")) {

					// The email is passed as the Parse username, which matches UserSignUp storing
					// the email as the username.
					ParseUser.logInInBackground(email, password,
							new LogInCallback() {

								// A returned user goes on only if emailVerified is true, while an
								// unverified one is logged out again. With no user,
								// OBJECT_NOT_FOUND means the email and password pair did not
								// match, and any other code gets a generic toast.
								@Override
								public void done(ParseUser user,
										ParseException e) {

									// hide progress bar
									progressBar.setVisibility(View.GONE);

									/**
									 * logged in check
									 */

									if (user != null) {
										/**
										 * user account is activated
										 * check
										 */

										if (user.getBoolean("emailVerified")) {

											/*
											 * save the current installation
											 * with the user in parse
											 */
											ParseInstallation installation = ParseInstallation
													.getCurrentInstallation();
											// Links this device's installation to the signed-in
											// user; saveEventually queues the save, so the login
											// does not wait on it.
											installation.put("user",
													ParseUser.getCurrentUser());
											installation.saveEventually();

											/**
											 * new registered/activated user
											 * check
											 */

											/*
											 * new user registered from
											 * UserSignUp should be prompted to
											 * go through tutorial
											 */
											SharedPreferences sharedPreferences = PreferenceManager
													.getDefaultSharedPreferences(context);
											// UserSignUp sets this to true after a sign-up, and it
											// defaults to false, so only the first verified login
											// after signing up on this device takes the tutorial
											// path.
											Boolean isNewUser = sharedPreferences
													.getBoolean(
															"is new user?",
															false);

											if (isNewUser) {
												// flag first time login
												GlobalInit global = (GlobalInit) context
														.getApplicationContext();
												// Records the first login on the application object
												// (GlobalInit), so the flag outlives this activity.
												global.setIsFirstTimeLogin(true);

												Toast.makeText(
														context,
														"Welcome "
																+ user.get("name"),
														Toast.LENGTH_SHORT)
														.show();

												Intent intent = new Intent(
														UserLogin.this,
														TutorialViewPager.class);

												// SkipFindBuddies is passed as true for email
												// sign-ups; the Facebook path starts the tutorial
												// without this extra.
												intent.putExtra(
														"SkipFindBuddies",
														true);

												// Started for a result so onActivityResult can open
												// MainActivity once the tutorial closes; this
												// activity is not finished here.
												startActivityForResult(
														intent,
														TUTORIALVIEWPAGER_PARSE_SIGN_UP);

												// clear the new user check
												// mark
												SharedPreferences.Editor editor = sharedPreferences
														.edit();
												// The flag is cleared right after the tutorial
												// starts, so a later login from this device goes
												// straight to MainActivity.
												editor.putBoolean(
														"is new user?", false);
												editor.commit();
											} else {

												Toast.makeText(
														context,
														"Welcome back "
																+ user.get("name"),
														Toast.LENGTH_SHORT)
														.show();

												// Returning users skip the tutorial and go straight
												// to MainActivity.
												Intent i = new Intent(
														UserLogin.this,
														MainActivity.class);
												startActivity(i);
												// Finishing removes the login screen, so back from
												// MainActivity does not return here.
												finish();
											}

										} else {
											// user account is not activated yet

											ParseUser.logOut();

											// The logOut just above ends the session that
											// logInInBackground opened, so an unverified account
											// is not left signed in.
											Toast.makeText(
													context,
													"Your account is not activated. Please check your inbox to complete the sign up.",
													Toast.LENGTH_LONG).show();
										}

									} else if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
										// no such user
										// error code 101

										Toast.makeText(
												context,
												"Your email address and password do not match. Please try again.",
												Toast.LENGTH_SHORT).show();

									} else {

										// Any other error only prints the stack trace and shows a
										// generic message.
										e.printStackTrace();

										Toast.makeText(
												context,
												"Couldn't sign in. Please try again.",
												Toast.LENGTH_SHORT).show();
									}

								}
							});

				} else {

					progressBar.setVisibility(View.GONE);

					Toast.makeText(context,
							"Please fill up your sign in details.",
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		// The login callback below depends on onActivityResult handing the returned activity
		// result to ParseFacebookUtils.finishAuthentication.
		btn_fb_login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// facebook login

				progressBar.setVisibility(View.VISIBLE);

				// The permissions requested from Facebook come from the fb_permissions array
				// resource.
				String[] fbPermissions = getResources().getStringArray(
						R.array.fb_permissions);

				// login with parse facebook utilities
				ParseFacebookUtils.logIn(Arrays.asList(fbPermissions),
						UserLogin.this, new LogInCallback() {

							@Override
							public void done(ParseUser user, ParseException e) {

								Log.d(TAG, "LogInCallback");

								progressBar.setVisibility(View.GONE);

								// No error but a null user counts as a failed login. isNew marks a
								// Parse user created by this Facebook login, which takes the
								// profile-import path, and any other user is a returning one.
								if (e == null) {
									// no exceptions

									if (user == null) {
										Log.d(TAG, "LogInCallback");

										Toast.makeText(context,
												"Couldn't log in. Please try again.",
												Toast.LENGTH_SHORT).show();

									} else if (user.isNew()) {

										// new facebook user sign in
										GlobalInit global = (GlobalInit) context
												.getApplicationContext();
										global.setIsFirstTimeLogin(true);

										// The profile import needs an open Facebook session for
										// its Graph request, so a closed one stops here with an
										// error toast even though isNew reported a new Parse user.
										if (isSessionOpened()) {

											setAdditionalUserInfo();

										} else {

											Toast.makeText(
													context,
													"Couldn't log in. Please try again.",
													Toast.LENGTH_SHORT).show();
										}

									} else {
										/*
										 * returning facebook user sign in
										 * normal process to main activity
										 */

										if (user.getObjectId() != null) {

											/*
											 * save the current installation
											 * with the user in parse
											 */
											ParseInstallation installation = ParseInstallation
													.getCurrentInstallation();
											// Same installation link as the email path, made only
											// once the user has an objectId.
											installation.put("user",
													ParseUser.getCurrentUser());
											installation.saveEventually();

											Toast.makeText(
													context,
													"Welcome back "
															+ user.get("name"),
													Toast.LENGTH_SHORT).show();

											Intent i = new Intent(
													UserLogin.this,
													MainActivity.class);
											startActivity(i);
											finish();

										} else {

											// A returning user without an objectId is not sent on;
											// the toast asks for a restart instead.
											Toast.makeText(
													context,
													"Couldn't log in. Close the app and try again.",
													Toast.LENGTH_SHORT).show();
										}

									}

								} else {

									// Errors from the login call end here with a log line, a toast
									// and a stack trace, and the user stays on this screen.
									Log.d(TAG,
											"Fail to log in through Facebook. Error at LogInCallback");

									Toast.makeText(context,
											"Couldn't log in. Please Try again.",
											Toast.LENGTH_SHORT).show();

									e.printStackTrace();

								}

							}
						});

			}
		});
	}

	/**
	 * Reports whether ParseFacebookUtils holds a Facebook session that is open; a missing session
	 * counts as not open.
	 */
	private Boolean isSessionOpened() {
		// check if session is open or not
		Session session = ParseFacebookUtils.getSession();
		if (session != null && session.isOpened()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only hides the soft keyboard through SolrotorUtil and shows no message.
	 */
	private void hideKeyboardAndShowMsg(View v) {
		// hide soft keyboard

		SolrotorUtil.hideSoftKeyboard(context, v);

	}

	/**
	 * retrieve additional user info from facebook if there's any
	 */
	private void setAdditionalUserInfo() {

		// Builds a Graph "me" request on the session Parse holds. The chain runs the request, the
		// photo download off the main thread, the photo upload, the user field update and the user
		// save, then opens the tutorial with TUTORIALVIEWPAGER_FB_SIGN_UP, and a failure at any
		// step stops it with a log or toast.
		Request request = Request.newMeRequest(
				ParseFacebookUtils.getSession(),
				new Request.GraphUserCallback() {

					@Override
					public void onCompleted(final GraphUser user,
							Response response) {
						// The photo URL comes from the fb_profile_pic_url string with its USER_ID
						// placeholder replaced by the Graph id, so an id of 12345 puts 12345 where
						// USER_ID stood. With no user and an error, the callback only logs and
						// shows no toast.
						if (user != null) {

							// url to get fb profile photo
							String profilePhotoUrl = context
									.getResources()
									.getString(R.string.fb_profile_pic_url)
									.replace("USER_ID", user.getId());

							// retrieve facebook profile photo image as bitmap
							// then save it in Parse
							AsyncTask<String, Void, Bitmap> FacebookProfilePhotoAsyncTask = new AsyncTask<String, Void, Bitmap>() {

								// Runs on a background thread because opening the URL stream is
								// network I/O, which Android refuses on the main thread; any
								// failure is logged and yields null.
								@Override
								protected Bitmap doInBackground(String... params) {

									Bitmap bm = null;
									try {
										URL aURL = new URL(params[0]);
										InputStream in = aURL.openStream();
										bm = BitmapFactory.decodeStream(in);

									} catch (Exception e) {
										Log.e(TAG,
												"Fail to retrieve facebok profile photo. URL: "
														+ params[0]);
										e.printStackTrace();

									}

									return bm;
								}

								@Override
								protected void onPostExecute(Bitmap result) {
									// save facebook profile photo to parse as
									// ParseFile

									ByteArrayOutputStream stream = new ByteArrayOutputStream();
									// PNG is lossless, so the quality argument of 100 has no
									// effect; a null bitmap skips compression and leaves the
									// stream empty, so the file below holds zero bytes.
									if (result != null)
										result.compress(Bitmap.CompressFormat.PNG,
												100, stream);
									byte[] image = stream.toByteArray();

									// Stored in the field so the save callback can attach it to
									// the user as photo.
									imageFile = new ParseFile("profile.png",
											image);

									imageFile
											.saveInBackground(new SaveCallback() {
												public void done(
														ParseException e) {
													// User fields are filled only once the photo upload
													// succeeds; a failed upload ends the import in the
													// else branch with a toast.
													if (e == null) {
														// no problem saving the
														// profile photo
														// continue with setting
														// additional user info

														Log.d(TAG,
																"Start setting currentUser");

														// retrieve additional
														// user info
														String birthday = user
																.getBirthday();
														String fbuid = user
																.getId();
														String firstName = user
																.getFirstName();
														String lastName = user
																.getLastName();
														String middleName = user
																.getMiddleName();
														String name = user
																.getName();
														String link = user
																.getLink();

														// string values from
														// xml
														String defaultRank = getResources()
																.getString(
																		R.string.default_rank);
														String defaultStatus = getResources()
																.getString(
																		R.string.default_status);
														String defaultTitle = getResources()
																.getString(
																		R.string.default_title);

														// Properties the GraphUser getters do not cover are
														// read by key and stored on the user as returned,
														// without conversion.
														Object email = user
																.getProperty("email");
														Object gender = user
																.getProperty("gender");
														Object locale = user
																.getProperty("locale");
														Object location = user
																.getProperty("location");
														Object verified = user
																.getProperty("verified");
														Object timezone = user
																.getProperty("timezone");

														// get the current user
														ParseUser currentUser = ParseUser
																.getCurrentUser();

														// set default rank,
														// status and title for
														// new user
														currentUser.put("rank",
																defaultRank);
														// New Facebook users get the same default rank,
														// status and title strings that UserSignUp gives
														// email sign-ups.
														currentUser.put(
																"status",
																defaultStatus);
														currentUser.put("title",
																defaultTitle);

														// Each Facebook value is copied only when present,
														// so a field Facebook did not return stays unset
														// instead of being written as null.
														if (fbuid != null)
															currentUser.put(
																	"fbuid",
																	fbuid);

														if (email != null)
															currentUser.put(
																	"email",
																	email);

														if (birthday != null)
															currentUser
																	.put("birthday",
																			birthday);

														if (firstName != null)
															currentUser
																	.put("first_name",
																			firstName);

														if (lastName != null)
															currentUser
																	.put("last_name",
																			lastName);

														if (middleName != null)
															currentUser
																	.put("middle_name",
																			middleName);

														if (name != null)
															currentUser.put(
																	"name", name);

														if (gender != null)
															currentUser.put(
																	"gender",
																	gender);

														if (link != null)
															currentUser.put(
																	"link", link);

														if (locale != null)
															currentUser
																	.put("locale",
																			locale);

														if (location != null)
															currentUser
																	.put("location",
																			location);

														if (verified != null)
															currentUser
																	.put("verified",
																			verified);

														if (timezone != null)
															currentUser
																	.put("timezone",
																			timezone);

														if (imageFile != null)
															currentUser.put(
																	"photo",
																	imageFile);

														// save all additional
														// user info set
														currentUser
																.saveInBackground(new SaveCallback() {

																	@Override
																	public void done(
																			ParseException e) {
																		if (e == null) {
																			// finish
																			// with
																			// setting
																			// additional
																			// user's
																			// info
																			// show
																			// logged
																			// in/signed
																			// up
																			// toast
																			// &
																			// continue
																			// to
																			// tutorial
																			// after
																			// login/signup

																			Log.i(TAG,
																					"User data successfully commited to Parse");

																			Toast.makeText(
																					context,
																					"Welcome to Solrotor",
																					Toast.LENGTH_SHORT)
																					.show();

																			// Unlike the email path, no SkipFindBuddies extra is
																			// added; onActivityResult handles the result under
																			// TUTORIALVIEWPAGER_FB_SIGN_UP.
																			Intent intent = new Intent(
																					UserLogin.this,
																					TutorialViewPager.class);

																			startActivityForResult(
																					intent,
																					TUTORIALVIEWPAGER_FB_SIGN_UP);

																		} else {
																			// problem
																			// saving
																			// additional
																			// user's
																			// info
																			// show
																			// toast
																			// for
																			// error

																			Toast.makeText(
																					context,
																					"Couldn't log in. Try again.",
																					Toast.LENGTH_SHORT)
																					.show();

																			// A failed save leaves the user on the login screen
																			// with a toast, and no retry is made.
																			e.printStackTrace();

																			Log.e(TAG,
																					"Fail to save current user and its data retrieved from facebook to Parse");
																		}
																	}
																});

													} else {
														// error saving profile
														// photo

														Log.e(TAG,
																"Fail to save ParseFile");
														e.printStackTrace();
														Toast.makeText(context, "Couldn't log in. Try again.",
																Toast.LENGTH_SHORT).show();

													}
												}
											});
								}
							};

							// execute background processes
							FacebookProfilePhotoAsyncTask
									.execute(new String[] { profilePhotoUrl });

						} else if (response.getError() != null) {
							// Session-invalidation errors and other errors differ only in the log
							// line; neither shows a toast.
							if ((response.getError().getCategory() == FacebookRequestError.Category.AUTHENTICATION_RETRY)
									|| (response
											.getError()
											.getCategory() == FacebookRequestError.Category.AUTHENTICATION_REOPEN_SESSION)) {
								Log.d(TAG,
										"The facebook session was invalidated.");
							} else {
								Log.d(TAG,
										"Some other error: "
												+ response.getError()
														.getErrorMessage());
							}
						}
					}
				});
		// Runs asynchronously, so setAdditionalUserInfo returns at once and all later work happens
		// in the callbacks.
		request.executeAsync();

	}

	/**
	 * Every request code except TUTORIALVIEWPAGER_PARSE_SIGN_UP goes to finishAuthentication so
	 * the Facebook login can complete. Both tutorial codes then open MainActivity whatever the
	 * result code, so leaving the tutorial with back also continues.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// continue to facebook login if requestCode is not parse signup

		if (requestCode != TUTORIALVIEWPAGER_PARSE_SIGN_UP) {
			ParseFacebookUtils.finishAuthentication(requestCode, resultCode,
					data);
		}

		// continue to main activity after going through tutorial
		if (requestCode == TUTORIALVIEWPAGER_PARSE_SIGN_UP
				|| requestCode == TUTORIALVIEWPAGER_FB_SIGN_UP) {

			Intent i = new Intent(UserLogin.this, MainActivity.class);
			startActivity(i);
			finish();
		}

	}
}
