/*
 * Loads the Buzz list through one cloud function. That call returns both the items and the unread
 * count, and it marks the items read only while this page is on screen. The page reloads when it
 * is built, when the pager makes it the visible page, and when static callers ask for a reload
 * through the one live instance. Tapping a row opens the buddy requests, the post, or the sender's
 * profile. For buddy requests it first fetches them, then hands them to GlobalInit for
 * MyBuddyRequest to read.
 */
package my.solrotor.module.buzz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import my.solrotor.GlobalInit;
import my.solrotor.MainActivity;
import my.solrotor.R;
import my.solrotor.SolrotorConstants;
import my.solrotor.module.feeds.FeedIndividual;
import my.solrotor.module.profile.MyBuddyRequest;
import my.solrotor.module.profile.ProfileOthers;
import my.solrotor.parse.subclass.BuddyRequest;
import my.solrotor.parse.subclass.Post;
import my.solrotor.parse.subclass.User;
import my.solrotor.util.ParseDataUtil;
import my.solrotor.util.PhotoCircleTransform;

/**
 * The Buzz page: what other users did to the user's posts, hangouts and buddies, newest first,
 * with the unread count on the Buzz tab. Seeing the page marks the buzz read.
 */
public class BuzzMain extends Fragment implements AdapterView.OnItemClickListener {

	private static final String TAG = "BuzzMain";

	/**
	 * Set in onCreateView so the static reloads can reach the fragment the pager holds; it stays
	 * null until this page has been built once.
	 */
	private static BuzzMain instance;

