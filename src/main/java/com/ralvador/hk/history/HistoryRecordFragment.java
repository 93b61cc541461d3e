/*
 * Shows the purchase history screen as a pull-to-refresh list whose adapter inflates a fixed row
 * layout without binding any data to it. The inflater saved in onCreateView is used by the
 * adapter, so it is stored before initView attaches the list. While this screen is in front it
 * hides the host MainFragmentActivity's bottom tab, and it shows the tab again when destroyed.
 */
package com.ralvador.hk.history;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvador.hk.AbstractFragment;
import com.ralvador.hk.MainFragmentActivity;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.FontUtil;
import com.ralvador.hk.tools.xlistview.XListView;

/**
 * 履歷
 */

public class HistoryRecordFragment extends AbstractFragment implements View.OnClickListener {

	/**
	 * Kept from onCreateView for the adapter's row inflation, so it is set before initView
	 * attaches the list.
	 */
	private LayoutInflater inflater;
	private XListView lv_message;
	private OrderChallengeAdapter orderChallengeAdapter;


	private TextView txtTitle, txtInbox;
	private String last_updated_time = "";
	private FontUtil mFontUtil;

	public  static Fragment newInstance(Context context) {
		Fragment f = new HistoryRecordFragment();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		ViewGroup view = (ViewGroup) inflater
				.inflate(R.layout.fragment_history_main, null);

		this.inflater = inflater;

		initView(view);
		setListener();
		return view;

	}

	/**
	 * Hides the host's bottom tab while this screen is in front; onDestroy shows it again, and
	 * HistoryRecordDetailFragment shows it in its own onResume.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (getActivity() instanceof MainFragmentActivity) {
			((MainFragmentActivity) getActivity())
					.ShowBottomTab(false);
		}

	}

	@Override
	public void onDestroy() {
		if (getActivity() instanceof MainFragmentActivity) {
			((MainFragmentActivity) getActivity())
					.ShowBottomTab(true);
		}
		super.onDestroy();
	}


	private void initView(View view) {


		txtTitle = (TextView) view.findViewById(R.id.txtTitle);
		txtInbox = (TextView) view.findViewById(R.id.txtInbox);

		orderChallengeAdapter = new OrderChallengeAdapter();

		lv_message = (XListView) view.findViewById(R.id.lv_history_records);
		lv_message.setAdapter(orderChallengeAdapter);
		lv_message.setOnItemClickListener(orderChallengeAdapter);
		lv_message.setXListViewListener(ixListViewListener);
		lv_message.setPullLoadEnable(true);
		lv_message.setDividerHeight(0);


	}



	private void initFont() {
		mFontUtil = new FontUtil();
		txtTitle.setTypeface(mFontUtil.getDefaultAPPText(getActivity()));
		txtInbox.setTypeface(mFontUtil.getDefaultAPPText(getActivity()));

	}

	private void setListener() {


	}

	/**
	 * Ends the refresh and load-more indicators together and sets the header's time text from
	 * last_updated_time, which nothing here changes.
	 */
	private void stopOnLoad() {
		lv_message.stopRefresh();
		lv_message.stopLoadMore();
		lv_message.setRefreshTime(last_updated_time);
	}

	/**
	 * No data is fetched, so both pull-to-refresh and load-more end their indicator straight away.
	 */
	private XListView.IXListViewListener ixListViewListener = new XListView.IXListViewListener() {

		@Override
		public void onRefresh() {
			stopOnLoad();

		}

		@Override
		public void onLoadMore() {
			stopOnLoad();

		}

	};


	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.txtTitle:
				break;

		}
	}

	private class OrderChallengeAdapter extends BaseAdapter implements
			AdapterView.OnItemClickListener {


		@Override
		public int getCount() {
			return 10;
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {

			// Inflates a row only when no recycled view is given; nothing is bound to it, so
			// reused views are returned as they are.
			if (view == null) {

				view = inflater.inflate(
						R.layout.fragment_achievement_redeem_prize_item, viewGroup, false);
			}

			return view;
		}

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

		}




	}

}
