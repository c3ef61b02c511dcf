/*
 * Shows the user's hangouts in a pull-to-refresh list whose header is an auto-advancing banner
 * carousel and whose footer links to more and past hangouts. Every fetch goes through
 * RetrieveMyHangoutsAsyncTask with the one shared completion listener, whether started on
 * creation, by the retry button, by pull-to-refresh or by a broadcast. That listener fills the
 * list, footer links, banners and page indicators, then starts auto-advance. A Timer thread posts
 * to a Handler every pageHoldTime ms to move the ViewPager. The listener, onPageSelected,
 * switchPage and the lifecycle methods share nextPageOnView and totalPages and stop or restart
 * that timer.
 */
package my.solrotor.module.jio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import my.solrotor.GlobalInit;
import my.solrotor.MainActivity;
import my.solrotor.R;
import my.solrotor.asynctask.RetrieveMyHangoutsAsyncTask;
import my.solrotor.lib.floatingbtn.FABshowHideOnScroll;
import my.solrotor.module.feeds.FeedIndividual;
import my.solrotor.module.feeds.FeedsUtil;
import my.solrotor.module.jio.banner.BannerViewPagerAdapter;
import my.solrotor.parse.subclass.Banner;
import my.solrotor.parse.subclass.Post;
import my.solrotor.util.CustomPullToRefreshListview;

public class JioMain extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener, CustomPullToRefreshListview.OnRefreshListener, AdapterView.OnItemClickListener {

    private static final String TAG = "JioMain";

    /**
     * Shared by every fetch path, so each refresh updates the screen the same way.
     */
    private RetrieveMyHangoutsAsyncTask.OnRetriveMyHangoutsCompleted listener;

    private Context context;
    private CustomPullToRefreshListview listview;
    private TextView tv_more, tv_past;

    private LinearLayout ll_pager_indicator;
    private ViewPager viewpager;

    private LinearLayout ll_no_hangouts, ll_refresh;
    private RelativeLayout btn_layout_tap_to_refresh;

    private BannerViewPagerAdapter bannerViewPagerAdapter;
    private HangoutAdapter hangoutAdapter;

    private View listviewHeader, listviewFooter;
    private ProgressBar progressBar;

    private GlobalInit global;

    /**
     * Replaced only when a fetch returns a non-empty list, so an empty result leaves the previous
     * list in place for the "more" screen.
     */
    private ArrayList<Post> moreHangouts = new ArrayList<Post>();
    /**
     * The same list instance is handed to the banner adapter and is refilled in place, so the
     * adapter sees new banners after notifyDataSetChanged.
     */
    private ArrayList<Banner> banners = new ArrayList<Banner>();

    /**
     * Set by onRefresh and read by the listener to decide whether the pull-to-refresh animation
     * must be ended.
     */
    private Boolean isRefresh = false;

    /**
     * The timer ticks on its own thread and only posts switchPageRunnable to switchPageHandler,
     * which belongs to the thread that created it, so the ViewPager is moved there.
     */
    private Timer switchPageTimer;
    private Handler switchPageHandler;
    private Runnable switchPageRunnable;

    /**
     * Index the timer will show next; the runnable wraps it to 0 once it reaches totalPages.
     */
    private int nextPageOnView = 1;
    private int totalPages = 0;

    /**
     * Used as both the first delay and the repeat period, in milliseconds.
     */
    private long pageHoldTime = 4000;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        global = (GlobalInit) context.getApplicationContext();


        View v = inflater.inflate(R.layout.jio_main, container, false);

        listview = (CustomPullToRefreshListview) v.findViewById(R.id.listview);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        ll_no_hangouts = (LinearLayout) v.findViewById(R.id.ll_no_hangouts);
        ll_refresh = (LinearLayout) v.findViewById(R.id.ll_refresh);
        btn_layout_tap_to_refresh = (RelativeLayout) v.findViewById(R.id.btn_layout_tap_to_refresh);

        listviewHeader = inflater.inflate(R.layout.listview_header_hangout, null);
        viewpager = (ViewPager) listviewHeader.findViewById(R.id.viewpager);
        ll_pager_indicator = (LinearLayout) listviewHeader.findViewById(R.id.ll_pager_indicator);

        listviewFooter = inflater.inflate(R.layout.listview_footer_hangout, null);
        tv_more = (TextView) listviewFooter.findViewById(R.id.tv_more);
        tv_past = (TextView) listviewFooter.findViewById(R.id.tv_past);


