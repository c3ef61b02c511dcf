/*
 * Runs when the device finishes booting. It reads the enabled rows from DatabaseHandler and passes
 * each one to SolrotorUtil, so that its reminder is scheduled again.
 */
package my.solrotor.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * After boot, hands each enabled stored notification back to SolrotorUtil with its stored id, event
 * name and time.
 */
public class DeviceRebootReceiver extends BroadcastReceiver {


	@Override
	public void onReceive(Context context, Intent intent) {
		
		if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
			ArrayList<HashMap<String, String>> pendingHangout = new ArrayList<HashMap<String, String>>();
	        DatabaseHandler db = DatabaseHandler.getInstance(context);	        
	        pendingHangout = db.getPendingScheduledNotifications();  
	        if (pendingHangout.size() > 0){
	        	for (int index = 0; index < pendingHangout.size(); index++){
	        		int insertedRow = Integer.parseInt(pendingHangout.get(index).get(DatabaseHandler.SCHEDULED_NOTIFICATION_ID));
	        		String eventName =  pendingHangout.get(index).get(DatabaseHandler.SCHEDULED_POST_EVENT_NAME);
	      
	        		String scheduledDateTime = pendingHangout.get(index).get(DatabaseHandler.SCHEDULED_DATETIME_AT);
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());		       

					// If the stored text does not parse with the pattern DatabaseHandler writes,
					// this current time is passed on instead.
					Date convertedScheduledDateTime = new Date(); 
					try {
						convertedScheduledDateTime = dateFormat.parse(scheduledDateTime);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					SolrotorUtil.resubmitReminderNotificationAfterDeviceReboot(context,
							convertedScheduledDateTime, eventName, insertedRow);
	        	}
	        }
		}
		
	}

}
