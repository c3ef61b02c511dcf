/*
 * Turns a downward drag into a refresh request when it begins with the list scrolled to its top.
 * onTouchEvent follows one gesture through pullStartY and shows the pull header with a hint while
 * the finger moves down. On release past the threshold it sets refreshing and calls the listener.
 * The caller must then call finishRefreshing, which hides the header and allows the next pull.
 */
package my.solrotor.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView that refreshes when pulled down from its top. It adds one header of its own, the
 * pull indicator, and hands item clicks on with every header left out of the position.
 */
public class CustomPullToRefreshListview extends ListView {

	public interface OnRefreshListener {
		void onRefresh(CustomPullToRefreshListview listView);
	}

	/**
	 * Distance in dp; isPulledFarEnough multiplies it by the screen density, so on a density-2
	 * screen the finger must travel 120 pixels.
	 */
	private static final int PULL_THRESHOLD_DP = 60;

	private final TextView pullHeader;
	private OnRefreshListener refreshListener;
	private boolean refreshing = false;
	/**
	 * -1 means no pull is tracked; a value of 0 or more is the touch Y where tracking began.
	 */
	private float pullStartY = -1;

	public CustomPullToRefreshListview(Context context, AttributeSet attrs) {
		super(context, attrs);
		pullHeader = new TextView(context);
		pullHeader.setGravity(Gravity.CENTER);
		pullHeader.setVisibility(View.GONE);
		// Added as not selectable, so taps on it never reach the item click listener.
		addHeaderView(pullHeader, null, false);
	}

	public void setRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	public void finishRefreshing() {
		refreshing = false;
		pullHeader.setVisibility(View.GONE);
	}

	@Override
	public void setOnItemClickListener(final OnItemClickListener listener) {
		// A null listener clears the click listener rather than wrapping null.
		super.setOnItemClickListener(listener == null ? null : new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Example: with this header and one more added by a screen, a tap at list position
				// 2 reaches the listener as 0.
				listener.onItemClick(parent, view, position - getHeaderViewsCount(), id);
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			pullStartY = isAtTop() ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// Starts tracking mid-gesture once a drag that began lower down scrolls the list back
			// to its top.
			if (pullStartY < 0 && isAtTop()) {
				pullStartY = event.getY();
			}
			if (pullStartY >= 0 && !refreshing && event.getY() > pullStartY) {
				pullHeader.setVisibility(View.VISIBLE);
				pullHeader.setText(isPulledFarEnough(event) ? "Release to refresh" : "Pull to refresh");
			}
			break;
		case MotionEvent.ACTION_UP:
			// While refreshing, a release neither calls the listener again nor hides the header.
			if (pullStartY >= 0 && !refreshing && isPulledFarEnough(event)) {
				refreshing = true;
				pullHeader.setText("Refreshing…");
				if (refreshListener != null) {
					refreshListener.onRefresh(this);
				}
			} else if (!refreshing) {
				pullHeader.setVisibility(View.GONE);
			}
			pullStartY = -1;
			break;
		case MotionEvent.ACTION_CANCEL:
			if (!refreshing) {
				pullHeader.setVisibility(View.GONE);
			}
			pullStartY = -1;
			break;
		}
		return super.onTouchEvent(event);
	}

	private boolean isAtTop() {
		// An empty list counts as at top; otherwise the first child must not be scrolled partly
		// above the edge.
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
	}

	private boolean isPulledFarEnough(MotionEvent event) {
		return event.getY() - pullStartY >= PULL_THRESHOLD_DP * getResources().getDisplayMetrics().density;
	}
}
