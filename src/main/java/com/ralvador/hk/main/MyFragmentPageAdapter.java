/*
 * Pager adapter whose page count and titles come straight from the string array given to it;
 * getItem logs the stored menu position with the requested position and returns null.
 */
package com.ralvador.hk.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

class MyFragmentPageAdapter extends FragmentStatePagerAdapter {

	private String[] CONTENT;
	/**
	 * Set once in the constructor and read only by the log line in getItem.
	 */
	private int mCurrentMenuItemPosition;

	public MyFragmentPageAdapter(FragmentManager fm, String[] content,
			int position) {
		super(fm);
		this.CONTENT = content;
		Log.i("", "position:" + CONTENT.toString());
		mCurrentMenuItemPosition = position;

	}

	@Override
	public int getCount() {
		return CONTENT.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return CONTENT[position];
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		Log.i("", "position123123:" + mCurrentMenuItemPosition + ", position:"
				+ position);
		return fragment;
	}

}
