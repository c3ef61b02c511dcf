/*
 * Runs a create-a-jio wizard: an event-and-venue step, a time step and a buddies step as fragments
 * stacked in one container, then a JioReview activity started for a result. The fragments report
 * choices back through the three listener callbacks, which store them in fields. The action-bar
 * Next button moves currentPage forward and adds the next fragment to the back stack with earlier
 * choices as arguments, while back and Up lower currentPage and pop one fragment. Choices survive
 * recreation through saved state, and a successful review closes the wizard.
 */
package my.solrotor.module.action.jio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.facebook.Session;

import java.util.ArrayList;
import java.util.Date;

import my.solrotor.R;
import my.solrotor.util.SolrotorUtil;

public class JioMainActivity extends ActionBarActivity implements
                                                      SelectBuddiesFragment.selectBuddiesFragmentListener,
                                                      SelectTimeFragment.selectTimeFragmentListener,
                                                      SetEventAndVenueFragment.OnEventDetailsChanged
{
    private static final String TAG = "JioMainActivity";

    /**
     * With the page numbers 0 to 3, a Next click from page 3 gives goingTo 4, which matches no
     * branch and does nothing.
     */
    private static final int TOTAL_PAGES = 4;
    private static final int PAGE_SET_EVENT_AND_VENUE = 0;
    private static final int PAGE_SET_TIME = 1;
    private static final int PAGE_SET_INVITEES = 2;
    private static final int PAGE_REVIEW_EVENT = 3;


    /**
     * Identifies the review activity's reply in onActivityResult.
     */
    private static final int SEND_OUT_INVITATION_REQUEST = 5;

    private Context context;
    private int currentPage;  // currentPage ranges from 0 to 3, same range as above 4 constants
    private FragmentManager fragManager;
    private Date selectedEventTime = null;
    private ArrayList<String> selectedUserIds = new ArrayList<String>();
    private ArrayList<String> selectedUserNames = new ArrayList<String>();

    private String selectedEventName = "";
    // venue is kept as a Json string
    private String selectedEventVenueJson = "";
    private String selectedEventNotes = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jio_steps);

        // The Next click handler uses this to hide the keyboard.
        context = this;

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        fragManager = getSupportFragmentManager();

        currentPage = PAGE_SET_EVENT_AND_VENUE;
        // A recreated wizard gets its steps back from the restored back stack, and its page and
        // choices from the saved state.
        if (savedInstanceState != null) {
            currentPage = savedInstanceState.getInt("current page");
            selectedEventTime = (Date) savedInstanceState.getSerializable("selected time");
            selectedUserIds = savedInstanceState.getStringArrayList("selected invitees ids");
            selectedUserNames = savedInstanceState.getStringArrayList("selected invitees names");
            selectedEventName = savedInstanceState.getString("event name");
            selectedEventVenueJson = savedInstanceState.getString("selected venue");
            selectedEventNotes = savedInstanceState.getString("notes");
            // Returning here keeps a new first step from being added on top of the restored
            // fragments.
            return;
        }

        SetEventAndVenueFragment setEventFrag = new SetEventAndVenueFragment();
        Intent intent = getIntent();
        // A jio started from a banner hands its JSON to the first step under "selected event and
        // venue".
        if (intent != null && intent.hasExtra("banner_jio_json")){
            Bundle dataFromBanner = new Bundle();
            dataFromBanner.putString("selected event and venue", intent.getStringExtra("banner_jio_json"));
            setEventFrag.setArguments(dataFromBanner);
        }
        // The first step is on the back stack too, so backing out of it pops it as currentPage
        // drops to -1 and the activity finishes.
        fragManager.beginTransaction().setCustomAnimations(android.R.anim.slide_in_left,0,0,
                                                           android.R.anim.slide_out_right).add(R.id.fl_jio_steps, setEventFrag, null)
                   .addToBackStack(null).commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate.
        outState.putInt("current page", currentPage);
        outState.putSerializable("selected time", selectedEventTime);
        outState.putStringArrayList("selected invitees ids", selectedUserIds);
        outState.putStringArrayList("selected invitees names", selectedUserNames);
        outState.putString("event name", selectedEventName);
        outState.putString("selected venue", selectedEventVenueJson);
        outState.putString("notes", selectedEventNotes);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Facebook session sees every result first, before the wizard checks for its own
        // request.
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(this, requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);

        // Only a review that returns RESULT_OK closes the wizard; otherwise currentPage goes from
        // 3 back to 2, the buddies step still on screen.
        if (requestCode == SEND_OUT_INVITATION_REQUEST){
            // send out invitation requests successfully
            if (resultCode == RESULT_OK)
            {
                finish();
            }
            else
                currentPage--;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.jio_steps_next, menu);
        // Next is a custom action view, so its clicks go to this layout's listener, not to
        // onOptionsItemSelected.
        RelativeLayout nextLayout = (RelativeLayout)menu.findItem(R.id.action_next).getActionView();
        nextLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                // From page 0 this gives goingTo 1 and adds the time step; from page 1 it gives 2
                // and adds the buddies step; from page 2 it gives 3 and opens the review.
                if (currentPage < TOTAL_PAGES) {

                    int goingTo = currentPage + 1;

                    // collapse keyboard
                    SolrotorUtil.hideSoftKeyboard(context, v);

                    if (goingTo == PAGE_SET_TIME) {
                        // ensure set this before fragManager.beginTransaction().commit();
                        // because the pop stack business in onBackPressed
                        currentPage = PAGE_SET_TIME;
                        SelectTimeFragment jioStepOneFrag = new SelectTimeFragment();

                        // if already selected the time, just display again
                        if (selectedEventTime != null){
                            Bundle timeFragArgs = new Bundle();
                            // The time is passed as the text of Date.toString(), not as a Date.
                            timeFragArgs.putString("selected time", selectedEventTime.toString());
                            jioStepOneFrag.setArguments(timeFragArgs);
                        }
                        fragManager.beginTransaction().setCustomAnimations(android.R.anim.slide_in_left,0,0,
                                                                           android.R.anim.slide_out_right).add(R.id.fl_jio_steps, jioStepOneFrag, null)
                                   .addToBackStack(null).commit();
                    } else if (goingTo == PAGE_SET_INVITEES) {
                        // ensure set this before fragManager.beginTransaction().commit();
                        // because the pop stack business in onBackPressed
                        currentPage = PAGE_SET_INVITEES;

                        SelectBuddiesFragment jioStepTwoFrag = new SelectBuddiesFragment();
                        // if already selected buddies pass the selected user ids and names
                        // to next fragment
                        if (!selectedUserIds.isEmpty() && !selectedUserNames.isEmpty()){
                            Bundle buddiesFragArgs = new Bundle();
                            buddiesFragArgs.putStringArrayList("selected invitees ids", selectedUserIds);
                            buddiesFragArgs.putStringArrayList("selected invitees names", selectedUserNames);
                            jioStepTwoFrag.setArguments(buddiesFragArgs);
                        }
                        fragManager.beginTransaction().setCustomAnimations(android.R.anim.slide_in_left,0,0,
                                                                           android.R.anim.slide_out_right).add(R.id.fl_jio_steps, jioStepTwoFrag, null)
                                   .addToBackStack(null).commit();
                    } else if (goingTo == PAGE_REVIEW_EVENT) {
                        // go to review page with all selected data
                        currentPage = PAGE_REVIEW_EVENT;
                        Intent reviewIntent = new Intent(JioMainActivity.this, JioReview.class);
                        // The value tells JioReview that it is reviewing a hangout not yet
                        // published.
                        reviewIntent.putExtra("Identify the sources which call JioReview", "review unpublished hangout");
                        reviewIntent.putStringArrayListExtra("selected invitees ids", selectedUserIds);
                        reviewIntent.putStringArrayListExtra("selected invitees names", selectedUserNames);
                        reviewIntent.putExtra("event name", selectedEventName);
                        reviewIntent.putExtra("selected venue", selectedEventVenueJson);
                        reviewIntent.putExtra("notes", selectedEventNotes);
                        // With no time chosen, the review gets an empty string instead of leaving
                        // the extra out.
                        if (selectedEventTime != null){
                            reviewIntent.putExtra("selected time", selectedEventTime.toString());
                        }
                        else{
                            reviewIntent.putExtra("selected time", "");
                        }

                        // currentPage stays at 3 while the review is shown, and onActivityResult
                        // either finishes or lowers it.
                        startActivityForResult(reviewIntent, SEND_OUT_INVITATION_REQUEST);
                    }
                }
            }
        });



        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            // The action-bar Up arrow goes back one step, just like the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed()
    {
        // From page 2 this gives 1 and the pop shows the time step again; from page 0 it gives -1
        // and the wizard closes.
        currentPage--;

        if (currentPage < 0)
            finish();

        // This still runs after finish, popping the fragment that matches the lowered page.
        super.onBackPressed();
    }


    @Override
    public void selectedBuddies(ArrayList<String> userIds, ArrayList<String> userNames)
    {
        selectedUserIds = userIds;
        selectedUserNames = userNames;
    }

    @Override
    public void selectedTime(Date eventTime){
        selectedEventTime = eventTime;
    }

    /**
     * A time from the event details (a suggestion's) replaces selectedEventTime; without one, the
     * time chosen in SelectTimeFragment stays.
     */
    @Override
    public void onEventDetailsChanged(String eventName, String eventVenueJson, String eventNotes, Date eventTime)
    {
        selectedEventName = eventName;
        selectedEventVenueJson = eventVenueJson;
        selectedEventNotes  = eventNotes;
        if (eventTime != null)
            selectedEventTime = eventTime;

        // Logs the whole current event details after each change from the first step.
        Log.d(TAG, "name: " + selectedEventName);
        Log.d(TAG, "venueJson: " + selectedEventVenueJson);
        Log.d(TAG, "notes: " +selectedEventNotes);
        Log.d(TAG, "time: " + selectedEventTime);
    }
}