	private Context context;
	private ListView listview;
	private ProgressBar progressBar;
	private TextView tv_no_buzz;
	private ArrayAdapter<ParseObject> adapter;
	/**
	 * The adapter wraps this list itself, so loadBuzz clears and refills it in place, then calls
	 * notifyDataSetChanged.
	 */
	private final ArrayList<ParseObject> buzzList = new ArrayList<ParseObject>();
	/**
	 * Mirrors setMenuVisibility: true only while this is the pager's visible page.
	 */
	private boolean viewing = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.buzz_main, container, false);
		context = getActivity();
		instance = this;

		listview = (ListView) view.findViewById(R.id.listview);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		tv_no_buzz = (TextView) view.findViewById(R.id.tv_no_buzz);

		adapter = new ArrayAdapter<ParseObject>(context, R.layout.rowview_buzz, buzzList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are reused when the list offers one; every field below is set again, so a
				// reused row shows nothing from its old item.
				View row = convertView != null ? convertView
						: LayoutInflater.from(context).inflate(R.layout.rowview_buzz, parent, false);
				ParseObject buzz = getItem(position);
				User from = (User) buzz.getParseUser("fromWho");
				((TextView) row.findViewById(R.id.tv_buzz)).setText(describe(buzz));
				((TextView) row.findViewById(R.id.tv_elapsed)).setText(ParseDataUtil.getElapsedTime(buzz.getCreatedAt()));
				ImageView imgv_pic = (ImageView) row.findViewById(R.id.imgv_pic);
				if (from != null && from.getPhoto() != null) {
					Picasso.with(context).load(from.getPhoto().getUrl()).transform(new PhotoCircleTransform()).into(imgv_pic);
				}
				// Read rows get a transparent background, not just no tint, so a reused row loses
				// the tint of an unread item.
				row.setBackgroundColor(buzz.getBoolean("unread") ? 0xFFE8F5E9 : 0x00000000);
				return row;
			}
		};
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);

		loadBuzz();
		return view;
	}

	/** Reloads the list while the Buzz page is on screen (a push arrived); it is seen, so read. */
	public static void inPageRefresh() {
		reload();
	}

	/** Reloads the list and the tab's unread count while another page is on screen. */
	public static void refreshBuzzListView() {
		reload();
	}

	/**
	 * Does nothing when no Buzz fragment has built its view yet, because loadBuzz needs the
	 * adapter and views.
	 */
	private static void reload() {
		if (instance != null && instance.context != null) {
			instance.loadBuzz();
		}
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		viewing = menuVisible;
		GlobalInit.setBuzzMainViewing(menuVisible);
		// context is null until onCreateView runs, and the first load happens there instead.
		if (menuVisible && context != null) {
			loadBuzz();
		}
	}

	private void loadBuzz() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		// The server marks the items read only when this is true, so a load made while another
		// page is visible leaves them unread.
		params.put("markRead", viewing);
		ParseCloud.callFunctionInBackground(SolrotorConstants.FUNCTION_GET_BUZZ_AND_COUNT, params,
				new FunctionCallback<Map<String, Object>>() {
					@Override
					@SuppressWarnings("unchecked")
					public void done(Map<String, Object> result, ParseException e) {
						// Hidden on every outcome; after an error or a null result the old list
						// stays as it was.
						progressBar.setVisibility(View.GONE);
						if (e != null || result == null) {
							return;
						}
						buzzList.clear();
						Object buzz = result.get(SolrotorConstants.BUZZ);
						if (buzz instanceof List) {
							buzzList.addAll((List<ParseObject>) buzz);
						}
						adapter.notifyDataSetChanged();
						tv_no_buzz.setVisibility(buzzList.isEmpty() ? View.VISIBLE : View.GONE);

						Object unread = result.get(SolrotorConstants.UNREAD);
						// A missing or non-numeric count counts as 0.
						int count = unread instanceof Number ? ((Number) unread).intValue() : 0;
						if (MainActivity.tv_buzz_count != null) {
							// With 3 unread and the page off screen the tab shows "3"; while on
							// screen, or at 0, the tab text is emptied.
							MainActivity.tv_buzz_count.setText(count > 0 && !viewing ? Integer.toString(count) : "");
						}
					}
				});
	}

	/**
	 * Picks the sentence for a buzz by its type. A missing sender becomes "Someone", a missing
	 * post or event name becomes "your post", and an unknown type gets a generic sentence.
	 */
	private String describe(ParseObject buzz) {
		User from = (User) buzz.getParseUser("fromWho");
		String who = from == null ? "Someone" : from.getName();
		Post post = (Post) buzz.getParseObject("post");
		String event = post == null || post.getEventName() == null ? "your post" : post.getEventName();
		String type = buzz.getString("type");
		if (SolrotorConstants.BUZZ_TYPE_APPROVE.equals(type)) {
			return who + " approved " + event + ".";
		} else if (SolrotorConstants.BUZZ_TYPE_BOJIO.equals(type)) {
			return who + " bojio-ed " + event + ".";
		} else if (SolrotorConstants.BUZZ_TYPE_COMMENT_POST.equals(type)) {
			return who + " commented on " + event + ".";
		} else if (SolrotorConstants.BUZZ_TYPE_POST.equals(type)) {
			return who + " shared " + event + " with you.";
		} else if (SolrotorConstants.BUZZ_TYPE_BUDDY_REQUEST.equals(type)) {
			return who + " sent you a buddy request.";
		} else if (SolrotorConstants.BUZZ_TYPE_BUDDY_REMOVE.equals(type)) {
			return who + " removed you as a buddy.";
		} else if (SolrotorConstants.BUZZ_TYPE_BUDDY_REQUEST_ACCEPTED.equals(type)) {
			return who + " accepted your buddy request.";
		} else if (SolrotorConstants.BUZZ_TYPE_HANGOUT_COMING.equals(type)) {
			return who + " is going to " + event + ".";
		} else if (SolrotorConstants.BUZZ_TYPE_HANGOUT_NOT_COMING.equals(type)) {
			return who + " is not going to " + event + ".";
		} else if (SolrotorConstants.BUZZ_TYPE_HANGOUT_REMINDER.equals(type)) {
			return who + " reminds you of " + event + ".";
		} else if (SolrotorConstants.BUZZ_TYPE_FOLLOW.equals(type)) {
			return who + " follows you.";
		} else if (SolrotorConstants.BUZZ_TYPE_UNFOLLOW.equals(type)) {
			return who + " stopped following you.";
		}
		return who + " did something.";
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A buddy request always opens the request list, even when the buzz also has a post;
		// otherwise the post wins over the sender. A buzz with neither does nothing.
		ParseObject buzz = buzzList.get(position);
		ParseObject post = buzz.getParseObject("post");
		ParseUser from = buzz.getParseUser("fromWho");
		if (SolrotorConstants.BUZZ_TYPE_BUDDY_REQUEST.equals(buzz.getString("type"))) {
			openBuddyRequests();
		} else if (post != null) {
			Intent intent = new Intent(context, FeedIndividual.class);
			intent.putExtra(SolrotorConstants.INTENT_KEY_POST_ID, post.getObjectId());
			startActivity(intent);
		} else if (from != null) {
			Intent intent = new Intent(context, ProfileOthers.class);
			intent.putExtra(SolrotorConstants.INTENT_KEY_BUDDY_ID, from.getObjectId());
			startActivity(intent);
		}
	}

	/**
	 * The requests must be stored in GlobalInit before MyBuddyRequest starts, because that screen
	 * reads them in its onCreate. So the activity is started only from the callback, after the
	 * list is set.
	 */
	private void openBuddyRequests() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("who", ParseUser.getCurrentUser().getObjectId());
		ParseCloud.callFunctionInBackground(SolrotorConstants.FUNCTION_GET_MY_BUDDIES, params,
				new FunctionCallback<Map<String, ArrayList<Object>>>() {
					@Override
					public void done(Map<String, ArrayList<Object>> result, ParseException e) {
						// context is null when the fragment's view was never built; then no screen
						// is opened.
						if (e != null || result == null || context == null) {
							return;
						}
						ArrayList<BuddyRequest> requests = new ArrayList<BuddyRequest>();
						// A reply without the requests key still opens the screen, with an empty
						// list.
						if (result.get(SolrotorConstants.BUDDIES_REQUEST) != null) {
							for (Object request : result.get(SolrotorConstants.BUDDIES_REQUEST)) {
								requests.add((BuddyRequest) request);
							}
						}
						((GlobalInit) context.getApplicationContext()).setBuddyRequests(requests);
						startActivity(new Intent(context, MyBuddyRequest.class));
					}
				});
	}
}
