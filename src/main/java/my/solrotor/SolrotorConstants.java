/*
 * Holds the app-wide constants shared across screens: keys for a preference and for intent extras,
 * table and list names, tab titles, notice strings, server function names, buzz and post type
 * values, and list header texts. Code matches these string values with equals, and case matters:
 * FEEDS "feeds" and TAB_TITTLE_FEEDS "Feeds" are different values. Each String field is a
 * compile-time constant, inlined into every class that reads it, so changing a value needs those
 * classes recompiled.
 */
package my.solrotor;

public class SolrotorConstants {
	/**
	 * A boxed Boolean is not a compile-time constant, so readers fetch it at run time rather than
	 * inlining it; it unboxes when used in a condition.
	 */
	public static final Boolean ENABLE_PROFILE_PRIVACY = true;
	
	/********** My Shared Preference Key******************************/
	public static final String PREFERENCE_KEY_IS_NEW_USER = "is new user?";
	/********** Table Name *****************************/
	public static final String BUDDIES = "friends";
	/**
	 * BUDDIES and FRIENDS hold the same string "friends", so equals matches both of them.
	 */
	public static final String NON_FRIENDS = "nonfriends";
	public static final String BANNERS = "banners";
	public static final String BUDDIES_REQUEST = "requested";
	public static final String FEEDS = "feeds";
	public static final String BUZZ = "buzz";
	public static final String FRIENDS = "friends";
	/**
	 * The hangout list names are lower-case identifiers, separate from the capitalised header
	 * texts further down, such as "upcoming" against "Upcoming".
	 */
	public static final String HANGOUT_RSVPED = "rsvped";
	public static final String HANGOUT_MORE = "more";
	public static final String HANGOUT_PAST = "past";
	public static final String HANGOUT_UPCOMING = "upcoming";
	public static final String HANGOUT_OTHERS = "others";

	/*********Tab Title *******************************/
	public static final String TAB_TITTLE_HANGOUT = "Hangout";
	/**
	 * MainActivity.createTab shows these strings as the tab titles, so the "!" in Explore appears
	 * on screen.
	 */
	public static final String TAB_TITTLE_EXPLORE = "Explore!";
	public static final String TAB_TITTLE_BUZZ = "Buzz";
	public static final String TAB_TITTLE_PROFILE = "Profile";
	public static final String TAB_TITTLE_FEEDS = "Feeds";

	
	/********** UserGuide message to identify the sources which call JioReview***********************/
	public static final String IDENTIFIER = "Identify the sources which call JioReview";
	/**
	 * Both strings are plain sentences used as data; editing either one changes every comparison
	 * made against it.
	 */
	public static final String REVIEW_UNPUBLISHED_HANGOUT = "review unpublished hangout";

	/********** Intent Key and Data Transfer **************************/
	public static final String INTENT_KEY_POST_ID = "post id";
	/**
	 * Extra keys must be identical on the sending and receiving side. A mismatched key reads back
	 * as null or the getter's default. The spellings are mixed ("buddy_id", "FOCUS_COMMENT_VIEW",
	 * "SkipFindBuddies") and must be kept exactly.
	 */
	public static final String INTENT_KEY_POST_TYPE = "post type";
	public static final String INTENT_KEY_HANGOUT_ID = "hangout object id";
	public static final String INTENT_KEY_BUDDY_ID = "buddy_id";
	public static final String INTENT_KEY_FOURSQUARE_ID = "foursquare_id";
	public static final String INTENT_KEY_SELECTED_INVITEES = "Selected invitees";
	public static final String INTENT_KEY_SELECTED_INVITEES_IDS = "selected invitees ids";
	public static final String INTENT_KEY_SELECTED_INVITEES_NAMES = "selected invitees names";
	public static final String INTENT_KEY_SELECTED_TIME = "selected time";
	public static final String INTENT_KEY_COMMENT_COUNT = "comment count";
	public static final String INTENT_KEY_BOJIO_COUNT = "bojio count";
	public static final String INTENT_KEY_APPROVE_COUNT = "approve count";
	public static final String INTENT_KEY_FOCUS_COMMENT_VIEW = "FOCUS_COMMENT_VIEW";
	public static final String INTENT_KEY_PHOTO_URL = "photo url";
	public static final String INTENT_KEY_EVENT_NAME = "event name";
	public static final String INTENT_KEY_SELECTED_VENUE = "selected venue";
	public static final String INTENT_KEY_SELECTED_EVENT_AND_VENUE = "selected event and venue";
	public static final String INTENT_KEY_NOTES = "notes";
	public static final String INTENT_KEY_SHARE_TO_FACEBOOK = "share to facebook";
	public static final String INTENT_KEY_EDITABLE_HANGOUT_ID = "editable hangout id";
	public static final String INTENT_KEY_VENUE_JSON = "venue_json";
	public static final String INTENT_KEY_BANNER_JIO_JSON = "banner_jio_json";	
	public static final String INTENT_REPLAY_USER_GUIDE = "replay user guide";
	public static final String INTENT_KEY_SKIP_FIND_BUDDIES = "SkipFindBuddies";

