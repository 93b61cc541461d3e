/*
 * Lists order history records that arrive in the arguments bundle under orderHistoryInfoArrayList.
 * onCreateView keeps the inflater and the list. initView then attaches an inner adapter that
 * renders each order row and, when a row is tapped, opens HistoryRecordDetailFragment in
 * layout_history_records_main with that order in its bundle. Pull-to-refresh and load-more only
 * stop the loading indicators and set the refresh time; they load nothing. On resume and on
 * destroy, the bottom tab of the host activity is shown if the host is a MainFragmentActivity.
 */
package com.ralvador.hk.history;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvador.hk.AbstractFragment;
import com.ralvador.hk.MainFragmentActivity;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.FontUtil;
import com.ralvador.hk.Utils.FragmentHelper;
import com.ralvador.hk.Utils.TraceUtil;
import com.ralvador.hk.domain.OrderHistoryInfo;
import com.ralvador.hk.taker.CommonUtillity;
import com.ralvador.hk.tools.xlistview.XListView;

import java.util.ArrayList;

public class HistoryMainFragment extends AbstractFragment implements
		View.OnClickListener {

	private TextView txtTitle;

	private TextView txtInbox;
	/**
	 * Stored so that the adapter's getView can inflate rows. It must be set before the list asks
	 * for its first view.
	 */
	private LayoutInflater inflater;

	private XListView lv_message;

	/**
	 * Passed to setRefreshTime whenever loading stops. No code in this class assigns it another
	 * value, so it stays empty.
	 */
	private String last_updated_time = "";
	private Fragment historyRecordDetailFragment;

	/**
	 * The adapter reads this field directly, so a null list shows as an empty list rather than
	 * failing.
	 */
	private ArrayList<OrderHistoryInfo> orderHistoryInfoArrayList;

	private FontUtil mFontUtil;

	/**
	 * Both callbacks end at once through stopOnLoad, so the list's loading indicators close
	 * without any data changing.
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

	public static Fragment newInstance(Context cxt) {
		Log.i("", "HistoryMainFragment newInstance");
		Fragment f = new HistoryMainFragment();

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i("", "HistoryMainFragment onCreate");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(
				R.layout.fragment_history_main, null);
		// Assigned before initView attaches the adapter, because getView inflates rows with this
		// field.
		this.inflater = inflater;

		TraceUtil.sendScreenToAnalytics(mApp, "Badge_Listing");
		Log.i("", "HistoryMainFragment onCreateView");

		// getSerializable returns null when the key is missing, and getCount treats that as zero
		// rows. The cast to ArrayList is unchecked.
		orderHistoryInfoArrayList = (ArrayList<OrderHistoryInfo>) getArguments()
				.getSerializable("orderHistoryInfoArrayList");

		initView(root);

		setListener();

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("", "HistoryMainFragment onResume");

		// instanceof is false for other host types and for null, so a detached fragment or a
		// different activity skips the call without an exception.
		if (getActivity() instanceof MainFragmentActivity) {
			((MainFragmentActivity) getActivity()).ShowBottomTab(true);
		}
	}

	@Override
	public void onDestroy() {

		// Shows the tab before calling super, while the fragment can still get its activity
		// through getActivity.
		if (getActivity() instanceof MainFragmentActivity) {
			((MainFragmentActivity) getActivity()).ShowBottomTab(true);
		}
		super.onDestroy();
	}

	private void initView(View root) {

		txtTitle = (TextView) root.findViewById(R.id.txtTitle);
		txtInbox = (TextView) root.findViewById(R.id.txtInbox);

		// The same adapter object is set as the item click listener below, so rendering and tap
		// handling share one list.
		orderChallengeAdapter = new OrderChallengeAdapter();

		lv_message = (XListView) root.findViewById(R.id.lv_history_records);
		lv_message.setAdapter(orderChallengeAdapter);

		lv_message.setOnItemClickListener(orderChallengeAdapter);

		lv_message.setXListViewListener(ixListViewListener);
		// Turns on the load-more footer. Its callback, like refresh, only calls stopOnLoad.
		lv_message.setPullLoadEnable(true);

		lv_message.setDividerHeight(0);

	}

	/**
	 * Applies the app's default typeface to the title and inbox labels. It needs initView to have
	 * assigned both fields first.
	 */
	private void initFont() {
		mFontUtil = new FontUtil();
		txtTitle.setTypeface(mFontUtil.getDefaultAPPText(getActivity()));
		txtInbox.setTypeface(mFontUtil.getDefaultAPPText(getActivity()));
	}

	private void setListener() {

	}

	/**
	 * Both stop calls are made together because either callback may have started loading.
	 */
	private void stopOnLoad() {
		lv_message.stopRefresh();
		lv_message.stopLoadMore();
		lv_message.setRefreshTime(last_updated_time);
	}

	private OrderChallengeAdapter orderChallengeAdapter;

	private class OrderChallengeAdapter extends BaseAdapter implements
			AdapterView.OnItemClickListener {

		@Override
		public int getCount() {

			int size = 0;
			// A null or empty list gives 0. For example, null gives 0 and a list of three orders
			// gives 3.
			if (orderHistoryInfoArrayList != null
					&& orderHistoryInfoArrayList.size() > 0) {

				size = orderHistoryInfoArrayList.size();

			} else {

				size = 0;

			}
			return size;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// A new row caches its child views in a Holder stored as the view's tag. A recycled
			// convertView gets the same Holder back and skips findViewById.
			Holder holder = null;
			if (convertView == null) {

				holder = new Holder();

				convertView = inflater.inflate(
						R.layout.fragment_history_records_item, parent, false);

				holder.invoiceNo = (TextView) convertView
						.findViewById(R.id.invoiceNo);

				holder.orderDate = (TextView) convertView
						.findViewById(R.id.orderDate);

				holder.amount = (TextView) convertView
						.findViewById(R.id.amount);

				holder.shippedDate = (TextView) convertView
						.findViewById(R.id.shippedDate);

				holder.order_history_status = (RelativeLayout) convertView
						.findViewById(R.id.order_history_status);
				holder.txtStatus = (TextView) convertView
						.findViewById(R.id.txtStatus);

				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			OrderHistoryInfo orderHistoryInfo = orderHistoryInfoArrayList
					.get(position);

			if (orderHistoryInfo != null) {

				holder.invoiceNo.setText(orderHistoryInfo.getInvoiceNo());// 訂單編號

				holder.orderDate.setText(": "
						+ CommonUtillity.dateFormat(orderHistoryInfo
								.getOrderDate()));// 訂單日期

				// The amount appears exactly as getAmount returns it after the HK$ prefix, with no
				// number formatting here.
				holder.amount.setText(": HK$" + orderHistoryInfo.getAmount());// 訂單金額

				holder.shippedDate.setText(": "
						+ CommonUtillity.dateFormat(orderHistoryInfo
								.getShippedDate()));// 送貨日期

				int status = orderHistoryInfo.getStatus();

				// The status text starts hidden and is shown again only for statuses 1 and 2,
				// which share the btn_green background. Statuses 3 to 5 each use their own
				// drawable, so status 4 uses history_btn_payment_4 with the text hidden.
				holder.txtStatus.setVisibility(View.GONE);

				if (1 == status) {
					// 綠色按钮
					holder.order_history_status.setBackgroundResource(R.drawable.btn_green);
					holder.txtStatus.setVisibility(View.VISIBLE);

				} else if (2 == status) {
					// 綠色按钮
					holder.order_history_status.setBackgroundResource(R.drawable.btn_green);
					holder.txtStatus.setVisibility(View.VISIBLE);

				} else if (3 == status) {
					holder.order_history_status.setBackgroundResource(R.drawable.history_btn_payment_3);
					holder.txtStatus.setVisibility(View.GONE);

				} else if (4 == status) {

					holder.order_history_status.setBackgroundResource(R.drawable.history_btn_payment_4);
					holder.txtStatus.setVisibility(View.GONE);

				} else if (5 == status) {

					holder.order_history_status.setBackgroundResource(R.drawable.history_btn_payment_5);
					holder.txtStatus.setVisibility(View.GONE);

				}

			}

			return convertView;
		}

		/**
		 * Child views of one row, cached as that row's tag so recycled rows can reach them.
		 */
		class Holder {

			TextView invoiceNo;
			TextView orderDate;
			TextView amount;
			TextView shippedDate;

			RelativeLayout order_history_status;
			TextView txtStatus;

		}

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {

			CommonUtillity.trackGoogleAnalytics(getActivity(),
					"Purchase_Record", "Click_Details", "", 0);

			// the list view's header row shifts positions by one
			final OrderHistoryInfo orderHistoryInfo = orderHistoryInfoArrayList
					.get(position - 1);

			// A new detail fragment is created for each tap. It gets the tapped order under the
			// key orderHistoryInfo.
			historyRecordDetailFragment = HistoryRecordDetailFragment
					.newInstance(getActivity());

			Bundle bundle = new Bundle();
			bundle.putSerializable("orderHistoryInfo", orderHistoryInfo);
			Log.i("",
					"orderHistoryInfo1:" + orderHistoryInfo.getInvoiceNo()
							+ ", " + orderHistoryInfo.getStatus());

			historyRecordDetailFragment.setArguments(bundle);

			// FragmentHelper starts the detail screen in the layout_history_records_main
			// container.
			FragmentHelper.fragmentStartChildFragmentByLayoutID(getActivity(),
					historyRecordDetailFragment, R.id.layout_history_records_main);

		}

	}

	@Override
	public void onClick(View view) {

		// The switch has no cases, so clicks routed here do nothing.
		switch (view.getId()) {

		}

	}
}
