/*
 * Carries the hangout lists, banner list, past-hangout flag and error code from the hangouts
 * task's worker thread to its listener as one object.
 */
package my.solrotor.asynctask;

import java.util.ArrayList;

import my.solrotor.parse.subclass.Banner;
import my.solrotor.parse.subclass.Post;

/**
 * Wrapper is a single object which wraps hangout data and banner data,
 * since AsyncTask can only pass ONE object from doInBackground to return.
 */
class Wrapper {
	
	/**
	 * Each list starts empty, and setters store the given reference without copying.
	 */
	private ArrayList<Post> hangouts = new ArrayList<Post>();
	private ArrayList<Post> moreHangouts = new ArrayList<Post>();
	private ArrayList<Banner> banners = new ArrayList<Banner>();
	/**
	 * Stays false unless the task saw a positive past-hangout count.
	 */
	private Boolean havePastHangouts = false;
	
	/**
	 * Zero means no error; the task sets NO_INTERNET_CONNECTION (-1) when either cloud call fails
	 * to connect.
	 */
	private int errorCode = 0;


	public ArrayList<Post> getHangouts() {
		return hangouts;
	}
	public void setHangouts(ArrayList<Post> hangouts) {
		this.hangouts = hangouts;
	}
	public ArrayList<Post> getMoreHangouts() {
		return moreHangouts;
	}
	public void setMoreHangouts(ArrayList<Post> moreHangouts) {
		this.moreHangouts = moreHangouts;
	}
	public Boolean havePastHangouts() {
		return havePastHangouts;
	}
	public void setHavePastHangouts(Boolean havePastHangouts) {
		this.havePastHangouts = havePastHangouts;
	}
	public ArrayList<Banner> getBanners() {
		return banners;
	}
	public void setBanners(ArrayList<Banner> banners) {
		this.banners = banners;
	}
	public int getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}	
}
