/*
 * A Parse object of the Banner class whose getters read its "url" text and "image" file fields.
 */
package my.solrotor.parse.subclass;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;

/** A banner of the Hangout tab: its image and the link a tap opens. */
@ParseClassName("Banner")
public class Banner extends ParseObject {

	public String getUrl() {
		return getString("url");
	}

	public ParseFile getImage() {
		return getParseFile("image");
	}
}
