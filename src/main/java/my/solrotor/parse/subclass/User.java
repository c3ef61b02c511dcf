/*
 * Wraps the Parse _User class with typed accessors for profile fields, counters and the friends
 * and following relations. The same class also stands for header rows in user lists, marked by a
 * non-null category. It also holds list state such as selection or buddy status, which lives only
 * in fields of this object.
 */
package my.solrotor.parse.subclass;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import org.json.JSONArray;

/**
 * A Solrotor user (_User). The selection, buddy, request and follow flags and the header category
 * are kept on the device only and never saved.
 */
@ParseClassName("_User")
public class User extends ParseUser {

	/**
	 * Set only by the one-argument constructor; isHeader keys on it.
	 */
	private String userCategory;
	private boolean selected, buddy, buddyRequested, followed;

	/**
	 * No-argument constructor for the users Parse creates on fetch or login; these are never
	 * headers.
	 */
	public User() {
	}

	/** A header row of a user list, e.g. "friends" or "nonfriends"; not a real user. */
	public User(String category) {
		userCategory = category;
	}

	public boolean isHeader() {
		return userCategory != null;
	}

	public String getUserCategory() {
		return userCategory;
	}

	public String getName() {
		return getString("name");
	}

	public void setName(String name) {
		put("name", name);
	}

	public String getStatus() {
		return getString("status");
	}

	public void setStatus(String status) {
		put("status", status);
	}

	public String getRank() {
		return getString("rank");
	}

	public void setRank(String rank) {
		put("rank", rank);
	}

	public void setTitle(String title) {
		put("title", title);
	}

	public ParseFile getPhoto() {
		return getParseFile("photo");
	}

	/**
	 * Relations give query and add handles, not loaded lists of users.
	 */
	public ParseRelation<User> getFriends() {
		return getRelation("friends");
	}

	public ParseRelation<User> getFollowing() {
		return getRelation("following");
	}

	public JSONArray getRings() {
		return getJSONArray("rings");
	}

	/**
	 * Reads false when the field is unset.
	 */
	public boolean isProfileIsPrivate() {
		return getBoolean("profileIsPrivate");
	}

	public void setProfileIsPrivate(boolean isPrivate) {
		put("profileIsPrivate", isPrivate);
	}

	/**
	 * Counts read 0 when unset; this class has no setters for them.
	 */
	public int getFollowersCount() {
		return getInt("followersCount");
	}

	public int getFriendsCount() {
		return getInt("friendsCount");
	}

	public boolean isAllowPublicPost() {
		return getBoolean("allowPublicPost");
	}

	/**
	 * The list-state flags below all start false and are never written to Parse.
	 */
	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isBuddy() {
		return buddy;
	}

	public void setBuddy(boolean buddy) {
		this.buddy = buddy;
	}

	public boolean isBuddyRequested() {
		return buddyRequested;
	}

	public void setBuddyRequested(boolean buddyRequested) {
		this.buddyRequested = buddyRequested;
	}

	public boolean isFollowed() {
		return followed;
	}

	public void setFollowed(boolean followed) {
		this.followed = followed;
	}
}
