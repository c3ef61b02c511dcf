/*
 * Runs the app's main screen: four pages in a ViewPager, kept in step with four ActionBar tabs,
 * plus a floating button that opens JioMainActivity. onCreate does all the setup in order. It
 * stamps the current Parse user's lastOpened time in the background, builds the pager and its
 * shrink-and-fade page transformer, and picks the start page from intent extras. It then creates
 * the tabs and moves to that page. The static fields are assigned in onCreate and let other code
 * reach this instance, so viewPagerNavigatesTo and tv_buzz_count work only after onCreate has run.
 */
package my.solrotor;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.Date;

import my.solrotor.lib.floatingbtn.FloatingActionButton;
import my.solrotor.module.action.jio.JioMainActivity;

public class MainActivity extends BaseActivity implements ActionBar.TabListener, View.OnTouchListener {
	private static final String TAG = "MainActivity";
	
	/**
	 * Built once in onCreate and reused for every launch from the floating button.
	 */
	private Intent jioIntent;
	/**
	 * Static so that the static viewPagerNavigatesTo can reach it; it always holds the pager of
	 * the most recently created MainActivity.
	 */
	private static ViewPager viewPager;
	private TabsPagerAdapter adapter;
	private ActionBar actionBar;
	private String[] tabs;

	// Tab names
	public final static int HANGOUT_FRAGMENT = 0;
	/**
	 * These indices are both ViewPager positions and tab positions, so they must follow the
	 * createTab order in onCreate: Hangout 0, Explore 1, Buzz 2, Profile 3.
	 */
	public final static int EXPLORE_FRAGMENT = 1;
	public final static int BUZZ_FRAGMENT = 2;
	public final static int PROFILE_FRAGMENT = 3;
	private int initialFragment;
	
