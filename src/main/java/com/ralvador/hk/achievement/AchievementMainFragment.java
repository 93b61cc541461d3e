/*
 * Shows a two-tab pager, one tab for medals and one for prize redemption, both filled from a JSON
 * array of member prize data. initData first builds the pager from the cached
 * "resourcetaker_getmemberprize" response, or shows a loading view if there is none. It then
 * always requests MemberPrize, and on success stores the new array, replaces the cache and
 * rebuilds the pager. A NotifyEvent from EventBus runs refresh, which fetches again but leaves the
 * cache alone. initView must run before initData, because setViewPager uses the pager and tab
 * views.
 */
package com.ralvador.hk.achievement;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralvador.hk.AbstractFragment;
import com.ralvador.hk.AppController;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.ACasheStringUtil;
import com.ralvador.hk.Utils.FontUtil;
import com.ralvador.hk.Utils.LogUtil;
import com.ralvador.hk.domain.NotifyEvent;
import com.ralvador.hk.taker.CommonUtillity;
import com.ralvador.hk.view.SlidingTabLayout;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AchievementMainFragment extends AbstractFragment{
	private TextView txtTitle;
	private ViewPager vpHealthBlind;
	/**
	 * Holds the "data" array from the response; it stays null until a cache or a response supplies
	 * one, and child pages get whatever it holds when they are built.
	 */
	private JSONArray MainDataArray;
	private FontUtil mFontUtil;
	private MyPagerAdapter myPagerAdapter;
	private int page=0;
	/**
	 * A non-empty id is handed to the medal page once, then cleared.
	 */
	private String id="";
	SlidingTabLayout slidingTabLayout;
	
	 /**
	  * Leaves "id" out of the arguments, so onActivityCreated reads null for it, and every id
	  * check below treats null like an empty string.
	  */
	 public static Fragment newInstance(Context context, int page) {
	        AchievementMainFragment f = new AchievementMainFragment();
	        Bundle args = new Bundle();
	        args.putInt("page", page);
	        f.setArguments(args);
	        return f;
	    }
	 
	 public static Fragment newInstance(Context context, int page,String id) {
	        AchievementMainFragment f = new AchievementMainFragment();
	        Bundle args = new Bundle();
	        args.putInt("page", page);
	        args.putString("id", id);
	        f.setArguments(args);
	        return f;
	    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with the unregister in onDestroy, so events reach this fragment for its whole
		// lifetime.
		EventBus.getDefault().register(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
	
		View rootView = inflater.inflate(R.layout.fragment_achievement_main, null);
		initView(rootView);
		return rootView;
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cached branch of initData calls setViewPager before page and id are read below; the
		// network callbacks run after this method returns.
		initData();
		page=getArguments().getInt("page");
		id=getArguments().getString("id");
		if(page!=0){
			vpHealthBlind.setCurrentItem(page);
		}
	}
	
	private void initView(View rootView) {
		txtTitle = (TextView)rootView.findViewById(R.id.txtTitle);
		vpHealthBlind = (ViewPager)rootView.findViewById(R.id.vpHealthBlind1);
		slidingTabLayout = (SlidingTabLayout) rootView.findViewById(R.id.sliding_tabs);
	}
	
	@Subscribe
	public void onEventMainThread(NotifyEvent event) {
		refresh();	
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
	

	private void initData() {
		JSONObject responseJSONObject;
		// The cache keeps the whole server response, so it is read with the same "response" →
		// "data" path as a live reply.
		JSONObject object = ACasheStringUtil.getJSONObjectCache("resourcetaker_getmemberprize",
				mApp);
		if (object !=null) {
			try {
				if(object.has("response")){
					responseJSONObject = object.getJSONObject("response");
					if (responseJSONObject.has("data")) {
						MainDataArray = responseJSONObject.getJSONArray("data");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Builds the pager from the cache right away, even if the cache had no "data" entry
			// and MainDataArray is still null.
			setViewPager();
		} else {
			showLoading();
		}
		// Sends {"request":{"apikey":…,"FWtoken":…,"data":{}}}, with an empty data object.
		JSONObject total = new JSONObject();
		JSONObject request = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			
			request.put("apikey", 123);
			request.put("FWtoken", CommonUtillity.APP_TOKEN);
			request.put("data", data);
			total.put("request", request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		LogUtil.w("这个获取奖章", total.toString());

		JsonObjectRequest jsonObjReq = new JsonObjectRequest(
				"https://app.sample-host.example/WS/WCFService.svc/Get/MemberPrize",total,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// The reply can arrive after the fragment is detached; getString and
						// getChildFragmentManager need an attached fragment.
						if (!isAdded()) return;
						Log.e("/Get/MemberPrize", response.toString());
						CommonUtillity.isTokenFailure(
								AchievementMainFragment.this.getActivity(),
								response);
						JSONObject responseJSONObject;
						if(CommonUtillity.requestSuccess(response)){
							try {
								if (response.has("response")) {
									responseJSONObject = response
											.getJSONObject("response");
									if (responseJSONObject.has("data")) {
										MainDataArray = responseJSONObject.getJSONArray("data");
									}
									 // Clearing the key before saving leaves only the newest
									 // successful response for the next initData.
									 ACasheStringUtil
									          .clearCacheByKey("resourcetaker_getmemberprize",mApp);
									 ACasheStringUtil.saveCache("resourcetaker_getmemberprize",
									          response,mApp);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}else{
							Toast.makeText(
									AchievementMainFragment.this.getActivity(),
									AchievementMainFragment.this.getString(R.string.net_error),
									Toast.LENGTH_SHORT).show();
						}
						// Runs on success and on a rejected reply, so the pager shows either the
						// new array or the one from the cache.
						setViewPager();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (!isAdded()) return;
						Log.e("/Get/MemberPrize", "error", error); 
						setViewPager();
					}
				});
		// A 20-second timeout with zero retries.
		jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		AppController.getInstance().addToRequestQueue(jsonObjReq,
				"/Get/MemberPrize");
	      
	}
	
	private void setViewPager() {
		// If the user is on tab 1 when a refresh rebuilds the pager, current is 1 and the new
		// adapter reopens tab 1 rather than tab 0.
		int current = vpHealthBlind.getAdapter() == null ? page : vpHealthBlind.getCurrentItem(); // the page asked for or shown
		if (id!=null&&!id.equals("")){
			myPagerAdapter = new MyPagerAdapter(getChildFragmentManager(),MainDataArray,id);
			vpHealthBlind.setAdapter(myPagerAdapter);
			id = ""; // the medal opens once
			// Also removed from the arguments, so a recreated fragment does not read the id again
			// in onActivityCreated.
			getArguments().remove("id");
		}else{
			myPagerAdapter = new MyPagerAdapter(getChildFragmentManager(),MainDataArray);
			vpHealthBlind.setAdapter(myPagerAdapter);
		}
		vpHealthBlind.setCurrentItem(current);
		
		slidingTabLayout.setDistributeEvenly(true);// 是否平分
		slidingTabLayout.setCustomTabView(R.layout.custom_tab_title, R.id.tabtext); // 设置自定义ID
		// Called after setAdapter, because the tab strip reads its titles from the adapter's
		// getPageTitle.
		slidingTabLayout.setViewPager(vpHealthBlind);// 指定viewpager
		// 个性化设置Tab颜色
		slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
			@Override
			public int getIndicatorColor(int position) {
				return 0xFF00FF00;
			}
		});
		// Matches the showLoading in initData; it runs on every rebuild, including ones that did
		// not show loading.
		closeLoading();
	}
	
	
	/**
	 * Same request as initData, but it writes no cache, and on a Volley error it logs only and
	 * keeps the current pager.
	 */
	private void refresh() {
		JSONObject total = new JSONObject();
		JSONObject request = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			request.put("apikey", 123);
			request.put("FWtoken", CommonUtillity.APP_TOKEN);
			request.put("data", data);
			total.put("request", request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JsonObjectRequest jsonObjReq = new JsonObjectRequest(
				"https://app.sample-host.example/WS/WCFService.svc/Get/MemberPrize",total,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						if (!isAdded()) return;
						Log.e("/Get/MemberPrize", response.toString());
						CommonUtillity.isTokenFailure(
								AchievementMainFragment.this.getActivity(),
								response);
						JSONObject responseJSONObject;
						if(CommonUtillity.requestSuccess(response)){
							try {
								if (response.has("response")) {
									responseJSONObject = response
											.getJSONObject("response");
									if (responseJSONObject.has("data")) {
										MainDataArray = responseJSONObject.getJSONArray("data");
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}else{
							Toast.makeText(
									AchievementMainFragment.this.getActivity(),
									AchievementMainFragment.this.getString(R.string.net_error),
									Toast.LENGTH_SHORT).show();
						}
						setViewPager();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (!isAdded()) return;
						Log.e("/Get/MemberPrize", "error", error); 
					}
				});
		jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		AppController.getInstance().addToRequestQueue(jsonObjReq,
				"/Get/MemberPrize");
       
	}
	
	/**
	 * Always has two pages; position 0 is the medal page and position 1 is the redeem page.
	 */
	private class MyPagerAdapter extends FragmentStatePagerAdapter {
		int NumberOfPages=2;
		private JSONArray dataArray;
		private String id;
		public MyPagerAdapter(FragmentManager fragmentManager,JSONArray dataArray) {
	            super(fragmentManager);
	            this.dataArray=dataArray;
		}
		
	    public MyPagerAdapter(FragmentManager fragmentManager,JSONArray dataArray,String id) {
            super(fragmentManager);
            this.dataArray=dataArray;
            this.id=id;
	    }

	    @Override
	    public int getCount() {
	        return NumberOfPages;
	    }

	    // Returns the page title for the top indicator
	    @Override
	    public CharSequence getPageTitle(int position) {
	    	// Only positions 0 and 1 get a title; any other position returns null, which getCount
	    	// never allows.
	    	String requestitemstitle = null;
			switch (position) {
			case 0:
				requestitemstitle = AchievementMainFragment.this.getString(R.string.achievement_medal);
				break;
			case 1:
				requestitemstitle = AchievementMainFragment.this.getString(R.string.achievement_redeem_prize);
				break;
			}
	        return requestitemstitle;
	    }

	    @Override
	    public Fragment getItem(int position) {
	    	// Builds pages from the outer MainDataArray at the moment the pager asks for them.
	    	// Because this is a state adapter, setting a new adapter makes fresh pages with the
	    	// current array.
	    	Fragment f=null;
			switch (position) {
			case 0:
				if (id!=null&&!id.equals("")){
					f=MyMedalFragment.newInstance(getActivity(),MainDataArray,id);
				}else{
					f=MyMedalFragment.newInstance(getActivity(),MainDataArray);
				}
				break;
			case 1:
				f= RedeemPrizeFragment.newInstance(getActivity(),MainDataArray);
				break;
			// Same as case 0, so an unexpected position falls back to the medal page.
			default:
				if (id!=null&&!id.equals("")){
					f=MyMedalFragment.newInstance(getActivity(),MainDataArray,id);
				}else{
					f=MyMedalFragment.newInstance(getActivity(),MainDataArray);
				}
				break;
			}
	        return f;
	    }
	}

	
}
