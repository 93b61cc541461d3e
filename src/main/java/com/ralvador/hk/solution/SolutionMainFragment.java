/*
 * Shows three plan pages in a ViewPager with sliding tabs, opening on the page given to
 * newInstance. A guest is sent to the login activity from onCreate; when the login flow ends with
 * this screen's result code, the fragment replaces itself with a fresh instance on the page that
 * was showing. Each tab change is sent to analytics with the tab's 1-based position as label.
 */
package com.ralvador.hk.solution;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvador.hk.AbstractFragment;
import com.ralvador.hk.LoginFragmentActivity;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.FragmentHelper;
import com.ralvador.hk.taker.CommonUtillity;
import com.ralvador.hk.view.SlidingTabLayout;

/**
 * 方案 (plans): weight, energy and skin pages. Sub-screens of the pages open in R.id.solution_main.
 */
public class SolutionMainFragment extends AbstractFragment {

	private ViewPager vpSolutionMain;

	public static Fragment newInstance(Context context, int page) {
		Fragment f = new SolutionMainFragment();
		Bundle bundle = new Bundle();
		// Read back in onCreateView to choose the first tab: 0 weight, 1 energy, 2 skin, in the
		// adapter's order.
		bundle.putInt("page", page);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// plans are for members: a guest logs in first, the login finishes with isFromSolutionMainFragmentTag
		if (!CommonUtillity.isLoginUser) {
			// Set before the login starts so the login flow's last step answers with
			// isFromSolutionMainFragmentTag; starting from the fragment routes the result to this
			// fragment's onActivityResult.
			CommonUtillity.isFromSolutionMainFragment = true;
			startActivityForResult(new Intent(getActivity(), LoginFragmentActivity.class),
					CommonUtillity.isFromSolutionMainFragmentTag);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_solution_main, null);
		vpSolutionMain = (ViewPager) root.findViewById(R.id.vpSolutionMain);
		// The child fragment manager makes the page fragments belong to this fragment, so they go
		// with it when the section is replaced.
		vpSolutionMain.setAdapter(new MyPagerAdapter(getChildFragmentManager()));
		SlidingTabLayout tabLayout = (SlidingTabLayout) root.findViewById(R.id.sliding_tabs);
		tabLayout.setDistributeEvenly(true);
		tabLayout.setCustomTabView(R.layout.custom_tab_title, R.id.tabtext);
		tabLayout.setViewPager(vpSolutionMain);
		tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

			@Override
			public int getIndicatorColor(int position) {
				// Every position gets the same indicator colour.
				return Color.parseColor("#00ff00");
			}
		});
		vpSolutionMain.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Indexed by position, so it must keep the same order and count as the adapter's
				// pages.
				String[] tabs = {"Click_Weight_tab", "Click_Energy_tab", "Click_Skin_tab"};
				CommonUtillity.trackGoogleAnalytics(getActivity(), "Solution", tabs[position], "" + (position + 1), 0);
			}
		});
		vpSolutionMain.setCurrentItem(getArguments().getInt("page"));
		return root;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cleared on any result, cancel included, so a later login started elsewhere does not
		// finish with this screen's code.
		CommonUtillity.isFromSolutionMainFragment = false;
		// Compared against the result code, not the request code; only the login flow's last step
		// sets 1001 as the result.
		if (resultCode == CommonUtillity.isFromSolutionMainFragmentTag) {
			// logged in: reload the pages with the member's token
			FragmentHelper.changeSection(getActivity(), newInstance(getActivity(), vpSolutionMain.getCurrentItem()));
		}
	}

	private class MyPagerAdapter extends FragmentStatePagerAdapter {

		public MyPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public int getCount() {
			// Three pages to match the three tab names; positions 2 and up fall to the default
			// branches, the skin page.
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0:
					return getString(R.string.health_blind_body_fat);
				case 1:
					return getString(R.string.health_blind_energy);
				default:
					return getString(R.string.health_blind_skin_type);
			}
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case 0:
					return Body_fat_schemeFragment.newInstance(getActivity());
				case 1:
					return PhysicalFragment.newInstance(getActivity());
				default:
					return CorticalFragment.newInstance(getActivity());
			}
		}
	}
}
