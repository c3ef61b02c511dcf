/*
 * Holds the relationship map and user fetched for one buddy, so both return as a single background
 * result; a failed fetch leaves its field null.
 */
package my.solrotor.asynctask;

import java.util.Map;

import my.solrotor.parse.subclass.User;

class BuddyProfile {
	
	public Map<String, Boolean> buddyRelationship;
	public User buddy;
	
	public void setBuddyRelationship(Map<String, Boolean> buddyRelationship) {
		this.buddyRelationship = buddyRelationship;
	}
	public Map<String, Boolean> getBuddyRelationship() {
		return buddyRelationship;
	}	
	public void setBuddy(User buddy) {
		this.buddy = buddy;
	}	
	public User getBuddy() {
		return buddy;
	}
}
