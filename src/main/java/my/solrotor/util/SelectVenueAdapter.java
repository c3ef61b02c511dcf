/*
 * ArrayAdapter that turns each venue JSON string into a list row, using one of two row layouts.
 * getItemViewType parses the string to choose the custom-location layout or the Foursquare layout,
 * and getViewTypeCount reports two types so the ListView only hands back a recycled row of the
 * matching layout. getView inflates or reuses a row, caches its child views in a ViewHolder tag,
 * fills name, address, distance and picture, and sets a button that opens the venue's detail
 * screen. The list is held by reference, so the owner's changes show after notifyDataSetChanged.
 */
package my.solrotor.util;

import android.content.Context;
import android.content.Intent;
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
import my.solrotor.module.explore.FoursquareVenueInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectVenueAdapter extends ArrayAdapter<String> {
	
	private static final String TAG = "SelectVenueAdapter";
	
	private static final int VIEW_TYPE_CUSTOM_LOCATION = 0;
	private static final int VIEW_TYPE_FOURSQUARE_LOCATION = 1;

	private Context context;
	private ArrayList<String> venues = new ArrayList<String>();
	
	public SelectVenueAdapter(Context context, ArrayList<String> venues) {
		super(context, 0, venues);
		this.context = context;
		// Keeps the caller's list rather than a copy, so this adapter and its owner read and write
		// the same items.
		this.venues = venues;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the number of distinct values getItemViewType returns, here the two VIEW_TYPE
		// constants, or recycled rows could come back with the wrong layout.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {

		String venueStr = venues.get(position);
		JSONObject venue = convertToJSONObj(venueStr);
		JSONParser parsedJson = new JSONParser(context, venue);

		int viewType;
		// The row type follows the parser's judgement of the JSON, not the row's position.
		if (parsedJson.isCustomLocation()) {
			viewType = VIEW_TYPE_CUSTOM_LOCATION;
		} else {
			viewType = VIEW_TYPE_FOURSQUARE_LOCATION;
		}
		
		return viewType;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new holder is filled only when a row is inflated; for a reused row it is replaced by
		// the holder stored in that row's tag.
		ViewHolder holder = new ViewHolder();

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int viewType = getItemViewType(position);
		
		if (convertView == null) {
			switch (viewType) {
				case VIEW_TYPE_CUSTOM_LOCATION:
					convertView = inflater.inflate(R.layout.rowview_textview, parent, false);
					holder.tv = (TextView) convertView.findViewById(R.id.tv);
					break;
				// default for jio that is tagged to a foursquare location
				case VIEW_TYPE_FOURSQUARE_LOCATION:
				default:
					convertView = inflater.inflate(R.layout.rowview_select_venue, parent, false);
					holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
					holder.tv_address = (TextView) convertView.findViewById(R.id.tv_address);
					holder.tv_distance = (TextView) convertView.findViewById(R.id.tv_distance);
					holder.imgv_pic = (ImageView) convertView.findViewById(R.id.imgv_pic);
					holder.imgv_jio = (ImageView) convertView.findViewById(R.id.imgv_jio);
					break;
			}
			// The tag ties the holder to its row, so later reuse skips every findViewById call.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The JSON is parsed again here because getItemViewType keeps no parsed result.
		final String venueStr = venues.get(position);
		JSONObject venue = convertToJSONObj(venueStr);
		JSONParser parsedJson = new JSONParser(context, venue);
		
		switch (viewType) {
			case VIEW_TYPE_CUSTOM_LOCATION:
				holder.tv.setText(context.getResources().getString(R.string.indicate_custom_location)
						.replace("VENUE", parsedJson.getVenueName()));
				break;
			case VIEW_TYPE_FOURSQUARE_LOCATION:
			default:
				// distance is given in metres
				double distanceKm = Double.parseDouble(parsedJson.getVenueDistance()) * 0.001;

				// The letters k and m are not special in a DecimalFormat pattern, so they appear
				// as a literal suffix. For example, 1234 metres gives 1.234, which prints as
				// "1.23km".
				DecimalFormat df = new DecimalFormat("0.00km");
				String distanceFormatted = df.format(distanceKm);
				String url = parsedJson.getVenueImgUrl("200x200");
				
				holder.tv_name.setText(parsedJson.getVenueName());
				holder.tv_address.setText(parsedJson.getVenueAddress(false));
				holder.tv_distance.setText(distanceFormatted);
				
				// With an empty URL a null load cancels any earlier load and clears the image, so
				// a recycled row shows no other venue's picture.
				if (!url.equals(""))
					Picasso.with(context)
						.load(url)
						.transform(new PhotoCircleTransform())
						.into(holder.imgv_pic);
				else
					Picasso.with(context).load((String) null).into(holder.imgv_pic);
				
						
				// The listener is set again on every bind so that a recycled row opens the venue
				// it now shows, not the one it showed earlier.
				holder.imgv_jio.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// go to more info page
						Intent i = new Intent(context, FoursquareVenueInfo.class);
						i.putExtra("venue_json", venueStr);
						context.startActivity(i);
					}
				});
									
		}
			
		return convertView;
	}
	
	/**
	 * Returns null when the string is not valid JSON, and that null is then passed on to
	 * JSONParser.
	 */
	private JSONObject convertToJSONObj(String str) {
		JSONObject venueObj = null;
		try {
			venueObj = new JSONObject(str);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return venueObj;
	}
	
	/**
	 * tv is filled only for custom-location rows; the other five fields are filled only for
	 * Foursquare rows.
	 */
	private static class ViewHolder {
		TextView tv;
		TextView tv_name;
		TextView tv_address;
		TextView tv_distance;
		ImageView imgv_jio;
		ImageView imgv_pic;
	}

}