        // Passing false makes the banner header non-selectable, so taps on it do not reach
        // onItemClick.
        listview.addHeaderView(listviewHeader, null, false);

        listview.addFooterView(listviewFooter, null, false);

        // Must run after viewpager is found, since it replaces the pager's layout params.
        setBannerHeight(viewpager);


        tv_more.setOnClickListener(this);
        tv_past.setOnClickListener(this);
        listview.setOnItemClickListener(this);
        listview.setRefreshListener(this);
        listview.setOnTouchListener(new FABshowHideOnScroll(MainActivity.btn_jio));
        btn_layout_tap_to_refresh.setOnClickListener(this);




        // Banner pages are fragments nested inside this fragment, hence the child fragment
        // manager.
        bannerViewPagerAdapter = new BannerViewPagerAdapter(getChildFragmentManager(), banners);
        viewpager.setAdapter(bannerViewPagerAdapter);
        viewpager.setOnPageChangeListener(this);

        listener = new RetrieveMyHangoutsAsyncTask.OnRetriveMyHangoutsCompleted() {

            @Override
            public void onRetriveMyHangoutsCompleted(ArrayList<Banner> current_banners, ArrayList<Post> current_hangouts, ArrayList<Post> more_hangouts,
                                                     Boolean havePastHangouts, int error) {
                // Both the spinner and the retry panel are hidden first; the retry panel is shown
                // again below only on failure.
                progressBar.setVisibility(View.GONE);
                ll_refresh.setVisibility(View.GONE);

                // An error value of -1 marks a failed fetch; any other value is treated as
                // success.
                if (error != -1) {
                    if (isRefresh) {
                        // Ends the refresh animation after a 300 ms delay instead of immediately.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                listview.finishRefreshing();
                            }
                        }, 300);
                    }

                    if (current_hangouts.isEmpty()) {
                        ll_no_hangouts.setVisibility(View.VISIBLE);
                    } else {
                        ll_no_hangouts.setVisibility(View.GONE);
                    }

                    if (!more_hangouts.isEmpty()) {
                        tv_more.setVisibility(View.VISIBLE);
                        moreHangouts = more_hangouts;
                    } else {
                        tv_more.setVisibility(View.GONE);
                    }

                    if (havePastHangouts) {
                        tv_past.setVisibility(View.VISIBLE);
                    } else {
                        tv_past.setVisibility(View.GONE);
                    }

                    // A new adapter is built for each result rather than updating the old one.
                    hangoutAdapter = new HangoutAdapter(context, current_hangouts);
                    listview.setAdapter(hangoutAdapter);


                    // Copies into the existing list instead of reassigning the field, because the
                    // banner adapter holds a reference to this list.
                    banners.clear();
                    for (int i = 0; i < current_banners.size(); i++) {
                        banners.add(current_banners.get(i));
                    }
                    totalPages = banners.size();
                    ll_pager_indicator.removeAllViews();

                    // onPageSelected later looks up these indicator views by id j + 1 for banner
                    // j.
                    FeedsUtil.addDynamicPagerIndicator(banners.size(), ll_pager_indicator, context);


                    bannerViewPagerAdapter.notifyDataSetChanged();


                    // Keeps every banner page alive, so the carousel does not rebuild pages as it
                    // cycles.
                    viewpager.setOffscreenPageLimit(banners.size());
                    viewpager.invalidate();