	/********** Post State ******************************************/
	public static final String NOTIFY_I_BOJIO = "I click bojio";
	/**
	 * All fourteen notice strings in this block differ from each other, so each can be told apart
	 * from the others by equals.
	 */
	public static final String NOTIFY_I_APPROVE = "I click approve";
	public static final String NOTIFY_DELETED_POST = "Post is deleted";
	public static final String NOTIFY_NEW_FOLLOW = "New follow";
	public static final String NOTIFY_NEW_PROFILE_PICTURE = "Change a new profile picture";
	public static final String NOTIFY_DELETED_HANGOUT = "Hangout is deleted";
	public static final String NOTIFY_NEW_HANGOUT = "New hangout is created";
	public static final String NOTIFY_EDITED_HANGOUT = "Hangout is edited";
	public static final String EDIT_PUBLISHED_HANGOUT = "Edit published hangout";
	public static final String SELECTED_VENUE_FOR_THIS_HANGOUT = "Venue is selected for this hangout";
	public static final String NOTIFY_RSVP_STATE = "RSVP state changed";
	public static final String SELECTED_BUDDY_FOR_THIS_HANGOUT = "Buddy is selected for this hangout";
	public static final String NOTIFY_NEW_BUDDY = "New buddy is added";
	public static final String NOTIFY_NEW_POST = "New post is created";

	/******************* Cloud Functions ****************************************************/
	public static final String FUNCTION_GET_BUZZ_AND_COUNT = "GetBuzzFeedAndCount";
	/**
	 * These names are case-sensitive strings; changing a single letter makes a different name.
	 */
	public static final String FUNCTION_GET_FEEDS = "GetFeeds";
	public static final String FUNCTION_GET_MY_FEEDS = "GetProfileActivities";
	public static final String FUNCTION_GET_MY_PHOTO = "GetProfilePhotofeeds";
	public static final String FUNCTION_GET_HANGOUTS = "GetHangouts";
	public static final String FUNCTION_GET_PAST_HANGOUTS = "GetPastHangouts";
	public static final String FUNCTION_DELETE_HANGOUT = "DeleteHangout";
	public static final String FUNCTION_RSVP_HANGOUT = "RSVPHangout";
	public static final String FUNCTION_GET_MY_BUDDIES = "GetBuddies";
	public static final String FUNCTION_GET_BANNERS = "GetBanners";
	public static final String FUNCTION_REMOVE_BUDDY = "RemoveBuddy";
	public static final String FUNCTION_ISFOLLOWED_ISBUDDY="FollowAndBuddy";
	/**
	 * The camelCase names are matched as exact strings.
	 */
	public static final String ISFOLLOWED="isFollowed";
	public static final String ISBUDDY="isBuddy";
	public static final String ISPENDINGBUDDYREQUEST="isBuddyRequested";
	public static final String FEEDS_I_APPROVED = "approved";
	public static final String FEEDS_I_BOJIOED = "bojioed";
	/**
	 * COMMENT_COUNT is "commentsCount" with an s, unlike approveCount and bojioCount; the spelling
	 * must be kept exactly.
	 */
	public static final String APPROVE_COUNT = "approveCount";
	public static final String BOJIO_COUNT = "bojioCount";
	public static final String COMMENT_COUNT = "commentsCount";
	public static final String FUNCTION_REMIND_HANGOUT = "RemindHangout";
	public static final String FUNCTION_NOTIFY_HANGOUT_UPDATED = "NotifyHangoutUpdated";
	public static final String UNREAD="unread";
	
