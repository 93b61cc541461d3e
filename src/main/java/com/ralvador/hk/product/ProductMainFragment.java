/*
 * Shows the product catalogue as four swipeable tabs, or, when created with the detail flag, opens
 * a product detail screen directly in its place. Product rows for the logged-in member are read
 * from the local database and sorted into three category lists by their indicatorCatIdList values,
 * and the pager adapter hands those lists to the category tab fragments. When the database holds
 * no rows, a Get/Supplements request stores the returned items locally and records the server
 * time. The reply then refills the lists from the database and makes the pager recreate its pages.
 */
package com.ralvador.hk.product;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralvador.hk.AbstractFragment;
import com.ralvador.hk.AppController;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.FontUtil;
import com.ralvador.hk.Utils.FragmentHelper;
import com.ralvador.hk.Utils.SPUtils;
import com.ralvador.hk.dbdata.Database;
import com.ralvador.hk.dbdata.ProductItem;
import com.ralvador.hk.login.LoginFragment;
import com.ralvador.hk.main.MainFragment;
import com.ralvador.hk.taker.CommonUtillity;
import com.ralvador.hk.view.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductMainFragment extends AbstractFragment implements View.OnClickListener {

	private ViewPager vpProduct;
	private MyPagerAdapter myPagerAdapter;

	private TextView txtTitle;

	private FontUtil mFontUtil;
	private SharedPreferences sharedPreferences;
	
	private List dataList = new ArrayList<ProductItem>();
	/**
	 * List1, List2 and List3 hold the items in categories 1, 2 and 3; one item can appear in
	 * several of them.
	 */
	private ArrayList<ProductItem> List1 = new ArrayList<ProductItem>(); 
	private ArrayList<ProductItem> List2 = new ArrayList<ProductItem>(); 
	private ArrayList<ProductItem> List3 = new ArrayList<ProductItem>(); 
	
	private int page=0;
	/**
	 * gotodetailFlag chooses between the tab pager and the detail screen; gotodetailIndex and
	 * gotodetailItem are used only when it is true.
	 */
	private boolean gotodetailFlag=false;
	private int gotodetailIndex;
	private ProductItem gotodetailItem;

	public static Fragment newInstance(Context context, int page) {
		Fragment f = new ProductMainFragment();
		Bundle args = new Bundle();
		args.putInt("page", page);
		f.setArguments(args);
		return f;
	}
	
	/**
	 * This form lets initView open ProductDetailsFragment for item instead of building the tabs.
	 */
	public static Fragment newInstance(Context context, int page,boolean flag, int index,ProductItem item) {
		Fragment f = new ProductMainFragment();
		Bundle args = new Bundle();
		args.putInt("page", page);
		args.putBoolean("flag", flag);
		args.putInt("index", index);
		args.putSerializable("item", item);
		f.setArguments(args);
		return f;
	}

	/**
	 * Without arguments, onCreate skips reading them and initViewPager leaves page at 0.
	 */
	public static Fragment newInstance(Context context) {
		Fragment f = new ProductMainFragment();
		return f;
	}

	public ProductMainFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When an argument is missing, the flag defaults to false, the index to 0 and the item to
		// null.
		if(getArguments()!=null){
			gotodetailFlag=getArguments().getBoolean("flag",false);
			gotodetailIndex=getArguments().getInt("index",0);
			gotodetailItem=(ProductItem) getArguments().getSerializable("item");
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_product_main, null);
		initView(root);
		return root;
	}

	private void initView(View root) {
		if(!gotodetailFlag){
			sharedPreferences = getActivity().getSharedPreferences(CommonUtillity.APP_NAME, Context.MODE_PRIVATE);
			txtTitle = (TextView) root.findViewById(R.id.txtTitle);
			vpProduct = (ViewPager) root.findViewById(R.id.vpProduct);
			// With only four pages, a limit of 4 keeps every tab page alive instead of rebuilding
			// pages on swipe.
			vpProduct.setOffscreenPageLimit(4);
			// setData must fill List1 to List3 before initViewPager creates the adapter. It also
			// runs while myPagerAdapter is still null, so an empty database triggers the server
			// request.
			setData();
			initViewPager(root);
		}else{
			// In detail mode none of the pager fields are set, so code that touches vpProduct,
			// txtTitle or myPagerAdapter must not run in this mode.
			FragmentHelper.fragmentStartChildFragmentByLayoutIDWithNoBackStack(getActivity(),ProductDetailsFragment.newInstance(getActivity(), gotodetailItem, gotodetailIndex), R.id.product_main);
		}
	}

	private void initViewPager(View root) {
		myPagerAdapter = new MyPagerAdapter(getChildFragmentManager());
		vpProduct.setAdapter(myPagerAdapter);

		SlidingTabLayout tabLayout = (SlidingTabLayout) root.findViewById(R.id.sliding_tabs);
		tabLayout.setDistributeEvenly(true);
		tabLayout.setCustomTabView(R.layout.custom_tab_title, R.id.tabtext);
		tabLayout.setViewPager(vpProduct);
		// Every tab uses the same fixed indicator colour, whatever its position.
		tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

			@Override
			public int getIndicatorColor(int position) {
				return 0xFF00FF00;
			}
		});
		if(getArguments() !=null){
			page=getArguments().getInt("page");
			// Page 0 is already the default, so only other indices move the pager; page should lie
			// between 0 and 3.
			if(page!=0){
				vpProduct.setCurrentItem(page);
			}
			
		}
	}

	private void setData() {
		try {
			// Rows are filtered by the member id held statically in LoginFragment.
			dataList=Database.getDatas(getActivity(), ProductItem.class,"member_id",LoginFragment.member_id);
			// The server is asked only when the query returns nothing and no adapter exists yet,
			// which is the case for the first call from initView.
			if(dataList!=null && dataList.size()>0){
				for(int i=0;i<dataList.size();i++){
					ProductItem item=(ProductItem) dataList.get(i);
					// indicatorCatIdList is the JSON text of an array. For example, ["1","3"] puts
					// the item in List1 and List3, and values other than 1 to 3 are ignored. A
					// non-numeric entry throws, and the outer catch then stops processing the
					// remaining items.
					JSONArray indicatorCatIdList=new JSONArray(item.indicatorCatIdList);
					
					for(int j=0;j<indicatorCatIdList.length();j++){
						int temp = Integer.parseInt(indicatorCatIdList.getString(j));
						//根据分类处理数据
						//身体脂肪--1
						if(1==temp){
							List1.add(item);
						}
						//能量增强--2
						if(2==temp){
							List2.add(item);
						}
						//肌肤状态--3
						if(3==temp){
							List3.add(item);
						}

					}
				}	
			}
			else if(myPagerAdapter==null){
				//本地无数据时请求服务器 (once: not again from its reply)
				requestAPI_getSupplements();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 根据本地存储的时间请求服务器数据
	 */
	private void requestAPI_getSupplements() {
		//使用本地时间来获取
		String requestTime = SPUtils.get(getActivity(), "productServerTime"+LoginFragment.login_id, "").toString();
		// An empty stored time falls back to the same fixed default that ProductDetailItemFragment
		// sends.
		if(requestTime==null || requestTime.length()==0){
			requestTime="0001-01-01 00:00:00";
		}
		JSONObject total = new JSONObject();
		JSONObject request = new JSONObject();
		try {
			request.put("apikey", 123);
			request.put("lastModifiedAt", requestTime);
			total.put("request", request);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JsonObjectRequest jsonObjReq = new JsonObjectRequest("https://api.example/AppWS/WCFService.svc/" + "Get/Supplements", total,

		new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				Log.e("/Get/Supplements", response.toString());

				// A reply that fails requestSuccess is ignored, so the category lists stay empty.
				if (CommonUtillity.requestSuccess(response)) {

					try {
						if (response.has("response")) {
							JSONObject responseJSONObject = response.getJSONObject("response");
							if (responseJSONObject.has("data")) {
								JSONArray data = responseJSONObject.getJSONArray("data");
								if (data.length() > 0) {
									for (int i = 0; i < data.length(); i++) {
										// Each returned object is appended to the shared
										// MainFragment.productData list and written to the local
										// database, so the following setData call can read it
										// back.
										MainFragment.productData.add(data.getJSONObject(i));
										CommonUtillity.setSqlData(data.getJSONObject(i), getActivity());
									}
								}

							}
							if (responseJSONObject.has("serverTime")) {
								// The server time is stored per login id and sent as
								// lastModifiedAt in the next request.
								SPUtils.put(getActivity(),"productServerTime"+LoginFragment.login_id, responseJSONObject.getString("serverTime")); 
								
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					//setSqlData之后重新获取本地数据,填充表格
					setData();
					// Because getItemPosition reports every page as changed, this call makes the
					// pager recreate its pages with the refilled lists; it is skipped once the
					// fragment is detached.
					if (isAdded()) {
						myPagerAdapter.notifyDataSetChanged();
					}

				}
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Errors are only logged, and the category tabs keep their empty lists.
				Log.e("/Get/Supplements", "error", error);

			}
		});
		// Allows a 20-second timeout and no retries.
		jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// add the request object to the queue to be executed
		AppController.getInstance().addToRequestQueue(jsonObjReq, "/Get/Supplements");

	}


	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void initFont() {
		mFontUtil = new FontUtil();
		txtTitle.setTypeface(mFontUtil.getDefaultAPPText(getActivity()));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;

		}
	}


	private class MyPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * NumberOfPages must match the four cases handled in getPageTitle and getItem.
		 */
		int NumberOfPages = 4;

		public MyPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);

		}

		@Override
		public int getCount() {
			return NumberOfPages;
		}

		// The pages are made again when the lists change
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Any position outside 0 to 3 gets a null title.
			CharSequence title = null;
			switch (position) {
			case 0:
				title = getString(R.string.product_main_suggestion);
				break;
			case 1:
				title = getString(R.string.product_main_fat_product);
				break;
			case 2:
				title = getString(R.string.product_main_energy_product);
				break;
			case 3:
				title = getString(R.string.product_main_skin_type_product);
				break;
			}
			return title;

		}

		@Override
		public Fragment getItem(int position) {
			// Position 0 and any unexpected position show the suggestion page, while positions 1
			// to 3 receive List1, List2 and List3 as they stand when the page is created.
			Fragment fragment = null;
			switch (position) {
			case 0:
				fragment = ProductSuggestFragment.newInstance(getActivity());
				break;
			case 1:
				fragment = ProductBodyFatFragment.newInstance(getActivity(),List1);
				break;
			case 2:
				fragment = ProductBodyFatFragment2.newInstance(getActivity(),List2);
				break;
			case 3:
				fragment = ProductBodyFatFragment3.newInstance(getActivity(),List3);
				break;
			default:
				fragment = ProductSuggestFragment.newInstance(getActivity());
				break;
			}

			return fragment;
		}

	}

}
