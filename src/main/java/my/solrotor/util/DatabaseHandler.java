/*
 * Stores scheduled notification reminders in one SQLite table and offers insert, lookup, listing,
 * disable and reset operations on it. Callers add a row per post with an enabled flag and a
 * formatted time. They read enabled rows back through getPendingScheduledNotifications and disable
 * a row through clearNotificationID. That call wipes the table once no enabled row is left or no
 * row is scheduled at or after the current time. Times are stored as text in the form yyyy-MM-dd
 * HH:mm:ss, so the time check is a string comparison.
 */
package my.solrotor.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Singleton helper for the "solrotor" SQLite database, which holds one table of scheduled
 * notifications. Each public method raises mOpenCounter before opening the database and lowers it
 * afterwards. The connection is closed only when the count returns to zero, so nested calls such
 * as those made from clearNotificationID keep the outer handle open.
 */
public class DatabaseHandler extends SQLiteOpenHelper{
	
	/**
	 * Built from the application context, so the single instance does not keep whichever caller's
	 * context happened to be passed first.
	 */
	private static DatabaseHandler sInstance;
	/**
	 * An instance field of the single shared instance, so every caller in the process updates the
	 * same count.
	 */
	private int mOpenCounter = 0;
	
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "solrotor";
	// Scheduled Notification Table Name
    private static final String TABLE_SCHEDULED_NOTIFICATION = "scheduled_notification";
	
    // Scheduled Notification Table Columns Names
    public static final String SCHEDULED_NOTIFICATION_ID = "scheduled_notification_id";
    public static final String SCHEDULED_POST_ID = "scheduled_post_id";
    public static final String SCHEDULED_NOTIFICATION_IS_ENABLED = "scheduled_notificaiton_is_enabled";
    public static final String SCHEDULED_POST_EVENT_NAME = "scheduled_post_event_name";
    public static final String SCHEDULED_DATETIME_AT = "scheduled_post_datetime";
    
    
    private DatabaseHandler(Context context) {
        // A null CursorFactory means default cursors; DATABASE_VERSION decides when
        // SQLiteOpenHelper runs onCreate or onUpgrade.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
 
    
    public static synchronized DatabaseHandler getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DatabaseHandler(context.getApplicationContext());
        }
        return sInstance;
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {		
		// The column order here fixes the indexes 0 to 4 that the SELECT * readers use, so adding
		// or reordering columns means updating those getString indexes too.
		String CREATE_SCHEDULED_NOTIFICATION_TABLE = "CREATE TABLE " + TABLE_SCHEDULED_NOTIFICATION + "("
	                + SCHEDULED_NOTIFICATION_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"	                	                
	                + SCHEDULED_POST_ID + " TEXT,"
	                + SCHEDULED_NOTIFICATION_IS_ENABLED + " TEXT,"
	                + SCHEDULED_POST_EVENT_NAME + " TEXT,"
	                + SCHEDULED_DATETIME_AT + " DATETIME"	              
	                + ")";
		db.execSQL(CREATE_SCHEDULED_NOTIFICATION_TABLE);
    }
 
    /**
     * Any version change discards every stored notification, because the table is dropped and
     * rebuilt rather than migrated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SCHEDULED_NOTIFICATION);
        
        // Create tables again
        onCreate(db);
    }

    /**
     * Returns the new row id from insert, or -1 if the insert fails. The enabled flag must be the
     * text "1" for getPendingScheduledNotifications to return the row, and so for it to be
     * re-submitted after boot.
     */
    public long addScheduledNotification (
    		String _scheduled_post_id, 
    		String _scheduled_notification_is_enabled,
    		String _scheduled_post_event_name,
    		Date _schedule_datetime_at){    	
    	mOpenCounter +=1;
		// Get writable database
		SQLiteDatabase db = this.getWritableDatabase();		
	 
		// Set Values
		ContentValues values = new ContentValues();
		long insertedRow;
		
		// The boot receiver parses with this same pattern and allScheduledNotificaitonsExpired
		// compares against it, so changing it here alone breaks both.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	        
	        values.put( SCHEDULED_POST_ID, _scheduled_post_id); 
	        values.put( SCHEDULED_NOTIFICATION_IS_ENABLED, _scheduled_notification_is_enabled);
	        values.put( SCHEDULED_POST_EVENT_NAME, _scheduled_post_event_name);
	        values.put( SCHEDULED_DATETIME_AT, dateFormat.format(_schedule_datetime_at));
	     
	        // Inserting Row
	        insertedRow = db.insert(TABLE_SCHEDULED_NOTIFICATION, null, values);
		
		mOpenCounter -= 1;
		if (mOpenCounter == 0) db.close();
		return insertedRow;		
    }
    
