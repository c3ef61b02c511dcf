/*
 * A Parse Comment row: the message text and its tagged form, the commenting user, a type and a
 * pointer to the commented post, all set through put and saved by the caller.
 */
package my.solrotor.parse.subclass;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/** A comment on a post. The server adds a saved comment to its post's comments. */
@ParseClassName("Comment")
public class Comment extends ParseObject {

	public String getMessage() {
		return getString("message");
	}

	public void setMessage(String message) {
		put("message", message);
	}

	public void setTaggedMessage(String taggedMessage) {
		put("taggedMessage", taggedMessage);
	}

	public User getUserId() {
		return (User) getParseUser("userId");
	}

	public void setUserId(User user) {
		put("userId", user);
	}

	public void setType(String type) {
		put("type", type);
	}

	/**
	 * Stores a pointer to the post, not a copy of its fields.
	 */
	public void setPostId(Post post) {
		put("postId", post);
	}
}
