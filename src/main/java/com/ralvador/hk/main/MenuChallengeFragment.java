/*
 * Shows a two-tab screen whose pages are a diet-plan fragment and an order-challenge fragment,
 * plus share and booking buttons above the pager. onCreateView runs initView, setListener and
 * initData in that order: views and the page list are created, clicks are wired, then the adapter,
 * tab strip and starting tab are set up. onActivityCreated later creates the Facebook share dialog
 * and callback manager, which the share click and onActivityResult rely on. A share click rebuilds
 * the list of matching share apps in appInfoVos and shows it in a ShareToPlat popup. The chosen
 * row either opens the Facebook link dialog or sends a plain-text intent to that app's package.
 */
package com.ralvador.hk.main;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.ralvador.hk.AbstractFragment;
import com.ralvador.hk.AppController;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.TraceUtil;
import com.ralvador.hk.domain.AppInfoVo;
import com.ralvador.hk.taker.CommonUtillity;
import com.ralvador.hk.treatment.ActivityTreatmentMain;
import com.ralvador.hk.view.ShareToPlat;
import com.ralvador.hk.view.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

public class MenuChallengeFragment extends AbstractFragment implements
		View.OnClickListener {

	private ViewPager vpChallenge;

	/**
	 * Tab index to open first, read back from the "page" argument in initData; 0 leaves the pager
	 * on its first tab.
	 */
	private int page = 0;

	SlidingTabLayout slidingTabLayout;
	private TextView txtTitle;
	private TextView txtShare;
	private TextView txtReservation;
	private RelativeLayout btnReservation;

	private RelativeLayout btnShare;
	ShareToPlat shareToPlat;

	/**
	 * The page index is passed in the arguments bundle, so the same value is read again when the
	 * framework recreates the fragment from its arguments.
	 */
	public static Fragment newInstance(Context context, int page) {
		Fragment f = new MenuChallengeFragment();
		Bundle args = new Bundle();
		args.putInt("page", page);
		f.setArguments(args);
		return f;
	}

	/**
	 * Filled by initView before initData hands it to the adapter; list order is tab order, with
	 * the diet plan at index 0 and the order challenge at index 1.
	 */
	private ArrayList<Fragment> fragmentArrayList;
	private ShareDialog shareDialog;
	private CallbackManager callbackManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(
				R.layout.fragment_menu_challenge, null);
		// initView must run first, because setListener and initData dereference the views and the
		// page list it creates.
		initView(root);
		setListener();
		initData(root);
		return root;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The share dialog and callback manager exist only from this point, after the view is
		// built, so a share click or activity result before this would find them null.
		FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		shareDialog = new ShareDialog(this);
	}

	private void initData(View root) {
		TraceUtil.sendScreenToAnalytics(
				(AppController) getActivity().getApplication(),
				"Tracking_MealPlanChallenge");
		// The child fragment manager is used because the pages are fragments nested inside this
		// one.
		myPagerAdapter = new MyPagerAdapter(getChildFragmentManager(), fragmentArrayList);
		vpChallenge.setAdapter(myPagerAdapter);

		slidingTabLayout = (SlidingTabLayout) root
				.findViewById(R.id.sliding_tabs);
		slidingTabLayout.setDistributeEvenly(true);
		slidingTabLayout.setCustomTabView(R.layout.custom_tab_title,
				R.id.tabtext);
		// The indicator is the same green for every position.
		slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

			@Override
			public int getIndicatorColor(int position) {
				return Color.GREEN;
			}
		});
		// Called after the adapter is set, so the tab strip can take its tab count and titles from
		// the adapter.
		slidingTabLayout.setViewPager(vpChallenge);
		page = getArguments().getInt("page");
		// The pager already starts at 0, so only a non-zero page needs a jump; for example
		// newInstance(ctx, 1) opens on the order-challenge tab.
		if (page != 0) {
			vpChallenge.setCurrentItem(page);
		}
	}

	private void initView(View root) {

		txtTitle = (TextView) root.findViewById(R.id.txtTitle);
		txtShare = (TextView) root.findViewById(R.id.txtShare);
		txtReservation = (TextView) root.findViewById(R.id.txtReservation);
		btnShare = (RelativeLayout) root.findViewById(R.id.btnShare);
		btnReservation = (RelativeLayout) root.findViewById(R.id.btnReservation);
		vpChallenge = (ViewPager) root.findViewById(R.id.vpChallenge);

		fragmentArrayList = new ArrayList<Fragment>();
		fragmentArrayList.add(DietPlanFragment.newInstance(getActivity()));
		fragmentArrayList.add(OrderChallengeFragment.newInstance(getActivity()));
	}

	private void setListener() {

		btnShare.setOnClickListener(this);
		txtReservation.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnShare:

			// The app list is rebuilt on every click, so the popup shows the currently installed
			// targets and the position it returns indexes into this same appInfoVos list.
			getShareApps(getActivity());
			shareToPlat = new ShareToPlat(getActivity(), appInfoVos,
					new ShareToPlat.LikeIosMenuItemClickListener() {

						@Override
						public void buttomMenuItemClick(int position) {
							// The Facebook app is shared through the SDK dialog with a link card
							// instead of a send intent; if the dialog cannot show link content,
							// the tap does nothing.
							if ("com.facebook.katana"
									.equals(appInfoVos.get(position)
											.getPackageName())) {// facebook

								if (ShareDialog
										.canShow(ShareLinkContent.class)) {
									ShareContent linkContent = new ShareLinkContent.Builder()
											.setContentTitle("即時啟動你的Smart Health App")
											.setContentDescription(
													"率先享用「InBody 身體成份分析」。瞬間透視你的內臟脂肪量、基礎代謝率、水腫指數等身體指標。Smart Health助你解除「體脂、體重、膚質」三大困擾")
											.setContentUrl(
													Uri.parse("https://app.example/download/download.html"))
											.build();
									shareDialog.show(linkContent);
								}
							} else {
								// Any other app receives plain text, the login_share_content
								// string followed by the download link, and setPackage sends it
								// straight to the chosen app without a chooser.
								Intent shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent
										.putExtra(
												Intent.EXTRA_TEXT,
												getActivity().getString(
														R.string.login_share_content)
														+ "https://app.example/download/download.html");
								shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								shareIntent
										.setPackage(appInfoVos.get(position)
												.getPackageName());
								startActivity(shareIntent);
							}
						}
					});
			// The popup is centered over the activity's view with id parent, so the hosting
			// activity's layout must contain that id.
			shareToPlat.showAtLocation(
					(View) getActivity().findViewById(R.id.parent), Gravity.CENTER, 0,
					0);

			break;

		// Booking records an analytics event first, then opens ActivityTreatmentMain.
		case R.id.txtReservation:
			CommonUtillity.trackGoogleAnalytics(
					getActivity(),
					"Tracking_Meal_Details",
					"Click_Inbody_Booking",
					"Challenge", 0L);

			Intent intent = new Intent();
			intent.setClass(getActivity(), ActivityTreatmentMain.class);
			startActivity(intent);
			break;
		}
	}

	/**
	 * Shared between getShareApps, which fills it, and the popup callback, which looks up the
	 * tapped position in it.
	 */
	ArrayList<AppInfoVo> appInfoVos;

	/**
	 * Queries every activity that handles ACTION_SEND with text/plain and keeps only those whose
	 * package is one of two exact names or ends with "mail", so "com.example.mail" is kept and
	 * "com.example.mailer" is not. Each kept activity becomes one entry, so a package with two
	 * matching activities appears twice. The result is empty if nothing matches, and the returned
	 * list is the same object stored in appInfoVos.
	 */
	public List<AppInfoVo> getShareApps(Context context) {

		final PackageManager packageManager = context.getPackageManager();
		appInfoVos = new ArrayList<AppInfoVo>();
		List<AppInfoVo> mApps = new ArrayList<AppInfoVo>();
		Intent intent = new Intent(Intent.ACTION_SEND, null);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setType("text/plain");

		List<ResolveInfo> infos = context.getPackageManager()
				.queryIntentActivities(intent, 0);
		// The three tests are separate ifs, but neither exact name ends in "mail", so each
		// activity is added at most once.
		for (int i = 0; i < infos.size(); i++) {
			AppInfoVo appInfoVo = new AppInfoVo();
			ResolveInfo info = infos.get(i);
			if (info.activityInfo.packageName.equals("com.facebook.katana")) {
				appInfoVo.setAppName(info.loadLabel(packageManager).toString());
				appInfoVo.setIcon(info.loadIcon(packageManager));
				appInfoVo.setPackageName(info.activityInfo.packageName);
				appInfoVo.setLauncherName(info.activityInfo.name);
				appInfoVos.add(appInfoVo);
			}
			if (info.activityInfo.packageName.equals("com.whatsapp")) {
				appInfoVo.setAppName(info.loadLabel(packageManager).toString());
				appInfoVo.setIcon(info.loadIcon(packageManager));
				appInfoVo.setPackageName(info.activityInfo.packageName);
				appInfoVo.setLauncherName(info.activityInfo.name);
				appInfoVos.add(appInfoVo);
			}
			if (info.activityInfo.packageName.endsWith("mail")) {
				appInfoVo.setAppName(info.loadLabel(packageManager).toString());
				appInfoVo.setIcon(info.loadIcon(packageManager));
				appInfoVo.setPackageName(info.activityInfo.packageName);
				appInfoVo.setLauncherName(info.activityInfo.name);
				appInfoVos.add(appInfoVo);
			}
		}
		return appInfoVos;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding the result to the callback manager lets the Facebook share dialog finish its
		// flow.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	private MyPagerAdapter myPagerAdapter;

	/**
	 * Holds the caller's list by reference and returns its prebuilt fragment instances instead of
	 * creating new ones per position.
	 */
	private class MyPagerAdapter extends FragmentStatePagerAdapter {

		private ArrayList<Fragment> fragmentArrayList;

		public MyPagerAdapter(FragmentManager fm,
				ArrayList<Fragment> dataFragmentArrayList) {
			super(fm);
			this.fragmentArrayList = dataFragmentArrayList;
		}

		@Override
		public int getCount() {
			return fragmentArrayList.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Positions above 1 fall to the default case and get a null title.
			String title = null;
			switch (position) {
			case 0:
				title = MenuChallengeFragment.this
						.getString(R.string.eat_solution_menu_challenge);
				break;
			case 1:
				title = MenuChallengeFragment.this
						.getString(R.string.eat_solution_plan);
				break;
			default:
				break;
			}
			return title;
		}

		@Override
		public Fragment getItem(int position) {
			return fragmentArrayList.get(position);
		}
	}
}
