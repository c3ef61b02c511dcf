/*
 * Wraps the Parse Post class: each typed getter or setter maps one field name to a get or put
 * call, while the counters and the rsvp and comments relations are only read here. The same class
 * also serves as an unsaved header row in hangout lists, told apart by isHeader. It also carries
 * per-device RSVP, approve and bojio flags that live only in this object.
 */
package my.solrotor.parse.subclass;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseRelation;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * A post: a hangout, status, check-in or photos. The RSVP, approve and bojio flags and the header
 * category are kept on the device only and never saved.
 */
@ParseClassName("Post")
public class Post extends ParseObject {

	/**
	 * Non-null only for header rows made by the one-argument constructor.
	 */
	private String hangoutCategory;
	private boolean rsvp, approved, bojioed;

	/**
	 * Parse builds fetched posts through this no-argument constructor, so those are never headers.
	 */
	public Post() {
	}

	/** A header row of a hangout list, "upcoming" or "others"; not a real post. */
	public Post(String category) {
		hangoutCategory = category;
	}

	public boolean isHeader() {
		return hangoutCategory != null;
	}

	public String getHangoutCategory() {
		return hangoutCategory;
	}

	public void setType(String type) {
		put("type", type);
	}

	public String getType() {
		return getString("type");
	}

	public User getUserId() {
		return (User) getParseUser("userId");
	}

	public void setUserId(User user) {
		put("userId", user);
	}

	public String getEventName() {
		return getString("eventName");
	}

	public void setEventName(String eventName) {
		put("eventName", eventName);
	}

	public Date getDateFrom() {
		return getDate("dateFrom");
	}

	public void setDateFrom(Date dateFrom) {
		put("dateFrom", dateFrom);
	}

	public JSONObject getLocation() {
		return getJSONObject("location");
	}

	public void setLocation(JSONObject location) {
		put("location", location);
	}

	public String getContent() {
		return getString("content");
	}

	public void setContent(String content) {
		put("content", content);
	}

	public void setTaggedContent(String taggedContent) {
		put("taggedContent", taggedContent);
	}

	public void setCheckin(JSONObject checkin) {
		put("checkin", checkin);
	}

	public boolean isPublicEvent() {
		return getBoolean("publicEvent");
	}

	public void setPublicEvent(boolean publicEvent) {
		put("publicEvent", publicEvent);
	}

	/**
	 * Null when the post has no buddies field; otherwise the stored list of users.
	 */
	public List<User> getBuddies() {
		return getList("buddies");
	}

	/**
	 * Copies the array into an ArrayList before storing it; a null array throws
	 * NullPointerException.
	 */
	public void setBuddies(User[] buddies) {
		put("buddies", new ArrayList<User>(Arrays.asList(buddies)));
	}

	public JSONArray getPhoto() {
		return getJSONArray("photo");
	}

	public void setPhoto(ParseFile[] photos) {
		put("photo", new ArrayList<ParseFile>(Arrays.asList(photos)));
	}

	/**
	 * Each count reads 0 while its field is unset, as getInt does for missing keys.
	 */
	public int getCommentsCount() {
		return getInt("commentsCount");
	}

	public int getApproveCount() {
		return getInt("approveCount");
	}

	public int getBojioCount() {
		return getInt("bojioCount");
	}

	/**
	 * A relation handle used to query or add comments, not a loaded list.
	 */
	public ParseRelation<Comment> getComments() {
		return getRelation("comments");
	}

	/**
	 * The relation of users who RSVPed; isRSVP below is unrelated to it and reads only the local
	 * flag.
	 */
	public ParseRelation<User> getRSVP() {
		return getRelation("rsvp");
	}

	public int getRSVPCount() {
		return getInt("rsvpCount");
	}

	public String getBadgeURL() {
		return getString("badgeURL");
	}

	/**
	 * Local flag only: nothing here saves or loads it, so it starts false on every fetched post.
	 */
	public boolean isRSVP() {
		return rsvp;
	}

	public void setRSVP(boolean rsvp) {
		this.rsvp = rsvp;
	}

	public boolean isApproved() {
		return approved;
	}

	public void setApproved(boolean approved) {
		this.approved = approved;
	}

	public boolean isBojioed() {
		return bojioed;
	}

	public void setBojioed(boolean bojioed) {
		this.bojioed = bojioed;
	}
}
