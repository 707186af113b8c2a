/*
 * Serves a caller-supplied list of PodcastFragment objects to a view pager, returning the stored
 * instances from getItem and each fragment's name as its page title; setFragmentList replaces the
 * whole list.
 */
package net.bravovio.beanscatcher.adapters;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import net.bravovio.beanscatcher.gui.fragments.PodcastFragment;

public class PodcastPagerAdapter extends FragmentStatePagerAdapter {
	private List<PodcastFragment> mFragmentList = new ArrayList<>();

	public PodcastPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public PodcastFragment getItem(int position) {
		return mFragmentList.get(position);
	}

	@Override
	public int getCount() {
		return mFragmentList.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return position < mFragmentList.size() ? mFragmentList.get(position).getName() : null;
	}

	public void setFragmentList(List<PodcastFragment> fragmentList) {
		mFragmentList = fragmentList;
	}

	/**
	 * A linear scan that returns the first index whose fragment identifier equals the given one,
	 * or -1 when none match or the list is empty.
	 */
	public int getPositionByIdentifier(String identifier) {
		for (int i = 0; i < getCount(); i++) {
			if (getItem(i).getIdentifier().equals(identifier)) {
				return i;
			}
		}
		return -1;
	}
}
