/*
 * Reads fields out of one JSONObject given at construction: venue and event objects, plus whole
 * venue-list responses from Foursquare and from the off-peak source. Each getter checks its keys
 * with has() and returns a default when they are absent: empty string for most text, "0" for
 * distance, "-" for opening hours, null for coordinates, and an empty list for lists. Most getters
 * catch and print exceptions, so a malformed value usually yields the default, or for lists the
 * entries gathered before the failure. Only getVenueId also shows a Toast.
 */
package my.solrotor.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class JSONParser {
	private static final String TAG = "JSONParser";
	private JSONObject jsonObj;
	private String json = "";
	/**
	 * Used only by the error Toast in getVenueId.
	 */
	private Context context;

	public JSONParser(Context context, JSONObject jsonObj) {
		this.context = context;
		this.jsonObj = jsonObj;
	}

	public String getVenueId() {
		String id = "";
		try {
			if (jsonObj.has("id")) {
				id = jsonObj.getString("id");
			}
		} catch (Exception e) {
			Toast.makeText(context, "Error while parsing Venue JSON",
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}

		return id;
	}

	/**
	 * Requires a top-level status of "200"; getString also turns a numeric 200 into that text.
	 * Each entry of result.data is stored as its JSON text, and an entry that is not an object
	 * throws a caught cast error, leaving the entries added so far.
	 */
	public ArrayList<String> getOffPeakVenues() {
		ArrayList<String> venues = new ArrayList<String>();
		try {
			if (jsonObj.has("status")
					&& jsonObj.getString("status").equals("200")) {
				if (jsonObj.has("result")) {
					JSONObject result = jsonObj.getJSONObject("result");
					if (result.has("data")) {
						JSONArray datas = result.getJSONArray("data");

						for (int i = 0; i < datas.length(); i++) {
							JSONObject data = (JSONObject) datas.get(i);
							venues.add(data.toString());
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return venues;
	}

	/**
	 * Lists only the first group's items, and only items that contain a venue. Each venue gets a
	 * "type" of "Foursquare" before it is serialized, so every entry carries its source.
	 */
	public ArrayList<String> getFoursquareVenues() {
		ArrayList<String> venues = new ArrayList<String>();
		try {
			String code = "";
			// Get Status Code
			if (jsonObj.has("meta")) {
				JSONObject meta = jsonObj.getJSONObject("meta");
				if (meta.has("code")) {
					code = meta.getString("code");
				}
			}

			// Only list venue when code reponse is 200
			if (code.equals("200")) {
				if (jsonObj.has("response")) {
					JSONObject response = jsonObj.getJSONObject("response");
					if (response.has("groups")) {
						JSONArray groups = response.getJSONArray("groups");
						if (groups.length() > 0) { 
							if (groups.getJSONObject(0).has("items")) {
								JSONArray items = groups.getJSONObject(0)
										.getJSONArray("items");
								for (int i = 0; i < items.length(); i++) {
									JSONObject item = (JSONObject) items.get(i);
									if (item.has("venue")) {
										JSONObject venue = item.getJSONObject("venue");										
										venue.put("type", "Foursquare");
										venues.add(venue.toString());
									}
								}
							}
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return venues;
	}

	public String getVenueDistance() {
		String distance = "0";

		try {
			if (jsonObj.has("location")) {
				JSONObject location = jsonObj.getJSONObject("location");
				if (location.has("distance")) {
					distance = location.getString("distance");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return distance;
	}

	/**
	 * Reads lat and lng from the top level, unlike getVenueLatLng, which reads them from a nested
	 * location. It returns null when either key is missing or not numeric.
	 */
	public LatLng getOffPeakLatLng() {
		LatLng locationLatLng = null;
		String lat;
		String lng;
		try {
			if (jsonObj.has("lat") && jsonObj.has("lng")) {
				lat = jsonObj.getString("lat");
				lng = jsonObj.getString("lng");
				locationLatLng = new LatLng(Double.valueOf(lat), Double.valueOf(lng));
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return locationLatLng;

	}

	/**
	 * Returns null unless the location object has both lat and lng.
	 */
	public LatLng getVenueLatLng() {
		LatLng locationLatLng = null;
		String lat = "";
		String lng = "";
		try {
			if (jsonObj.has("location")) {
				JSONObject location = jsonObj.getJSONObject("location");
				if (location.has("lat")) {
					lat = location.getString("lat");
				}
				if (location.has("lng")) {
					lng = location.getString("lng");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!lat.equals("") && !lng.equals("")){
			locationLatLng = new LatLng(Double.valueOf(lat), Double.valueOf(lng));
		}
		
		return locationLatLng;
	}

	public String getVenueName() {
		String name = "";
		try {
			if (jsonObj.has("name")) {
				name = jsonObj.getString("name");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return name;
	}

	public boolean isCustomLocation() {
		boolean isCustomLocation = false;
		try {
			if (jsonObj.has("type")) {

				String type = jsonObj.getString("type");
				// The match ignores case, so "customlocation" also counts.
				if (type.equalsIgnoreCase("CustomLocation")) {
					isCustomLocation = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isCustomLocation;
	}

	public String getVenueOpeningHour() {
		String hour = "-";
		try {
			if (jsonObj.has("hours")) {
				JSONObject hours = jsonObj.getJSONObject("hours");
				if (hours.has("status")) {
					hour = hours.getString("status");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return hour;
	}

	/**
	 * With isComplete, the formattedAddress lines are joined, each followed by ", ", and the final
	 * separator is cut; for example ["A", "B"] gives "A, B, " and then "A, B". An empty array
	 * makes the substring call throw, which is caught, so "" is returned. Without isComplete, only
	 * the single address field is used.
	 */
	public String getVenueAddress(boolean isComplete) {

		String address = "";
		try {
			if (jsonObj.has("location")) {
				JSONObject location = jsonObj.getJSONObject("location");
				if (isComplete) {
					if (location.has("formattedAddress")) {
						JSONArray formattedAddress = location
								.getJSONArray("formattedAddress");
						for (int i = 0; i < formattedAddress.length(); i++) {
							address += formattedAddress.getString(i) + ", ";
						}

						address = address.substring(0, address.length() - 2);
					}
				} else {
					if (location.has("address")) {
						address = location.getString("address");
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return address;
	}

	public String getOffPeakVenueAddress(boolean isComplete) {

		String address = "";
		try {
			if (jsonObj.has("address1")) {      				
				address = jsonObj.getString("address1");
				// address2 is appended only for the complete form and only when address1 exists.
				if (isComplete && jsonObj.has("address2")){
					address += ", " + jsonObj.getString("address2");
				}
									
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return address;
	}

	public String getOffPeakVenueImgUrl() {

		String imgUrl = "";
		try {
			if (jsonObj.has("images")) {
				JSONObject images = jsonObj.getJSONObject("images");
				if (images.has("thumbnail")) {
					imgUrl = images.getString("thumbnail");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return imgUrl;
	}

	/**
	 * Uses only the first featured photo and builds the URL as prefix, then size, then suffix;
	 * prefix "P", size "S" and suffix "X" give "PSX". A photo missing either part leaves the
	 * result empty.
	 */
	public String getVenueImgUrl(String imgSize) {
		String imgUrl = "";
		try {
			if (jsonObj.has("featuredPhotos")) {
				JSONObject featuredPhotos = jsonObj
						.getJSONObject("featuredPhotos");
				if (featuredPhotos.has("items")) {
					JSONArray items = featuredPhotos.getJSONArray("items");
					if (items.length() > 0) {
						// Only Select First Result
						if (items.getJSONObject(0).has("prefix")
								&& items.getJSONObject(0).has("suffix")) {
							JSONObject photoDetail = items.getJSONObject(0);
							imgUrl = photoDetail.getString("prefix")
									+ imgSize + photoDetail.getString("suffix");
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return imgUrl;
	}

	/**
	 * Expects bestPhoto directly on this object, whereas getBestVenueImgUrl expects it under
	 * response.venue. A missing prefix or suffix throws before the assignment, so "" is returned.
	 */
	public String getBestPhotoUrl(String imgSize) {

		String imgUrl = "";
		try {
			if (jsonObj.has("bestPhoto")) {
				JSONObject bestPhoto = jsonObj.getJSONObject("bestPhoto");
				imgUrl = bestPhoto.getString("prefix") + imgSize
						+ bestPhoto.getString("suffix");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return imgUrl;
	}

	public String getBestVenueImgUrl(String imgSize) {
		String imgUrl = "";
		JSONObject responseObj;
		JSONObject venueObj;
		try {
			if (jsonObj.has("response")) {
				responseObj = jsonObj.getJSONObject("response");
				if (responseObj.has("venue")) {
					venueObj = responseObj.getJSONObject("venue");
					if (venueObj.has("bestPhoto")) {
						JSONObject bestPhoto = venueObj
								.getJSONObject("bestPhoto");
						if (bestPhoto.has("prefix")
								&& bestPhoto.has("suffix")) {
							imgUrl = bestPhoto.getString("prefix") + imgSize
									+ bestPhoto.getString("suffix");
							Log.d(TAG, imgUrl);
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return imgUrl;
	}

	public String getEventName() {
		String eventName = "";
		try {
			if (jsonObj.has("name")) {
				eventName = jsonObj.getString("name");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return eventName;
	}

	/**
	 * The location's name, type and id are read by this and the next two getters from the same
	 * nested location object.
	 */
	public String getEventLocation() {
		String location = "";
		try {
			if (jsonObj.has("location")) {
				JSONObject locObj = jsonObj.getJSONObject("location");
				if (locObj.has("name")) {
					location = locObj.getString("name");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return location;
	}

	public String getEventLocationType() {
		String locationType = "";
		try {
			if (jsonObj.has("location")) {
				JSONObject locObj = jsonObj.getJSONObject("location");
				if (locObj.has("type")) {
					locationType = locObj.getString("type");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return locationType;
	}

	public String getEventFoursquareId() {
		String fourquareId = "";
		try {
			if (jsonObj.has("location")) {
				JSONObject locObj = jsonObj.getJSONObject("location");
				if (locObj.has("id")) {
					fourquareId = locObj.getString("id");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fourquareId;
	}

	public String getEventNotes() {
		String notes = "";
		try {
			if (jsonObj.has("notes")) {
				notes = jsonObj.getString("notes");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return notes;
	}
	/**
	 * Returned as the raw text found; nothing here parses it.
	 */
	public String getEventTime() {
		String time = "";
		try {
			if (jsonObj.has("time")) {
				time = jsonObj.getString("time");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return time;
	}

}
