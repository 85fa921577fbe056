/*
 * Serves a fixed list of fragments to a ViewPager: the page count is the list size, and position n
 * returns the fragment at index n. It also records the fragment the pager marks as primary in the
 * public mCurrentFrg.
 */
package com.example.hyl_yihe_simple_version.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.List;

public class PagerFrgAdapter extends FragmentPagerAdapter {

	private List<Fragment> list_frg;
	public Fragment mCurrentFrg;

	public PagerFrgAdapter(FragmentManager fm, List<Fragment> list_frg) {
		super(fm);
		this.list_frg = list_frg;
	}

	@Override
	public Fragment getItem(int position) {
		return list_frg.get(position);
	}

	@Override
	public int getCount() {
		return list_frg.size();
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// Recorded before calling super, so mCurrentFrg always names the page last made primary.
		mCurrentFrg = (Fragment) object;
		super.setPrimaryItem(container, position, object);
	}

}