                    // Resets to the first banner and schedules index 1 next; with 3 banners the
                    // timer shows 1, then onPageSelected sets 2, then 3 wraps to 0.
                    viewpager.setCurrentItem(0, true);
                    nextPageOnView = 1;
                    switchPage(nextPageOnView);
                } else {
                    ll_refresh.setVisibility(View.VISIBLE);
                }
            }
        };

        // First load as soon as the view is built.
        try {
            RetrieveMyHangoutsAsyncTask asyncTask = new RetrieveMyHangoutsAsyncTask();
            asyncTask.setRetrieveMyHangoutsCompletedListener(listener);
            asyncTask.execute();
        } catch (Exception e) {
        }
        return v;
    }

    @Override
    public void onClick(View v) {
        Intent i;
        switch (v.getId()) {
            case R.id.btn_layout_tap_to_refresh:
                // Retry button shown after a failed fetch; reuses the shared listener.
                RetrieveMyHangoutsAsyncTask asyncTask = new RetrieveMyHangoutsAsyncTask();
                asyncTask.setRetrieveMyHangoutsCompletedListener(listener);
                asyncTask.execute();
                break;
            case R.id.tv_more:
                i = new Intent(context, HangoutMore.class);
                // The more-hangouts list is passed through the application object, not the intent.
                global.setMoreHangouts(moreHangouts);
                startActivity(i);
                break;

            case R.id.tv_past:
                i = new Intent(context, HangoutPast.class);
                startActivity(i);
                break;
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // skip masthead view in listview
        Post selectedFeed = (Post) parent.getItemAtPosition(position + 2);
        global.setFeed(selectedFeed);
        Intent intent = new Intent(context, FeedIndividual.class);
        startActivity(intent);
    }


    @Override
    public void onRefresh(CustomPullToRefreshListview listView) {
        switch (listView.getId()) {
            case R.id.listview:
                isRefresh = true;
                // Stops auto-advance while refreshing; the listener restarts it through switchPage
                // when the new data arrives.
                if (switchPageRunnable != null) {
                    switchPageHandler.removeCallbacks(switchPageRunnable);
                    switchPageTimer.cancel();
                    switchPageTimer.purge();
                }
                RetrieveMyHangoutsAsyncTask asyncTask = new RetrieveMyHangoutsAsyncTask();
                asyncTask.setRetrieveMyHangoutsCompletedListener(listener);
                asyncTask.execute();
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int i) {
        // Restarts the timer on every page change, manual or automatic, so each banner gets a full
        // pageHoldTime before the next move.
        switchPage(i);
        nextPageOnView = i + 1;

        // Clears every indicator, then marks only the current one as selected.
        for (int j = 0; j < banners.size(); j++) {
            ll_pager_indicator.findViewById(j + 1).setBackgroundResource(R.drawable.circular_unselected_bg);
        }
        ll_pager_indicator.findViewById(i + 1).setBackgroundResource(R.drawable.circular_selected_bg);
    }

    // restarts the timer that advances the banner every pageHoldTime ms
    private void switchPage(int i) {
        // Removes any pending post and stops the old timer before a new one is made, so two timers
        // never advance the pager together.
        if (switchPageRunnable != null) {
            switchPageHandler.removeCallbacks(switchPageRunnable);
            switchPageTimer.cancel();
            switchPageTimer.purge();
        }
        // With no banners nothing is scheduled.
        if (totalPages > 0) {
            switchPageHandler = new Handler();
            switchPageRunnable = new Runnable() {
                @Override
                public void run() {
                    // Wraps past the last banner; e.g. totalPages 3 and nextPageOnView 3 shows
                    // page 0.
                    if (nextPageOnView >= totalPages) {
                        nextPageOnView = 0;
                    }
                    viewpager.setCurrentItem(nextPageOnView, true);
                }
            };
            switchPageTimer = new Timer();
            switchPageTimer.schedule(new TimerTask() {
                public void run() {
                    switchPageHandler.post(switchPageRunnable);
                }
            }, pageHoldTime, pageHoldTime);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (switchPageRunnable != null) {
            switchPageHandler.removeCallbacks(switchPageRunnable);
            switchPageTimer.cancel();
            switchPageTimer.purge();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the carousel only if banners were already loaded.
        if (totalPages != 0) {
            switchPage(nextPageOnView);
        }
        // Each of these five broadcast actions makes the receiver fetch the hangouts again.
        context.registerReceiver(receiver, new IntentFilter("RSVP state changed"));
        context.registerReceiver(receiver, new IntentFilter("New hangout is created"));
        context.registerReceiver(receiver, new IntentFilter("Hangout is edited"));
        context.registerReceiver(receiver, new IntentFilter("Hangout is deleted"));
        context.registerReceiver(receiver, new IntentFilter("New follow"));
    }


    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        if (visible && !MainActivity.btn_jio.isShown()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        MainActivity.btn_jio.show();
                    } catch (Exception e) {
                    }
                }
            }, 300);
        }
    }

    /**
     * Sizes the banner to the full screen width and half that height, e.g. a 1080 px wide screen
     * gives a 1080 x 540 banner.
     */
    private void setBannerHeight(ViewPager viewPager) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = width / 2;

        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(width, height);
        viewPager.setLayoutParams(params1);
    }


    /**
     * Refetches everything with the shared listener whenever one of the registered actions is
     * broadcast.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Receiver!");
            RetrieveMyHangoutsAsyncTask asyncTask = new RetrieveMyHangoutsAsyncTask();
            asyncTask.setRetrieveMyHangoutsCompletedListener(listener);
            asyncTask.execute();
        }
    };
}