    public int getScheduledNotificationID(String _scheduled_post_id){
    	mOpenCounter +=1;
    	int notification_id = 0;
    	SQLiteDatabase db =  this.getWritableDatabase();    
    	
    	String[] args = { _scheduled_post_id };
    	String selectQuery = "SELECT " + SCHEDULED_NOTIFICATION_ID + " FROM " + TABLE_SCHEDULED_NOTIFICATION + " WHERE " +  SCHEDULED_POST_ID + " = ?";
		Cursor cursor = db.rawQuery(selectQuery, args); 
		cursor.moveToFirst();

		// moveToFirst positions the cursor so the do-while can read the first row, and the count
		// check stops that loop from reading an empty cursor.
		if (cursor.getCount() > 0) {
			do {
				notification_id = Integer.parseInt(cursor.getString(0));
			} while (cursor.moveToNext());
		}
		cursor.close();
						
    	mOpenCounter -= 1;
		if (mOpenCounter == 0) db.close();
		
		return notification_id;
    }
    
    public void removeScheduledNotification(String _scheduled_post_id){
    mOpenCounter +=1;
    	
		SQLiteDatabase db =  this.getWritableDatabase();
		String[] args = { _scheduled_post_id };
		
		db.delete(TABLE_SCHEDULED_NOTIFICATION, SCHEDULED_POST_ID + " = ?", args);
		
		mOpenCounter -= 1;
		if (mOpenCounter == 0) db.close();
    }
    
    /**
     * Returns every row as a map keyed by the column-name constants, with all values as strings;
     * an empty table yields an empty list.
     */
    public ArrayList<HashMap<String, String>> getAllScheduledNotifications(){
    	ArrayList<HashMap<String, String>> scheduledNotifications = new ArrayList<HashMap<String, String>> ();
    	String selectQuery = "SELECT * FROM " + TABLE_SCHEDULED_NOTIFICATION;
    	mOpenCounter +=1;
    	
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);  
						
		cursor.moveToFirst();

		if (cursor.getCount() > 0) {
			do {
				HashMap<String, String> scheduledNotification = new HashMap<String, String>();
				scheduledNotification.put(SCHEDULED_NOTIFICATION_ID, cursor.getString(0));
				scheduledNotification.put(SCHEDULED_POST_ID, cursor.getString(1)); 
				scheduledNotification.put(SCHEDULED_NOTIFICATION_IS_ENABLED, cursor.getString(2));
				scheduledNotification.put(SCHEDULED_POST_EVENT_NAME, cursor.getString(3));
				scheduledNotification.put(SCHEDULED_DATETIME_AT, cursor.getString(4));

				scheduledNotifications.add(scheduledNotification );
			} while (cursor.moveToNext());
		}
		
		cursor.close();

		mOpenCounter -= 1;
		if (mOpenCounter == 0) db.close();

