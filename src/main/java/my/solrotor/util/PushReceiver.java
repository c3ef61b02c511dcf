/*
 * Reacts to Parse pushes for the Buzz screen. After the library handles a push, and only while
 * GlobalInit reports the main activity as alive, Buzz is refreshed in place when it is on screen,
 * or its list is refreshed otherwise. Opening a push moves the running pager to index 2, or
 * launches MainActivity with DIRECT_TO_BUZZ set.
 */
package my.solrotor.util;

import android.content.Context;
import android.content.Intent;

import com.parse.ParsePushBroadcastReceiver;

import my.solrotor.GlobalInit;
import my.solrotor.MainActivity;
import my.solrotor.module.buzz.BuzzMain;

public class PushReceiver extends ParsePushBroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		    super.onReceive(context, intent);
	        if(GlobalInit.getMainActivityLifeCycle()) {
		        if(GlobalInit.isBuzzMainViewing()) {
		          BuzzMain.inPageRefresh();
		        }
		        else{ // If Buzz is not being viewed when the push notification is received
		        	BuzzMain.refreshBuzzListView();
		        }
		  }
	}
	
	@Override
	protected void onPushOpen(Context context, Intent intent) {
		if(GlobalInit.getMainActivityLifeCycle()) {
			if (!GlobalInit.isBuzzMainViewing()) {
				MainActivity.viewPagerNavigatesTo(2);
			}
        }
        else{
        	Intent i = new Intent(context, MainActivity.class);
        	i.putExtra("DIRECT_TO_BUZZ", true);
        	// NEW_TASK is required when starting an activity from a receiver's context. CLEAR_TOP
        	// with SINGLE_TOP reuses an existing MainActivity instead of stacking another.
        	i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        	context.startActivity(i);
        }
	  }
}
