/*
 * Behaves as a plain Switch; only the XML-inflation constructor is defined.
 */
package my.solrotor.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/** The app's on/off switch (profile privacy in Settings). */
public class CustomSwitch extends Switch {

	public CustomSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