		return scheduledNotifications;
    }
    
    public ArrayList<HashMap<String, String>> getPendingScheduledNotifications(){
    	ArrayList<HashMap<String, String>> scheduledNotifications = new ArrayList<HashMap<String, String>> ();
    	// Matches only rows whose enabled text is exactly "1"; clearNotificationID sets disabled
    	// rows to "0".
    	String selectQuery = "SELECT * FROM " + TABLE_SCHEDULED_NOTIFICATION + " WHERE " + SCHEDULED_NOTIFICATION_IS_ENABLED + " = ?";
    	String[] args = {"1"};
    	mOpenCounter +=1;
    	
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, args);  
						
		cursor.moveToFirst();

		if (cursor.getCount() > 0) {
			do {
				HashMap<String, String> scheduledNotification = new HashMap<String, String>();
				scheduledNotification.put(SCHEDULED_NOTIFICATION_ID, cursor.getString(0));
				scheduledNotification.put(SCHEDULED_POST_ID, cursor.getString(1)); 
				scheduledNotification.put(SCHEDULED_NOTIFICATION_IS_ENABLED, cursor.getString(2));
				scheduledNotification.put(SCHEDULED_POST_EVENT_NAME, cursor.getString(3));
				scheduledNotification.put(SCHEDULED_DATETIME_AT, cursor.getString(4));

				scheduledNotifications.add(scheduledNotification );
			} while (cursor.moveToNext());
		}
		
		cursor.close();

		mOpenCounter -= 1;
		if (mOpenCounter == 0) db.close();

		return scheduledNotifications;
    }
    
    /**
     * Disables one row, then checks the whole table: if no row is still enabled, or no row is
     * scheduled at or after now, the table is dropped and recreated empty. The nested calls each
     * raise and lower the counter, which stays above zero here, so the handle db stays open until
     * the last line.
     */
    public void clearNotificationID(int _scheduled_notification_id){
    	mOpenCounter += 1 ;
    	SQLiteDatabase db =  this.getWritableDatabase();
    	
    	ContentValues values = new ContentValues();
    	values.put( SCHEDULED_NOTIFICATION_IS_ENABLED, "0" ); 
    	
    	// The id is concatenated into the where clause as an int; an id with no matching row
    	// updates nothing, but the reset check below still runs.
    	db.update(TABLE_SCHEDULED_NOTIFICATION, values, SCHEDULED_NOTIFICATION_ID + " = " + _scheduled_notification_id, null);
    	
    	if (finishAllScheduledNotifications() || allScheduledNotificaitonsExpired()){
    		resetScheduledNotificationTables();
    	}
    	
    	mOpenCounter -= 1;
		if (mOpenCounter == 0) db.close();
    }
    
    /**
     * Reads the distinct enabled values and returns true only when exactly one distinct value
     * exists and it is "0". An empty table gives zero rows and so false, and a mix of "0" and "1"
     * gives two rows and also false.
     */
    public boolean finishAllScheduledNotifications(){
    	mOpenCounter += 1 ;
    	
    	SQLiteDatabase db =  this.getWritableDatabase();
    	
    	Boolean allScheduledNotificationsAreDisabled = false;
    	String selectQuery = "SELECT DISTINCT " + SCHEDULED_NOTIFICATION_IS_ENABLED + " FROM " + TABLE_SCHEDULED_NOTIFICATION;
		
    	Cursor cursor = db.rawQuery(selectQuery, null);    	
    	cursor.moveToFirst();
    	
		if (cursor.getCount() == 1 && cursor.getString(0).matches("0")){
			allScheduledNotificationsAreDisabled = true;
		}else{
			allScheduledNotificationsAreDisabled = false;
		}
		
		cursor.close();
    	
    	mOpenCounter -= 1;
		if (mOpenCounter == 0) db.close();
		
    	return allScheduledNotificationsAreDisabled;
    }
    
    /**
     * Returns true when no row has a time at or after now, which includes an empty table. The
     * comparison is between text values and orders correctly because the fixed-width fields run
     * from year down to seconds; for example "10:05:00" sorts before "10:30:00".
     */
    public boolean allScheduledNotificaitonsExpired(){
    	mOpenCounter += 1;
    
    	SQLiteDatabase db =  this.getWritableDatabase();
    	
    	Boolean allPostAreExpired = false;
    	
    	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    	Date currentDate = new Date();
    	
    	String[] args = {dateFormat.format(currentDate)};
    	String selectQuery = "SELECT * FROM " + TABLE_SCHEDULED_NOTIFICATION + " WHERE " + SCHEDULED_DATETIME_AT + " >= ?";
    	
    	Cursor cursor = db.rawQuery(selectQuery, args);
    	cursor.moveToFirst();
    	
    	if (cursor.getCount() >= 1){
    		allPostAreExpired = false;
    	}else{
    		allPostAreExpired = true;
    	}
    	
    	cursor.close();
    	
    	mOpenCounter -= 1;
		if (mOpenCounter == 0) db.close();
    	
		return allPostAreExpired;
    }
    
    /**
     * Drops and recreates the table, deleting every row. clearNotificationID calls this while its
     * own handle is open, and the counter keeps that handle from being closed here.
     */
    public void resetScheduledNotificationTables(){
    	mOpenCounter +=1;
    	SQLiteDatabase db = this.getWritableDatabase();     	
    	db.execSQL("DROP TABLE IF EXISTS " + TABLE_SCHEDULED_NOTIFICATION);
		onCreate(db);		
    	mOpenCounter -= 1;
		if (mOpenCounter == 0) db.close();
    }
    
    /**
     * Unlike resetScheduledNotificationTables, this does not recreate the table, and nothing else
     * in this class does except onCreate and onUpgrade.
     */
    public void dropScheduledNotificationTables(){
    	mOpenCounter +=1;
    	SQLiteDatabase db = this.getWritableDatabase();     	
    	db.execSQL("DROP TABLE IF EXISTS " + TABLE_SCHEDULED_NOTIFICATION);
    	mOpenCounter -= 1;
		if (mOpenCounter == 0) db.close();
    }
    
}
