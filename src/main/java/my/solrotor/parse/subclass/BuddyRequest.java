/*
 * Holds the two user pointers of a buddy request, fromWho as the sender and toWho as the receiver,
 * stored as Parse fields and read back cast to User.
 */
package my.solrotor.parse.subclass;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/** A request from one user to another to become buddies. */
@ParseClassName("BuddyRequest")
public class BuddyRequest extends ParseObject {

	public User getFromWho() {
		return (User) getParseUser("fromWho");
	}

	public void setFromWho(User user) {
		put("fromWho", user);
	}

	public User getToWho() {
		return (User) getParseUser("toWho");
	}

	public void setToWho(User user) {
		put("toWho", user);
	}
}
