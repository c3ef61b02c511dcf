/*
 * Callback type whose one method receives fetched JSON as a string.
 */
package my.solrotor.util;

public interface OnJSONFetchCompleted {
	void OnJSONFetchCompleted(String json);
}
