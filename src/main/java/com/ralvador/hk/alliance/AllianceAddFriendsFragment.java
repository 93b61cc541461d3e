/*
 * Shows the add-friends screen: a search box, a back button and a pull-to-refresh list filled with
 * 20 placeholder integers rather than server data. Focusing the search box hides the
 * show_or_hide_serch layout, and losing focus shows it again. Each row's background alternates by
 * position, and the integer stored at that position picks which one of three text views is
 * visible. Refresh and load-more gestures only end the list's loading indicators.
 */
package com.ralvador.hk.alliance;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvador.hk.AbstractFragment;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.FragmentHelper;
import com.ralvador.hk.tools.xlistview.XListView;

import java.util.ArrayList;

/**
 * @ClassName AllianceAddFriendsFragment
 * @Description 加入好友
 */
public class AllianceAddFriendsFragment extends AbstractFragment implements
		View.OnClickListener {

	private View v;
	private ImageView imageView;
	private EditText alliance_add_friends_ed;
	private XListView alliance_add_friends_list;
	private AddFriendsAdapter addFriendsAdapter;
	private LayoutInflater inflater;
	private String last_updated_time = "";
	/**
	 * Raw list read by the adapter; getView casts each element back to Integer, so an element of
	 * any other type would throw there.
	 */
	private ArrayList arrayList = new ArrayList<>();
	private LinearLayout show_or_hide_serch;

	public static Fragment newInstance(Context context) {
		Fragment fragment = new AllianceAddFriendsFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater
				.inflate(R.layout.fragment_alliance_add_friends, null);
		this.inflater = inflater;
		initView(v);
		return v;
	}

	private void initView(View view) {

		imageView = (ImageView) view.findViewById(R.id.ralvador_back_btn_header);
		imageView.setOnClickListener(this);

		show_or_hide_serch = (LinearLayout) view.findViewById(R.id.show_or_hide_serch);


		alliance_add_friends_ed = (EditText) view.findViewById(R.id.alliance_add_friends_ed);
		alliance_add_friends_ed.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					show_or_hide_serch.setVisibility(View.GONE);
				}else{
					show_or_hide_serch.setVisibility(View.VISIBLE);
				}
			}
		});

		addFriendsAdapter = new AddFriendsAdapter();

		alliance_add_friends_list = (XListView) view
				.findViewById(R.id.alliance_add_friends_list);
		// The adapter is also the item click listener; it reads arrayList when the list asks for
		// rows, so filling the list after setAdapter below still shows all 20 rows once the view
		// is laid out.
		alliance_add_friends_list.setAdapter(addFriendsAdapter);
		alliance_add_friends_list.setOnItemClickListener(addFriendsAdapter);
		alliance_add_friends_list.setXListViewListener(ixListViewListener);
		// Enables the footer load-more gesture, which reaches onLoadMore below.
		alliance_add_friends_list.setPullLoadEnable(true);
		alliance_add_friends_list.setDividerHeight(0);

		// Values 0 to 19, one per row; since each value equals its position, row i shows text i %
		// 3.
		for (int i = 0; i < 20; i++) {
			arrayList.add(i);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ralvador_back_btn_header:
			// Closes this screen through FragmentHelper; the back image is the only view in this
			// class routed to this handler.
			FragmentHelper.closeTopFragment(getActivity());
			break;
		}
	}

	// 释放下拉刷新
	private XListView.IXListViewListener ixListViewListener = new XListView.IXListViewListener() {
		@Override
		public void onRefresh() {
			stopOnload();
		}

		@Override
		public void onLoadMore() {
			stopOnload();
		}
	};

	// stop下拉刷新控件
	private void stopOnload() {
		// Stops both indicators whichever gesture started, so both callbacks can share this
		// method; the time label is set from last_updated_time.
		alliance_add_friends_list.stopLoadMore();
		alliance_add_friends_list.stopRefresh();
		alliance_add_friends_list.setRefreshTime(last_updated_time);
	}

	/**
	 * @ClassName AddFriendsAdapter
	 */
	private class AddFriendsAdapter extends BaseAdapter implements
			AdapterView.OnItemClickListener {

		@Override
		public int getCount() {
			return arrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int num = (Integer) arrayList.get(position);
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.fragment_add_friends_adapter, parent, false);
				holder = new ViewHolder();

				holder.add_friends_text1 = (TextView) convertView
						.findViewById(R.id.add_friends_text1);
				holder.add_friends_text2 = (TextView) convertView
						.findViewById(R.id.add_friends_text2);
				holder.add_friends_text3 = (TextView) convertView
						.findViewById(R.id.add_friends_text3);
				holder.add_friends_bg = (RelativeLayout) convertView
						.findViewById(R.id.add_friends_bg);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Example: positions 0 and 2 get white, positions 1 and 3 gray.
			if (position % 2 == 0) {
				holder.add_friends_bg.setBackgroundColor(AllianceAddFriendsFragment.this
						.getResources().getColor(R.color.white));
			} else {
				holder.add_friends_bg.setBackgroundColor(AllianceAddFriendsFragment.this
						.getResources().getColor(R.color.gray));
			}
			// Example: num 4 gives 4 % 3 == 1, so only add_friends_text2 shows; because every
			// branch sets all three views, a recycled row never keeps its old text visibility.
			if (num % 3 == 0) {
				holder.add_friends_text1.setVisibility(View.VISIBLE);
				holder.add_friends_text2.setVisibility(View.GONE);
				holder.add_friends_text3.setVisibility(View.GONE);
			} else if (num % 3 == 1) {
				holder.add_friends_text1.setVisibility(View.GONE);
				holder.add_friends_text2.setVisibility(View.VISIBLE);
				holder.add_friends_text3.setVisibility(View.GONE);
			} else if (num % 3 == 2) {
				holder.add_friends_text1.setVisibility(View.GONE);
				holder.add_friends_text2.setVisibility(View.GONE);
				holder.add_friends_text3.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position,
				long id) {

		}
		
		private class ViewHolder {
			public TextView add_friends_text1;
			public TextView add_friends_text2;
			public TextView add_friends_text3;
			public RelativeLayout add_friends_bg;
		}
	}
}
