/*
 * Builds MainActivity's page fragments by position. FragmentPagerAdapter calls getItem only when
 * it has no fragment for a position yet, and it keeps the fragments it built.
 */
package my.solrotor;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import my.solrotor.module.buzz.BuzzMain;
import my.solrotor.module.explore.ExploreMain;
import my.solrotor.module.jio.JioMain;
import my.solrotor.module.profile.ProfileMain;

/** MainActivity's four pages, in the order of its tabs: Hangout, Explore, Buzz, Profile. */
public class TabsPagerAdapter extends FragmentPagerAdapter {

	public TabsPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int index) {
		switch (index) {
		case MainActivity.HANGOUT_FRAGMENT:
			return new JioMain();
		case MainActivity.EXPLORE_FRAGMENT:
			return new ExploreMain();
		case MainActivity.BUZZ_FRAGMENT:
			return new BuzzMain();
		// Every index besides the three named constants falls here, including the last of the four
		// pages.
		default:
			return new ProfileMain();
		}
	}

	@Override
	public int getCount() {
		// Must match the number of tabs; the pager never asks for a position at or past this
		// count.
		return 4;
	}
}
