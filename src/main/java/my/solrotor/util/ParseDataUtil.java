/*
 * Helpers that turn Parse and JSON data into display text: photo URLs from a JSON array, user
 * names and hangout attendees fetched with blocking Parse queries, a short "time ago" label, a
 * formatted date, a venue name, an invitee line and a "with … at …" suffix. The static methods
 * keep no state. getParseUserName also stores its result in the instance's name field, and both
 * instance methods that query Parse block the calling thread.
 */
package my.solrotor.util;

import android.content.Context;
import android.util.Log;

import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseRelation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import my.solrotor.R;
import my.solrotor.parse.subclass.User;

import org.joda.time.Interval;
import org.joda.time.Period;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseDataUtil {
	private static final String TAG = "ParseDataUtil";
	/**
	 * Replaced by each getParseUserName call and then returned, so a list returned earlier is not
	 * changed by a later call.
	 */
	private ArrayList<String> name = new ArrayList<String>();
	public ParseDataUtil(){
	}
	public static ArrayList<String> getPhotoUrlsForPhotoFeed(JSONArray photoJSONArr){
		ArrayList<String> photoUrls = new ArrayList<String>();
		// An entry with a missing or null "url" is skipped. The first entry that cannot be read as
		// a JSON object stops the loop, and the URLs gathered so far are returned.
		for(int i = 0; i < photoJSONArr.length(); i++){
			try {
				JSONObject obj = photoJSONArr.getJSONObject(i);
				if(!obj.isNull("url")){
					photoUrls.add(obj.getString("url"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				break;
			}
		}
		return photoUrls;
	}
	/**
	 * The names of these users, in order, from this call's lookups alone. Each lookup blocks, so
	 * this runs off the main thread; a user that cannot be fetched is left out.
	 */
	public ArrayList<String> getParseUserName(ArrayList<String> objectIds){
		name = new ArrayList<String>();
		for (int i=0; i < objectIds.size(); i++){
			ParseQuery<User> query = ParseQuery.getQuery(User.class);
			try {
				User result = query.get(objectIds.get(i));
				Log.i(TAG, result.getName());
				name.add(result.getName());
			} catch (ParseException e) {
				Log.e(TAG, e.getMessage());
			}
		}
		return name;	
	}
	
	/**
	 * Labels the time from startDate until now by its largest non-zero unit, so 1 year 2 months
	 * gives "1y ago".
	 */
	public static String getElapsedTime(Date startDate){
		String elapsedTimeStr = "";
		String elapsedTimeAgo = "Just Now";		
		Interval interval;
		Period period;
		try {
			// Interval rejects an end before its start with IllegalArgumentException, so a
			// startDate later than the device clock yields "Just Now".
			interval = new Interval(startDate.getTime(), new Date().getTime());
			period = interval.toPeriod();
		} 
		catch (IllegalArgumentException e) {
			return elapsedTimeAgo;
		}
		
		// Each period field holds only its remainder after the larger units, so 1 day 5 hours
		// gives d=1 and h=5, and only "1d" is shown.
		int y = period.getYears();
		int mo = period.getMonths();
		int w = period.getWeeks();
		int d = period.getDays();
		int h = period.getHours();
		int m = period.getMinutes();
		int s = period.getSeconds();
		
		if(y > 0){
			elapsedTimeStr = Integer.toString(y)+"y";
		}
		else if(mo > 0){
			// The word is used unpluralised, so mo=3 gives "3 month ago".
			elapsedTimeStr = Integer.toString(mo)+" month";
		}
		else if(w > 0){
			// Weeks are folded into days: w=2 and d=3 give "17d".
			elapsedTimeStr = Integer.toString((w*7)+d)+"d";
		}
		else if(d > 0){
			elapsedTimeStr = Integer.toString(d)+"d";
		}
		else if(h > 0){
			elapsedTimeStr = Integer.toString(h)+"h";
		}
		else if(m > 0){
			elapsedTimeStr = Integer.toString(m)+"m";
		}
		else if(s > 0){
			elapsedTimeStr = Integer.toString(s)+"s";
		}
		elapsedTimeAgo = elapsedTimeStr+" ago";
		
		return elapsedTimeAgo;
	}
	
	/**
	 * Formats date with the caller's SimpleDateFormat pattern in the default locale and time zone,
	 * then lowercases the AM/PM markers; pattern "h:mm a" at 19:30 gives "7:30 pm". Any exception,
	 * such as an invalid pattern, is printed and an empty string is returned.
	 */
	public static String formatHangoutDate(Date date, String dateFormat){
		String hangoutDateStr = "";
		Calendar hangoutDate;
		try{
			hangoutDate = Calendar.getInstance();
			hangoutDate.setTime(date);
			
			SimpleDateFormat SDF_DATE_TIME = new SimpleDateFormat(dateFormat);
			hangoutDateStr = SDF_DATE_TIME.format(hangoutDate.getTime()).replace("AM", "am").replace("PM", "pm");
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return hangoutDateStr;
	}
	
	/**
	 * Returns obj's "name" as a string, or "" when obj is null, lacks the key, or the read fails.
	 */
	public static String getVenueName(JSONObject obj){
		String venue = "";
		if(obj != null){
			try {
					if(obj.has("name")){
						venue = obj.getString("name");
					}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return venue;
	}
	
	/**
	 * Runs the relation's query synchronously on the calling thread. If it fails, the error is
	 * printed and an empty list is returned.
	 */
	public ArrayList<User> getHangoutAttendees(ParseRelation<User> attendees){
		ArrayList<User> users = new ArrayList<User>();
		
		try {
			users = (ArrayList<User>) attendees.getQuery().find();
		} 
		catch (ParseException e) {
			e.printStackTrace();
		}
		
		return users;
	}
	
	/**
	 * Needs at least one invitee, since the first name is read before the loop. Shows up to three
	 * names joined by ", ", then the and_others string with NUM_OF_THE_REST replaced by the count
	 * left over. Five invitees A to E give "A, B, C" followed by that string with 2.
	 */
	public static String getFormattedInvitees(Context context, ArrayList<User> invitees){
		int totalInvitees = invitees.size();
		int nameDisplayLimit = 3;
		String inviteeStr = "";
		Log.d(TAG, invitees.get(0).getName());
		inviteeStr += invitees.get(0).getName();
		for(int i = 1; i < totalInvitees; i++){
			if(i >= nameDisplayLimit){
				inviteeStr+=context.getString(R.string.and_others)
						.replace("NUM_OF_THE_REST", Integer.toString(totalInvitees-nameDisplayLimit));
				break;
			}
			else{
				inviteeStr+=", "+invitees.get(i).getName();
			}
		}
		
		return inviteeStr;
	}
	
	/**
	 * Builds a suffix such as "- with Ann at Cafe". Either part is left out when its argument is
	 * empty, and both empty give "". Both arguments must be non-null.
	 */
	public String getWithWhoAtWhere(String withWho, String atWhere){
		String withWhoAtWhere = "";
		if( !withWho.equals("") || !atWhere.equals("") ){
			withWhoAtWhere+="-";
			if( !withWho.equals("") ){
				withWhoAtWhere+=" with "+withWho;
			}
			if( !atWhere.equals("") ){
				withWhoAtWhere+=" at "+ atWhere;
			}
		}
		
		return withWhoAtWhere;
	}
}