	public static Activity mainActivity;
	/**
	 * Set only inside createTab, when the tab_buzz layout is used; it stays null until onCreate
	 * has created the Buzz tab.
	 */
	public static TextView tv_buzz_count;
	public static FloatingActionButton btn_jio;		// Floating Action Button button
	/**
	 * Set on ACTION_DOWN in the parent's coordinates; ACTION_MOVE reads it, so it relies on an
	 * earlier ACTION_DOWN.
	 */
	private Rect rectBoundary;
	/**
	 * At a full page offset a page is drawn at 85% size and half opacity.
	 */
	private static final float MIN_SCALE = 0.85f;
	private static final float MIN_ALPHA = 0.5f;
	private ScaleAnimation btnJioScaleBigAnim;
	/**
	 * Becomes true when the finger drags outside the button, which suppresses the launch on
	 * ACTION_UP; ACTION_DOWN and ACTION_UP both reset it.
	 */
	private Boolean cancelOnClick = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.solrotor_main_activity);
		
		btn_jio = (FloatingActionButton) findViewById(R.id.btn_jio);
		btn_jio.setOnTouchListener(this);
		
		// ScaleUpAnimation for the 'jio' button
		long animDuration = 100;
		// Scales from 1x to 1.5x about the button's centre; setFillAfter keeps the button enlarged
		// until clearAnimation is called.
		btnJioScaleBigAnim = new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		btnJioScaleBigAnim.setDuration(animDuration);
		btnJioScaleBigAnim.setFillAfter(true);
		
		jioIntent = new Intent(MainActivity.this, JioMainActivity.class);

		// save parse user's last opened
		ParseUser currentUser = ParseUser.getCurrentUser();
		Date currentDate = new Date(System.currentTimeMillis());
		// The result of getCurrentUser is used without a null check, so this screen needs a
		// logged-in Parse user.
		currentUser.put("lastOpened", currentDate);
		
		// The save is asynchronous and onCreate does not wait for it; a failure is only logged.
		currentUser.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if (e != null) {
					e.printStackTrace();
					Log.e(TAG, "Fail to save lastOpened.");
				}
			}
		});

		mainActivity = MainActivity.this;

		tabs = getResources().getStringArray(R.array.tab_title);
		// Initilization
		viewPager = (ViewPager) findViewById(R.id.pager);
		adapter = new TabsPagerAdapter(getSupportFragmentManager());

		viewPager.setAdapter(adapter);
	    // With four pages, a limit of 3 on each side keeps every page alive, so no page is rebuilt
	    // while swiping.
	    viewPager.setOffscreenPageLimit(3);
		initialFragment = HANGOUT_FRAGMENT; // by default, switched to hangout fragment.

		viewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
			@Override
			@SuppressLint("NewApi")
			public void transformPage(View view, float position) {
				int pageWidth = view.getWidth();
				int pageHeight = view.getHeight();

				// Pages more than one page width away are hidden.
				if(position < -1){ //[-Infinity, -1)
					view.setAlpha(0);
				}else if(position <=1){ //[-1, 1]
					// Modify the default slide transition to shrink the page as well
					float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
					// Example for a 1080x1920 page at position 0.5: scaleFactor is 0.85,
					// horzMargin is 81 and vertMargin is 144. The page sits right of centre, so it
					// shifts left by 81 - 72 = 9 px.
					float vertMargin = pageHeight * (1 - scaleFactor) / 2;
					float horzMargin = pageWidth * (1 - scaleFactor) /2;

					if(position < 0){
						view.setTranslationX(horzMargin - vertMargin /2);
					}else{
						view.setTranslationX(-horzMargin + vertMargin /2);
					}

					//Scale the page down (between MIN_SCALE and 1)
					view.setScaleX(scaleFactor);
					// Alpha maps the scale range 0.85 to 1 onto 0.5 to 1. At position 0.1 the
					// scale is 0.9 and the alpha is 0.5 + (0.05 / 0.15) * 0.5 ≈ 0.67.
					view.setScaleY(scaleFactor);

					// Fade the page relative to its size.
					view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));					
				}else{ //(1, +Infinity]
					view.setAlpha(0);
				}
			}
		});
		
		Bundle mBundle = this.getIntent().getExtras();

		if(mBundle != null) {
			// getBoolean returns false for a missing key, so after autoboxing mData is never null;
			// true forces the Buzz page.
			Boolean mData = mBundle.getBoolean("DIRECT_TO_BUZZ");
			if(mData != null && mData) {
				initialFragment = BUZZ_FRAGMENT;
			} else {
				// The string must hold a decimal page index such as "2"; Integer.parseInt throws
				// on anything else.
				String selectionPage = mBundle.getString("NOTIFICAITON_TAB_SELECTION");
				if (selectionPage != null) {
					initialFragment = Integer.parseInt(selectionPage);
				}
			}
		} 
		
		// get and set up action bar
		actionBar = getActionBar();
		// Tab navigation mode must be set before tabs are added. Adding the first tab selects it,
		// which calls onTabSelected.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Items of Action bar
		createTab(R.layout.tab, R.drawable.selector_tab_hangout, SolrotorConstants.TAB_TITTLE_HANGOUT);
		createTab(R.layout.tab, R.drawable.selector_tab_explore, SolrotorConstants.TAB_TITTLE_EXPLORE);
		// Only the Buzz tab uses tab_buzz, the layout from which createTab captures tv_buzz_count.
		createTab(R.layout.tab_buzz, R.drawable.selector_tab_buzz, SolrotorConstants.TAB_TITTLE_BUZZ);
		createTab(R.layout.tab, R.drawable.selector_tab_profile, SolrotorConstants.TAB_TITTLE_PROFILE);

		// on page change listener
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// A swiped page selects its tab, and a selected tab sets its page in
				// onTabSelected, so both stay in sync.
				actionBar.setSelectedNavigationItem(position);
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) { }
			@Override
			public void onPageScrollStateChanged(int arg0) { }
		});

		BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Toast.makeText(context, "Received!!", Toast.LENGTH_SHORT).show();
			}
		};

		// The Runnable reads initialFragment when it runs. A non-default page is scrolled to
		// smoothly after 500 ms, and any exception there is swallowed; the default page is set at
		// once.
		if (initialFragment != HANGOUT_FRAGMENT)
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					try {
						viewPager.setCurrentItem(initialFragment, true);
					} catch (Exception ex) {
						// ignored
					}
				}
			}, 500);
		else
			viewPager.setCurrentItem(initialFragment);
	}

	// purpose: Create tab for each fragment
	// usage: creating tab
	// input: ID of layout for tab, icon of each fragment, and its tittle
	// output: tab
	public void createTab(int idOfTabLayout, int iconOfFragment,
			String titleOfFragment) {
		// The layout must contain imgv_icon and tv_title; findViewById returns null otherwise, and
		// the next call then fails.
		ActionBar.Tab tab = actionBar.newTab(); 
		tab.setTabListener(this);
		tab.setCustomView(idOfTabLayout);

		ImageView img_tab_icon = (ImageView) tab.getCustomView().findViewById(
				R.id.imgv_icon);
		img_tab_icon.setImageResource(iconOfFragment);
		TextView tabTitle = (TextView) tab.getCustomView().findViewById(
				R.id.tv_title);
		tabTitle.setText(titleOfFragment);
		if (idOfTabLayout == R.layout.tab_buzz) {
			tv_buzz_count = (TextView) tab.getCustomView().findViewById(
					R.id.tv_buzz_count);
		}
		actionBar.addTab(tab);
	}
	
	/**
	 * Smooth-scrolls the shared static pager; the page change listener then selects the matching
	 * tab.
	 */
	public static void viewPagerNavigatesTo(int _selectedFragment) {
		viewPager.setCurrentItem(_selectedFragment, true);
	}

	// purpose: sync selected tab with its according fragment
	// usage: purposes above
	// input: selected tab and fragment transaction
	// output: none
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// on tab selected
		// show respected fragment view
		viewPager.setCurrentItem(tab.getPosition());

		// The cast requires each tab layout's root to be a RelativeLayout.
		RelativeLayout rll = (RelativeLayout) tab.getCustomView();
		rll.setBackgroundResource(R.drawable.tab_indicator_theme_color);
		tab.setCustomView(rll);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// finish is called again after super.onBackPressed, which has already finished the
		// activity.
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// GlobalInit is told about pause here and about resume in onResume.
		GlobalInit.mainActivityPaused();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		GlobalInit.mainActivityResumed();
	}
	
 	@Override
	public boolean onTouch(View v, MotionEvent event) {
 		// Only btn_jio is handled; returning true consumes every event, so no click listener on
 		// the view fires.
 		int id = v.getId();
 		switch(id) {
 			case R.id.btn_jio:
 				switch (event.getAction()) {
 				case MotionEvent.ACTION_DOWN:
 					// These bounds are in the parent's coordinates, the same space that
 					// ACTION_MOVE rebuilds by adding the view's left and top.
 					rectBoundary = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
 					cancelOnClick = false;
 					btn_jio.startAnimation(btnJioScaleBigAnim);
 					break;
 				case MotionEvent.ACTION_UP:
 					// The activity launches only if the finger never left the button since
 					// ACTION_DOWN, or came back inside before release.
 					if(!cancelOnClick) {
	 					btn_jio.clearAnimation();
	 					startActivity(jioIntent);
 					} else {
 						cancelOnClick = false;
 					}
 					break;
 				case MotionEvent.ACTION_MOVE:
 					// cancel the click once the finger leaves the button
 					if(!rectBoundary.contains(v.getLeft() + (int)event.getX(), v.getTop() + (int)event.getY())) {
 						btn_jio.clearAnimation();
 						cancelOnClick = true;
 					} else {
 						// Moving back inside re-arms the launch, but the enlarge animation stays
 						// cleared.
 						cancelOnClick = false;
 					}
 					break;
 				// Other actions such as ACTION_CANCEL shrink the button back but leave
 				// cancelOnClick unchanged.
 				default:
 					btn_jio.clearAnimation();
 					break;
 				}
 				break;
 			default:
 				break;
 		}
 		
		return true;
	}
	
}
