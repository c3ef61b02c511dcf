/*
 * Turns each venue JSON string into a list row showing its name, address, distance in kilometres
 * and a circular photo. getView reuses rows through a ViewHolder kept in the row's tag and parses
 * the row's string with JSONParser on every bind.
 */
package my.solrotor.module.explore;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;

import my.solrotor.R;
import my.solrotor.util.JSONParser;
import my.solrotor.util.PhotoCircleTransform;

import org.json.JSONException;
import org.json.JSONObject;

public class FoursquareVenueAdapter extends ArrayAdapter<String> {
	private static final String TAG = "FoursquareVenueAdapter";

	private Context context;
	/**
	 * Holds the same list given to the superclass, so the row count ArrayAdapter reports matches
	 * the items read here.
	 */
	private ArrayList<String> venues = new ArrayList<String>();
	private boolean isOffPeak = false;

	public FoursquareVenueAdapter(Context context, ArrayList<String> _venues) {
		super(context, 0, _venues);
		this.context = context;
		this.venues = _venues;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A new row is inflated and its views cached in its tag; a recycled row returns its cached
		// holder, so findViewById runs once per row view.
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.explore_rowview_foursquare_venue, parent, false);

			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_address = (TextView) convertView
					.findViewById(R.id.tv_address);
			holder.tv_distance = (TextView) convertView
					.findViewById(R.id.tv_distance);
			holder.imgv_pic = (ImageView) convertView
					.findViewById(R.id.imgv_pic);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String venueStr = venues.get(position);

		JSONParser parsedJson = new JSONParser(context,
				convertToJSONObj(venueStr));

		// The parser's distance string is scaled by 0.001, so "1234" becomes 1.234; a non-numeric
		// string makes parseDouble throw NumberFormatException.
		double distanceKm = Double
				.parseDouble(parsedJson.getVenueDistance()) * 0.001;
		// The pattern keeps at least one integer digit and exactly two decimals: 1.234 prints as
		// "1.23km" and 0.5 as "0.50km".
		DecimalFormat twoDecimal = new DecimalFormat("0.00km");
		String distanceFormatted = twoDecimal.format(distanceKm);

		String url = "";
		if (isOffPeak) {
			url = parsedJson.getOffPeakVenueImgUrl();
		} else {
			url = parsedJson.getVenueImgUrl("200x200");
		}

		holder.tv_name.setText(parsedJson.getVenueName());
		
		if (isOffPeak) {
			holder.tv_address.setText(parsedJson.getOffPeakVenueAddress(false));
		} else {
			holder.tv_address.setText(parsedJson.getVenueAddress(false));
		}
		
		holder.tv_distance.setText(distanceFormatted);
		// The image is loaded, cropped to a circle, only when a URL is present. Without one, a
		// null load cancels any earlier load and clears the row's image.
		if (!url.equals("")) {
			Picasso.with(context).load(url)
					.transform(new PhotoCircleTransform()).into(holder.imgv_pic);
		} else {
			Picasso.with(context).load((String) null).into(holder.imgv_pic);
		}

		return convertView;
	}

	/**
	 * Returns null when the string is not valid JSON; the exception is only printed.
	 */
	private JSONObject convertToJSONObj(String json) {
		JSONObject obj = null;
		try {
			obj = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Caches a row's four views so recycled rows skip the lookups.
	 */
	private static class ViewHolder {
		TextView tv_name;
		TextView tv_address;
		TextView tv_distance;
		ImageView imgv_pic;
	}

}
