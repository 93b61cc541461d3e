/*
 * Shows the medals from a JSON array as a grid and opens MyMedalDetailFragment for one medal,
 * either when a grid cell is tapped or by itself when an id argument matches an entry. newInstance
 * stores the array text and an optional id in the arguments. onCreateView records an analytics
 * event, binds views, sets listeners and then runs initData, which builds the adapter and looks
 * for the id. AppAdapter both draws cells from the array and handles item clicks, which log a
 * second analytics event with the medal id.
 */
package com.ralvador.hk.achievement;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.ralvador.hk.AbstractFragment;
import com.ralvador.hk.AppController;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.FontUtil;
import com.ralvador.hk.Utils.FragmentHelper;
import com.ralvador.hk.taker.CommonUtillity;
import com.ralvador.hk.tools.xlistview.MyGridView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyMedalFragment extends AbstractFragment  implements View.OnClickListener{
	private JSONArray dataArray;
	private FontUtil mFontUtil;
	private AppAdapter mAdapter;

	private RelativeLayout fisrt_login;
	private MyGridView gv_achievement;

	private TextView txtTitle;
	private LinearLayout layout_FatLastUpdate;
	private ViewPager vpHealthBlind;
	/**
	 * Starts empty, but initData overwrites it with the argument, which is null when no id was
	 * stored.
	 */
	private String id="";
	/**
	 * A null or empty array leaves the fragment without arguments, so initData shows no grid.
	 */
	public static Fragment newInstance(Context context, JSONArray dataArray) {
		Fragment mFragment = new MyMedalFragment();
		if(dataArray != null && dataArray.length() > 0){ // 参数为空时不设置 Bundle
			Bundle bundle = new Bundle();
			bundle.putString("dataArray", dataArray.toString());
			mFragment.setArguments(bundle);
		}
		
		return mFragment;
	}
	
	/**
	 * Like the overload above, but it also stores id; with an empty array the id is dropped too,
	 * so nothing opens by itself.
	 */
	public static Fragment newInstance(Context context, JSONArray dataArray,String id) {
		Fragment mFragment = new MyMedalFragment();
		if(dataArray != null && dataArray.length() > 0){ // 参数为空时不设置 Bundle
			Bundle bundle = new Bundle();
			bundle.putString("dataArray", dataArray.toString());
			bundle.putString("id", id);
			mFragment.setArguments(bundle);
		}
		
		return mFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(
				R.layout.fragment_achievement_my_medal, null);
		CommonUtillity.trackGoogleAnalytics(getActivity(),"My_Badge", "Click_badge_list_tab", "", 0L);
		initView(root);
		setListener();
		initData();
		return root;
	}

	private void initView(View root) {
		fisrt_login = (RelativeLayout) root.findViewById(R.id.fisrt_login);
		gv_achievement = (MyGridView) root.findViewById(R.id.gv_achievement);
	}

	/**
	 * Without arguments dataArray stays null and nothing happens; the adapter is attached only to
	 * a non-empty array.
	 */
	private void initData() {
		if(getArguments() != null){
			String temp = getArguments().getString("dataArray");
			id=getArguments().getString("id");
			if(temp != null){
				try {
					dataArray = new JSONArray(temp);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		if(dataArray != null){
			if(dataArray.length() > 0){
				mAdapter = new AppAdapter(getActivity(),dataArray);
				gv_achievement.setAdapter(mAdapter);
				gv_achievement.setOnItemClickListener(mAdapter);
			}
			try {
				for(int i = 0;i < dataArray.length(); i++){
					if(dataArray.getJSONObject(i).has("id")){
						// A null or empty id ends initData at the first entry that has an id,
						// since no detail needs to open.
						if(id==null||id.equals("")){
							return;
						}
						// Each entry whose id text equals id opens a detail fragment in
						// achievement_main; for example, id "5" against entries with ids "3" and
						// "5" opens the second.
						if(id == dataArray.getJSONObject(i).getString("id")
							||id.equals(dataArray.getJSONObject(i).getString("id"))){
							FragmentHelper.fragmentStartChildFragmentByLayoutID(getActivity(),
									MyMedalDetailFragment.newInstance(getActivity(),dataArray.getJSONObject(i)),
									R.id.achievement_main);// 加载进入主页面
							getArguments().remove("id"); // once: a new view of this page does not open it again
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void setListener() {
		fisrt_login.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		default:
			break;
		}
	}


	/**
	 * Draws one cell per array entry and also serves as the grid's item-click listener; clicks
	 * read the fragment's dataArray, which is the same array the adapter was built with in
	 * initData.
	 */
	private class AppAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{

		private Context context;
		private LayoutInflater mInflater;
		private JSONArray array;

		/**
		 * Leaves array null, so getCount reports 0 and the grid stays empty.
		 */
		public AppAdapter(Context context) {
			this.context = context;
			mInflater = LayoutInflater.from(this.context);
		}
		public AppAdapter(Context context, JSONArray array) {
			this.array = array;
			this.context = context;
			mInflater = LayoutInflater.from(this.context);
			Log.d("array----->>>>>>>>>", array.toString());
		}

		public int getCount() {
			return array != null ? array.length() : 0;
		}

		public ApplicationInfo getItem(int i) {
			return null;
		}

		public long getItemId(int i) {
			return i;
		}

		/**
		 * Reuses a recycled cell through its ViewHolder tag and inflates a new one only when none
		 * is given. A missing name leaves the recycled text in place. An error such as an empty
		 * mediaLib array is logged, and the cell is returned as it stands.
		 */
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			if (view == null) {
				view = mInflater.inflate(R.layout.fragment_achievement_gv_item, null);
				holder = new ViewHolder();
				holder.iv_icon = (ImageView) view.findViewById(R.id.iv_icon);
				holder.tx_name = (TextView) view.findViewById(R.id.tx_name);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			try{
				JSONObject object = array.getJSONObject(position);
				if(object.has("name")){
					holder.tx_name.setText(object.getString("name"));
				}
				if(object.has("mediaLib")){
					JSONArray array = object.getJSONArray("mediaLib");
					if(array != null){
						if(array.getJSONObject(0) != null){
							if(array.getJSONObject(0).has("url")){
								String url = array.getJSONObject(0).getString("url");
								AppController.getInstance()
								.getImageLoader()
								.get(url, ImageLoader.getImageListener(holder.iv_icon, 0, 0));
							}
						}
					}
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		
			return view;
		}

		class ViewHolder {
			ImageView iv_icon;
			TextView tx_name; 
		}
		/**
		 * Position i indexes dataArray directly. The analytics event is sent after the detail
		 * fragment starts, and only when the entry has an id.
		 */
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i,
				long l) {
			try {
				FragmentHelper.fragmentStartChildFragmentByLayoutID(getActivity(),
						MyMedalDetailFragment.newInstance(getActivity(),
								dataArray.getJSONObject(i)),
								R.id.achievement_main);// 加载进入主页面
				
				JSONObject object = dataArray.getJSONObject(i);
				if(object.has("id")){
					CommonUtillity.
					trackGoogleAnalytics(getActivity(),"My_Badge", "Click_badge", object.getString("id"), 0L);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	}
}
