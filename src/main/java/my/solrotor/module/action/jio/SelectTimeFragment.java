/*
 * A fragment that lets the user pick a hangout date and time with a date picker and a time picker.
 * Each change to either picker rebuilds one Calendar from both pickers, with seconds and
 * milliseconds zeroed, and reports the resulting Date to the host activity. An optional "selected
 * time" argument presets the pickers. The pickers are made visible 500 ms after the activity is
 * created, and hidden again when the view is destroyed.
 */
package my.solrotor.module.action.jio;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import my.solrotor.R;

public class SelectTimeFragment extends Fragment implements DatePicker.OnDateChangedListener,TimePicker.OnTimeChangedListener{

	/**
	 * Reused on every change; it holds the last combined date and time taken from the pickers.
	 */
	private Calendar cal;
	private DatePicker datepickerv;
	private TimePicker timepickerv;

	private Runnable dateRunnable;
	private Runnable timeRunnable;
	private Context context;
	private static final String TAG = "SelectTimeFragment";
	/**
	 * The last Date reported to the host.
	 */
	private Date hangoutDate = null;

	public interface selectTimeFragmentListener {
		public void selectedTime(Date hangoutTime);
	}

	/**
	 * Set in onAttach and called from stringDateTime, so the fragment must be attached before any
	 * picker change.
	 */
	private selectTimeFragmentListener myListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			myListener = (selectTimeFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement dataPasser"); 
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.jio_select_time, container,false);

		context = getActivity().getApplicationContext();
		cal = Calendar.getInstance();

		datepickerv = (DatePicker) v.findViewById(R.id.datepickerv);
		timepickerv = (TimePicker) v.findViewById(R.id.timepickerv);

		Bundle b = getArguments();
		if (b != null){
			if(b.containsKey("selected time")){
				String timeStr=b.getString("selected time");
				// Must match the format in which the caller wrote "selected time": Date.toString(),
				// which is English whatever the device's language.
				SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZ yyyy",Locale.US);
				try {
					hangoutDate = format.parse(timeStr);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				cal = dateToCalendar(hangoutDate);

				int year = cal.get(Calendar.YEAR);
				// Calendar months are zero-based, which is the same numbering
				// DatePicker.updateDate expects, so no adjustment is needed.
				int month = cal.get(Calendar.MONTH);
				int day = cal.get(Calendar.DAY_OF_MONTH);
				int hour=cal.get(Calendar.HOUR_OF_DAY);
				int min=cal.get(Calendar.MINUTE);
				
				datepickerv.updateDate(year, month, day);
				timepickerv.setCurrentHour(hour);
				timepickerv.setCurrentMinute(min);			
			}
		}

		// Reports the starting value at once, so the host has a time even if the user never
		// touches the pickers.
		stringDateTime();
		// Sets the same date the pickers already show and registers this fragment as the listener;
		// updateDate above ran before any listener was attached.
		datepickerv.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), this);
		timepickerv.setOnTimeChangedListener(this);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		dateRunnable = new Runnable() {
			@Override
			public void run() {
				datepickerv.setVisibility(View.VISIBLE);
			}
		};

		timeRunnable = new Runnable() {
			@Override
			public void run() {
				timepickerv.setVisibility(View.VISIBLE);
			}
		};

		// Both pickers appear 500 ms after the activity is created.
		datepickerv.postDelayed(dateRunnable, 500);
		timepickerv.postDelayed(timeRunnable, 500);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops the delayed show actions if they are still pending, so they do not run after the
		// view is gone.
		datepickerv.removeCallbacks(dateRunnable);
		timepickerv.removeCallbacks(timeRunnable);
		datepickerv.setVisibility(View.INVISIBLE);
		timepickerv.setVisibility(View.INVISIBLE);
	}

	public static Calendar dateToCalendar(Date date){ 
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}

	/**
	 * Copies the pickers into cal and reports it. For example, day 5, month index 2, hour 14 and
	 * minute 30 yield 14:30:00.000 on the 5th of the third month. getCurrentHour is 0 to 23 even
	 * when the picker shows a 12-hour clock.
	 */
	public void stringDateTime() {
		cal.set(Calendar.YEAR, datepickerv.getYear());
		cal.set(Calendar.MONTH, datepickerv.getMonth());
		cal.set(Calendar.DAY_OF_MONTH, datepickerv.getDayOfMonth());
		cal.set(Calendar.HOUR_OF_DAY, timepickerv.getCurrentHour());
		cal.set(Calendar.MINUTE, timepickerv.getCurrentMinute());
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		hangoutDate = cal.getTime();
		myListener.selectedTime(hangoutDate);
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
		stringDateTime();
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		stringDateTime();		
	}
}
