// Facebook SDK v3 stand-in (a sign-in service that cannot be had here); see README.md
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** Stand-in for the Facebook SDK v3 LoginButton: a plain button; the app sets its click. */
public class LoginButton extends Button {

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
