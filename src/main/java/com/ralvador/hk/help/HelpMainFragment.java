/*
 * Shows the help menu as six clickable rows and reacts to taps on them. onCreateView fills the row
 * and title fields, registers this fragment as the click listener for every row, and reports the
 * Help_Listing screen. Each tap logs an analytics event. Rows two to five also change the title
 * and start a HelpProblem child fragment in the help_main container, passing the row number as its
 * position. onResume sets the title back to the menu label.
 */
package com.ralvador.hk.help;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvador.hk.AbstractFragment;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.FragmentHelper;
import com.ralvador.hk.Utils.TraceUtil;
import com.ralvador.hk.taker.CommonUtillity;

public class HelpMainFragment extends AbstractFragment implements View.OnClickListener {

	/**
	 * Each row is registered with this fragment in setListener, and onClick tells the rows apart
	 * by view id.
	 */
	private RelativeLayout layout_1;
	private RelativeLayout layout_2;
	private RelativeLayout layout_3;
	private RelativeLayout layout_4;
	private RelativeLayout layout_5;
	private RelativeLayout layout_6;

	/**
	 * onClick changes this to the name of the opened section, and onResume restores the menu
	 * label.
	 */
	private TextView txtTitle;

	/**
	 * The context parameter is ignored, and the fragment gets no arguments bundle.
	 */
	public static Fragment newInstance(Context cxt) {

		Fragment f = new HelpMainFragment();

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(
				R.layout.fragment_help_main, null);

		// initView has to run before setListener, because setListener calls methods on the row
		// fields that initView assigns.
		initView(root);

		setListener();

		TraceUtil.sendScreenToAnalytics(mApp, "Help_Listing");

		return root;
	}

	private void initView(View root) {

		layout_1 = (RelativeLayout) root.findViewById(R.id.layout_1);
		layout_2 = (RelativeLayout) root.findViewById(R.id.layout_2);
		layout_3 = (RelativeLayout) root.findViewById(R.id.layout_3);
		layout_4 = (RelativeLayout) root.findViewById(R.id.layout_4);
		layout_5 = (RelativeLayout) root.findViewById(R.id.layout_5);
		layout_6 = (RelativeLayout) root.findViewById(R.id.layout_6);

		txtTitle = (TextView) root.findViewById(R.id.txtTitle);

	}

	private void setListener() {

		layout_1.setOnClickListener(this);
		layout_2.setOnClickListener(this);
		layout_3.setOnClickListener(this);
		layout_4.setOnClickListener(this);
		layout_5.setOnClickListener(this);
		layout_6.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.layout_1:// 使用教學

			CommonUtillity.trackGoogleAnalytics(getActivity(), "Help",
					"Click_Tutorial", "", 0);

			break;
		case R.id.layout_2:// 常見問題

			CommonUtillity.trackGoogleAnalytics(getActivity(), "Help",
					"Click_FAQ", "", 0);

			// The number passed to newInstance becomes the position in HelpProblem, and 2 selects
			// its help_question layout.
			txtTitle.setText(getString(R.string.help_problem));

			FragmentHelper.fragmentStartChildFragmentByLayoutID(getActivity(),
					HelpProblem.newInstance(getActivity(), 2), R.id.help_main);

			break;
		case R.id.layout_3:// Smart Health 活動商戶資料

			CommonUtillity.trackGoogleAnalytics(getActivity(), "Help",
					"Click_ShopList", "", 0);

			// Position 3 is the only HelpProblem section whose views get click handlers, for map
			// and phone actions.
			txtTitle.setText(getString(R.string.help_Store_data));

			FragmentHelper.fragmentStartChildFragmentByLayoutID(getActivity(),
					HelpProblem.newInstance(getActivity(), 3), R.id.help_main);

			break;
		case R.id.layout_4:// 使用條款

			CommonUtillity.trackGoogleAnalytics(getActivity(), "Help",
					"Click_TnC", "", 0);

			// This branch sets the title from a string literal instead of a string resource.
			txtTitle.setText("\u4f7f\u7528\u689d\u6b3e");

			FragmentHelper.fragmentStartChildFragmentByLayoutID(getActivity(),
					HelpProblem.newInstance(getActivity(), 4), R.id.help_main);

			break;
		case R.id.layout_5:// 免責聲明

			CommonUtillity.trackGoogleAnalytics(getActivity(), "Help",
					"Click_Disclaimer", "", 0);

			txtTitle.setText(getString(R.string.help_Free_statement));

			// The row number (5) is passed as the position. HelpProblem inflates help_disclaimer
			// for it and reports Help_Disclaimer.
			FragmentHelper.fragmentStartChildFragmentByLayoutID(getActivity(),
					HelpProblem.newInstance(getActivity(), 5), R.id.help_main);

			break;
		case R.id.layout_6:// 關於 Smart Health

			CommonUtillity.trackGoogleAnalytics(getActivity(), "Help",
					"Click_About_Smart_Health", "", 0);

			break;
		default:
			break;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// This runs on every resume and replaces whatever title onClick set last.
		txtTitle.setText(R.string.right_slide_menu_btn_help);
	}

}
