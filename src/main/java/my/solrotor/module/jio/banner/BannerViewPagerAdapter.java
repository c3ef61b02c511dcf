/*
 * Supplies one BannerFragment per banner, built from that banner's fields. Because getItemPosition
 * returns POSITION_NONE, the pager recreates every page when notifyDataSetChanged is called.
 */
package my.solrotor.module.jio.banner;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

import my.solrotor.parse.subclass.Banner;

public class BannerViewPagerAdapter extends FragmentPagerAdapter {
	
	private ArrayList<Banner> banners;
	
	public BannerViewPagerAdapter(FragmentManager fm, ArrayList<Banner> banners) {
		super(fm);
		this.banners = banners;
	}

	@Override
	public Fragment getItem(int index) {
		new BannerFragment();
		return BannerFragment.newInstance(banners.get(index));
	}

	@Override
	public int getCount() {
		return banners.size();
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

}