	/********** Date Format ******************************/
	public static final String DATE_FORMAT = "ccc, MMM dd, hh:mm a";

	/*********** Function & Functional Constants **************/
	public static final String FUNCTION_RECOMMEND_FOLLOWS = "GetRecommendedFollows";
	/**
	 * These function names follow the same exact-spelling rule as the block above.
	 */
	public static final String FUNCTION_FOLLOW = "FollowUser";
	public static final String FUNCTION_UNFOLLOW = "UnFollowUser";
	public static final String FUNCTION_APPROVE_POST = "ApprovePost";
	public static final String FUNCTION_BOJIO_POST = "BojioPost";
	public static final String FUNCTION_ACCEPT_BUDDY_REQUEST = "AcceptBuddyRequest";
	public static final String FUNCTION_SEARCH_BUDDIES = "SearchBuddies";

	/******************* Buzz Types ****************************************************/
	public static final String BUZZ_TYPE_APPROVE = "approve_post";
	/**
	 * Buzz types are lower snake case; BUZZ_TYPE_POST "post" is a separate value from every
	 * POST_TYPE string.
	 */
	public static final String BUZZ_TYPE_BOJIO = "bojio_post";
	public static final String BUZZ_TYPE_COMMENT_POST = "comment_post";
	public static final String BUZZ_TYPE_POST = "post";
	public static final String BUZZ_TYPE_BUDDY_REQUEST = "buddy_request";
	public static final String BUZZ_TYPE_BUDDY_REMOVE = "buddy_removed";
	public static final String BUZZ_TYPE_BUDDY_REQUEST_ACCEPTED = "buddy_request_accepted";
	public static final String BUZZ_TYPE_HANGOUT_COMING = "hangout_coming";
	public static final String BUZZ_TYPE_HANGOUT_NOT_COMING = "hangout_not_coming";
	public static final String BUZZ_TYPE_HANGOUT_REMINDER = "hangout_reminder";
	public static final String BUZZ_TYPE_FOLLOW ="follow";
	public static final String BUZZ_TYPE_UNFOLLOW ="unfollow";

	/********** ListView Header Text ******************************************/
	public static final String HANGOUT_LISTVIEW_HEADER_PAST = "Past Hangouts";
	/**
	 * The header texts are shown to users, unlike the lower-case hangout list names above.
	 */
	public static final String HANGOUT_LISTVIEW_HEADER_UPCOMING = "Upcoming";
	public static final String HANGOUT_LISTVIEW_HEADER_MORE = "More Hangouts";		
	public static final String HANGOUT_LISTVIEW_HEADER_OTHERS = "Other Hangouts";
	
	/**************************** Post Type ****************************************/
	public static final String POST_TYPE_SPONSORED = "Sponsored";
	/**
	 * Post types are capitalised and matched exactly, including the hyphen in "Check-In" and the
	 * plural "Photos". POST_TYPE_HANGOUT holds the same string as TAB_TITTLE_HANGOUT.
	 */
	public static final String POST_TYPE_CHECKIN = "Check-In";
	public static final String POST_TYPE_STATUS = "Status";
	public static final String POST_TYPE_PHOTO = "Photos";
	public static final String POST_TYPE_HANGOUT = "Hangout";

}
