/*
 * Shows or hides a floating button by the vertical drag distance of touches on the view it listens
 * to. It compares each move with the last point where it acted, and returns false so the list
 * still scrolls.
 */
package my.solrotor.lib.floatingbtn;

import android.view.MotionEvent;
import android.view.View;

/**
 * Hides the floating button while a list is scrolled towards its end and shows it again when
 * scrolled back; the list still gets every touch.
 */
public class FABshowHideOnScroll implements View.OnTouchListener {

	private static final int MIN_DISTANCE = 20;

	private final FloatingActionButton button;
	private float lastY;

	public FABshowHideOnScroll(FloatingActionButton button) {
		this.button = button;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			lastY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE && button != null) {
			// lastY moves only when the button toggles, so small moves add up. For example, a down
			// at 500 then moves to 490 and 470 give dy -10, then -30; the second hides the button.
			float dy = event.getY() - lastY;
			if (dy < -MIN_DISTANCE && button.isShown()) {
				button.hide();
				lastY = event.getY();
			} else if (dy > MIN_DISTANCE && !button.isShown()) {
				button.show();
				lastY = event.getY();
			}
		}
		return false;
	}
}
