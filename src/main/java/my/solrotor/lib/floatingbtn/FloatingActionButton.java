/*
 * An ImageButton whose show and hide only switch its visibility between VISIBLE and GONE; hide
 * also stops any running view animation.
 */
package my.solrotor.lib.floatingbtn;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

/** The round "jio" button floating over MainActivity's pages. */
public class FloatingActionButton extends ImageButton {

	public FloatingActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		clearAnimation();
		setVisibility(View.GONE);
	}
}
