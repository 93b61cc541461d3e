/*
 * Shows up to three suggested supplement combinations, each as a row of product images with a
 * combined price, a detail link and add-to-cart and pay buttons. Combination data comes from
 * MainFragment's cached solution lists or from the Solutions service. putData picks, for indicator
 * categories 1 to 3, the selected or latest combinations, matches their supplement ids against
 * locally stored products, renders them, then asks the Supplements service for changed products
 * and merges them before a second render. Each group keeps a ProductItem list and a JSON array in
 * step; the cart buttons store that array in a CartItem keyed by the combination name.
 */
package com.ralvador.hk.product;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralvador.hk.AppController;
import com.ralvador.hk.ProgressFragment;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.FontUtil;
import com.ralvador.hk.Utils.FragmentHelper;
import com.ralvador.hk.Utils.LogUtil;
import com.ralvador.hk.Utils.SPUtils;
import com.ralvador.hk.Utils.TraceUtil;
import com.ralvador.hk.cart.CartMainFragment;
import com.ralvador.hk.dbdata.CartItem;
import com.ralvador.hk.dbdata.Database;
import com.ralvador.hk.dbdata.ProductItem;
import com.ralvador.hk.login.LoginFragment;
import com.ralvador.hk.main.MainFragment;
import com.ralvador.hk.taker.CommonUtillity;
import com.ralvador.hk.taker.InputStreamRequest;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the six add-to-cart and pay buttons; group rows, image overlays
 * and group names get their own anonymous listeners, set when the data is rendered.
 */
public class ProductSuggestFragment extends ProgressFragment implements View.OnClickListener {
	private SharedPreferences sharedPreferences;
	private View root;
	private ImageView iv_mediaLib;
	private TextView  tx_name, tx_benefits;
    private RelativeLayout  layout_group1,layout_group2,layout_group3;
    private LinearLayout   layout_FatLastUpdate;
	private FontUtil mFontUtil;
	private TextView txtTitle;
	private ViewPager vpHealthBlind;
	/**
	 * Filled only by initData, with the non-empty supplementId values read from the stored
	 * "solutionGroup1" JSON.
	 */
	private List sList = new ArrayList();
	private List dataList = new ArrayList();
	/**
	 * Raw solution objects; onActivityCreated may point these fields at MainFragment's lists, in
	 * which case the fragment reads those shared list objects rather than copies.
	 */
	private List<JSONObject> List_latest_Object = new ArrayList<JSONObject>();
	private List<JSONObject> List_select_Object= new ArrayList<JSONObject>();
	
	/**
	 * Each matching combination appends its supplementList here, its name and its id to the next
	 * two lists; each append depends on its own key being present, so index i lines up across all
	 * three only when every combination carries all three keys.
	 */
	private List<JSONArray> last_supplementList = new ArrayList<JSONArray>();
	private List<String> supplementList_name = new ArrayList<String>();
	private List<String> supplementList_id = new ArrayList<String>();
	
	/**
	 * Products shown in group rows 1 to 3; row n is built from the combination at index n-1 of
	 * last_supplementList.
	 */
	private List<ProductItem> dataListGroup1 = new ArrayList<ProductItem>();
	private List<ProductItem> dataListGroup2 = new ArrayList<ProductItem>();
	private List<ProductItem> dataListGroup3 = new ArrayList<ProductItem>();
	
	/**
	 * JSON twins of dataListGroup1 to 3: every add or replace touches the list and the array at
	 * the same index, so element i of each describes the same product, and the array is what goes
	 * into the cart.
	 */
	private 	JSONArray jsonArray1 = new JSONArray();
    private    JSONArray jsonArray2 = new JSONArray();
    private	   JSONArray jsonArray3 = new JSONArray();
	
	private LinearLayout part1,part2,part3,alllayout;
	private TextView tx_name1, tx_name2, tx_name3, tx_benefits1, tx_benefits2, tx_benefits3, tx_price1, tx_price2,
			tx_price3, tx_group1, tx_group2, tx_group3;
	private RelativeLayout layout_addcart1, layout_addcart2, layout_addcart3, layout_pay1, layout_pay2, layout_pay3;

	/**
	 * Returns a new fragment with no arguments; the context parameter is not read.
	 */
	public static Fragment newInstance(Context context) {
		Fragment f = new ProductSuggestFragment();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent and only kept here; it becomes the content view in
		// onActivityCreated, while the view returned below is the one built by ProgressFragment.
		root = inflater.inflate(R.layout.fragment_products_suggest_combination, null);
        CommonUtillity.trackGoogleAnalytics(getActivity(), "Product_Listing", "Click_Product_Cat", "", 0);
        TraceUtil.sendScreenToAnalytics((AppController) getActivity().getApplication(), "Product_Combo Tab");
		// initView must run before setListener, which attaches listeners to the button fields that
		// initView looks up.
		initView(root);
		setListener();
		return super.onCreateView(inflater, container, savedInstanceState);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The content is set but not yet shown; each branch below ends by calling setContentShown
		// once data or an error is in.
		setEmptyText(R.string.empty);
		setContentView(root);

		// Cached data is used when either list holds something, even if the other is empty; only
		// when both are empty is the Solutions service called.
		if(MainFragment.solutionData_latestList.size()>0||MainFragment.solutionData_selectedList.size()>0){
			List_latest_Object = MainFragment.solutionData_latestList;
			List_select_Object = MainFragment.solutionData_selectedList;
			putData();
		}else{
			requestAPI_getSolution();
		}
	}

	private void initView(View root) {
	     // Read by handleObject2 and handleObject for the isSelectedPlan flags and by initData for
	     // the stored group JSON, so it must be set before putData runs.
	     sharedPreferences = getActivity().getSharedPreferences(CommonUtillity.APP_NAME, Context.MODE_PRIVATE);

		iv_mediaLib = (ImageView) root.findViewById(R.id.iv_mediaLib);
		tx_name = (TextView) root.findViewById(R.id.tx_name);
		tx_benefits = (TextView) root.findViewById(R.id.tx_benefits);
		
		layout_group1= (RelativeLayout) root.findViewById(R.id.layout_group1);
		layout_group2= (RelativeLayout) root.findViewById(R.id.layout_group2);
		layout_group3= (RelativeLayout) root.findViewById(R.id.layout_group3);
		
		 tx_name1= (TextView) root.findViewById(R.id.tx_name1);
		 tx_benefits1= (TextView) root.findViewById(R.id.tx_benefits1);
		 tx_name2= (TextView) root.findViewById(R.id.tx_name2);
		 tx_benefits2= (TextView) root.findViewById(R.id.tx_benefits2);
		 tx_name3= (TextView) root.findViewById(R.id.tx_name3);
		 tx_benefits3= (TextView) root.findViewById(R.id.tx_benefits3);
		
		 alllayout= (LinearLayout) root.findViewById(R.id.alllayout);
		  part1= (LinearLayout) root.findViewById(R.id.part1);
		  part2= (LinearLayout) root.findViewById(R.id.part2);
		  part3= (LinearLayout) root.findViewById(R.id.part3);
		 
		 layout_addcart1= (RelativeLayout) root.findViewById(R.id.layout_addcart1);
		 layout_addcart2= (RelativeLayout) root.findViewById(R.id.layout_addcart2);
		 layout_addcart3= (RelativeLayout) root.findViewById(R.id.layout_addcart3);
		 layout_pay1= (RelativeLayout) root.findViewById(R.id.layout_pay1);
		 layout_pay2= (RelativeLayout) root.findViewById(R.id.layout_pay2);
		 layout_pay3= (RelativeLayout) root.findViewById(R.id.layout_pay3);
		 tx_group1= (TextView) root.findViewById(R.id.tx_group1);
		 tx_group2= (TextView) root.findViewById(R.id.tx_group2);
		 tx_group3= (TextView) root.findViewById(R.id.tx_group3);
		 
		 tx_price1= (TextView) root.findViewById(R.id.tx_price1);
		 tx_price2= (TextView) root.findViewById(R.id.tx_price2);
		 tx_price3= (TextView) root.findViewById(R.id.tx_price3);
	}


	/**
	 * Posts {"request": {"apikey", "FWtoken", "data": {"getSelected": true, "getLatest": true}}}
	 * and appends the returned latestList and selectedList entries to this fragment's lists before
	 * calling putData.
	 */
	private void requestAPI_getSolution() {
		 	JSONObject total = new JSONObject();
	        JSONObject request = new JSONObject();
	        JSONObject data = new JSONObject();

	        try {
	            request.put("apikey", 123);
	            request.put("FWtoken", CommonUtillity.APP_TOKEN);
	            data.put("getSelected", true);
	            data.put("getLatest", true);
	            request.put("data",data);
	            total.put("request", request);
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
	        LogUtil.w("这个请求的参数===Solutions==",total.toString());
	       
	        // Volley delivers both callbacks on the main thread, so putData and the view updates
	        // it triggers may touch the views directly.
	        JsonObjectRequest jsonObjReq = new JsonObjectRequest("https://app.healthshop.example/ServiceWS/WCFService.svc/Get/Solutions", total, new Response.Listener<JSONObject>() {
	            @Override
	            public void onResponse(JSONObject response ) {
	            	if(CommonUtillity.requestSuccess(response)){
	            	try {
	            		// Every level (response, data, each list) is optional; a missing key just
	            		// leaves that list as it was.
	            		if(response.has("response")){
	            			JSONObject responseJSONObject = response.getJSONObject("response");
	            			if(responseJSONObject.has("data")){
	            				JSONObject data = responseJSONObject.getJSONObject("data");
	            				if(data.has("latestList")){
	            					JSONArray latestList = data.getJSONArray("latestList");
	            					for(int i=0;i<latestList.length();i++){
	            						List_latest_Object.add(latestList.getJSONObject(i));
	            					}
	            				}
	            				
	            				if(data.has("selectedList")){
	            					JSONArray selectedList = data.getJSONArray("selectedList");
	            					for(int i=0;i<selectedList.length();i++){
	            						List_select_Object.add(selectedList.getJSONObject(i));
	            					}
	            				}
	            			
	            			}
	            		}
	            	} catch (JSONException e) {
	            		e.printStackTrace();
	            	}
	            	
	            	// Runs even when parsing stopped partway through a JSONException, so any
	            	// entries added before the failure are still shown.
	            	putData();
	            	
	            	}else{
	            		// A reply that CommonUtillity.requestSuccess rejects ends the same way as
	            		// a network error: the content is revealed and a short network-error toast
	            		// is shown.
	            		setContentShown(true);
	            		Toast.makeText(getActivity() , getString(R.string.net_error), Toast.LENGTH_SHORT).show();
	            	}
	            }
	        }, new Response.ErrorListener() {
	            @Override
	            public void onErrorResponse(VolleyError error) {
	            	setContentShown(true);
	            	Toast.makeText(getActivity() , getString(R.string.net_error), Toast.LENGTH_SHORT).show();
	            }
	        });

	        // 20 second timeout with zero retries, so one timeout goes straight to the error
	        // listener.
	        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
	                20000,
	                0,
	                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	        // The tag lets the queue cancel this request together with others sharing
	        // "/Get/Solutions".
	        AppController.getInstance().addToRequestQueue(jsonObjReq, "/Get/Solutions");
		
	}

	/**
	 * Order matters: combinations must be chosen before getLocalData can match products to them,
	 * local data is rendered at once, and initstep1 then refreshes from the network; each call
	 * appends to the combination and group lists without clearing them.
	 */
	private void putData() {
		
		handleObject2();
		if(last_supplementList.size()>0){
			setContentShown(true);
			getLocalData();
			setData();
			initstep1();
		}else{
			setContentShown(true);
		}
	}
	/**
	 * The flags default to true, so with nothing stored every category is taken from the selected
	 * list. Categories are handled in the order 1, 2, 3, so a selected list holding categories [2,
	 * 1, 3] still yields combinations ordered 1, 2, 3; a category with two matches adds two
	 * entries, and a missing category lets the next one move up into its group slot.
	 */
	private void handleObject2() {
		boolean isSelectedPlan1= sharedPreferences.getBoolean("isSelectedPlan1", true); 
		boolean isSelectedPlan2= sharedPreferences.getBoolean("isSelectedPlan2", true); 
		boolean isSelectedPlan3= sharedPreferences.getBoolean("isSelectedPlan3", true); 
				   if(isSelectedPlan1){
				    	if(List_select_Object.size()>0){
							for(int i=0;i<List_select_Object.size();i++){
								JSONObject one = List_select_Object.get(i);
								if(one!=null)
								addTosupplementList(one,1);
							}
						}
				    }else{
				    	if(List_latest_Object.size()>0){
							for(int i=0;i<List_latest_Object.size();i++){
								JSONObject one = List_latest_Object.get(i);
								if(one!=null)
								addTosupplementList(one,1);
							}
						}
				    }
				   
				    if(isSelectedPlan2){
				    	if(List_select_Object.size()>0){
							for(int i=0;i<List_select_Object.size();i++){
								JSONObject one = List_select_Object.get(i);
								if(one!=null)
								addTosupplementList(one,2);
							}
						}
				    }else{
				    	if(List_latest_Object.size()>0){
							for(int i=0;i<List_latest_Object.size();i++){
								JSONObject one = List_latest_Object.get(i);
								if(one!=null)
								addTosupplementList(one,2);
							}
						}
				    }
				    
				   
				    if(isSelectedPlan3){
				    	if(List_select_Object.size()>0){
							for(int i=0;i<List_select_Object.size();i++){
								JSONObject one = List_select_Object.get(i);
								if(one!=null)
								addTosupplementList(one,3);
							}
						}
				    }else{
				    	if(List_latest_Object.size()>0){
							for(int i=0;i<List_latest_Object.size();i++){
								JSONObject one = List_latest_Object.get(i);
								if(one!=null)
								addTosupplementList(one,3);
							}
						}
				    }
				    
					
				}
	
	
	/**
	 * Adds the combination only when its indicatorCatId, given as a string, parses to the
	 * requested type; a non-numeric id throws NumberFormatException, which the catch below logs so
	 * the combination is skipped.
	 */
	private void addTosupplementList(JSONObject one,int type){
		if(one.has("indicatorCatId")){
			try {
				int indicatorCatId = Integer.parseInt(one.getString("indicatorCatId"));//1 2 3
				if(indicatorCatId==type){
					if(one.has("supplementList")){
						last_supplementList.add(one.getJSONArray("supplementList"));
					}
					if(one.has("supplementComboName")){
						supplementList_name.add(one.getString("supplementComboName"));
					}
					if(one.has("supplementComboId")){
						supplementList_id.add(one.getString("supplementComboId"));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Adds the object's supplementList for categories 1 to 3 when the category's flag is true and
	 * what is 0, or the flag is false and what is 1. Its flags default to false, unlike
	 * handleObject2, so with nothing stored only what == 1 adds anything.
	 */
	private void handleObject(JSONObject one,int what) {
		boolean isSelectedPlan1= sharedPreferences.getBoolean("isSelectedPlan1", false); 
		boolean isSelectedPlan2= sharedPreferences.getBoolean("isSelectedPlan2", false); 
		boolean isSelectedPlan3= sharedPreferences.getBoolean("isSelectedPlan3", false); 
		if(one!=null)
		if(one.has("indicatorCatId")){
			try {
				int indicatorCatId = Integer.parseInt(one.getString("indicatorCatId"));//1 2 3
				if(indicatorCatId==1){
					
					if(isSelectedPlan1){
						if(what==0){
							if(one.has("supplementList")){
								last_supplementList.add(one.getJSONArray("supplementList")) ;
							}
						}
					}else{
						if(what==1)
						if(one.has("supplementList")){
							last_supplementList.add(one.getJSONArray("supplementList")) ;
						}
					}
				
				}
				if(indicatorCatId==2){
				
				if(isSelectedPlan2){
					if(what==0){
				if(one.has("supplementList")){
					last_supplementList.add(one.getJSONArray("supplementList")) ;
				}}
				}else{
					if(what==1)
					if(one.has("supplementList")){
						last_supplementList.add(one.getJSONArray("supplementList")) ;
					}
				}
				
				}
				if(indicatorCatId==3){
				
				if(isSelectedPlan3){
					if(what==0){
				if(one.has("supplementList")){
					last_supplementList.add(one.getJSONArray("supplementList")) ;
				}}
				}else{
					if(what==1)
					if(one.has("supplementList")){
						last_supplementList.add(one.getJSONArray("supplementList")) ;
					}
				}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Parses the stored "solutionGroup1" JSON array and collects each non-empty supplementId into
	 * sList; when at least one is found it starts the Supplements request. A malformed stored
	 * string is caught and logged, leaving sList unchanged.
	 */
	private void initData() {
		String str = sharedPreferences.getString("solutionGroup1", null);
		
		if(str!=null){
			try {
				JSONArray supplementList = new JSONArray(str);
				
				if(supplementList!=null){
					for(int i=0;i<supplementList.length();i++){
						JSONObject temp = supplementList.getJSONObject(i);
						if(temp!=null){
							if(temp.has("supplementId")){
							String supplementId = temp.getString("supplementId");
							if(supplementId!=null&&!supplementId.equals("")){
								sList.add(supplementId);
							}
							}
						}
					}
					
					if(sList.size()>0){
						initstep1();
						
					}
					
				}
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	}

	

	//去请求获取所有的数据
		private void initstep1() {
			// The sync timestamp is kept per login id, so each account asks only for products
			// changed since its own last sync; the fallback is a minimal date-time used when no
			// value comes back.
			String requestTime = SPUtils.get(getActivity(), "productServerTime"+LoginFragment.login_id,"").toString();
			if(requestTime==null)
				requestTime = "0001-01-01 00:00:00";
			JSONObject total = new JSONObject();
			JSONObject request = new JSONObject();

			try {
				request.put("apikey", 123);
				request.put("lastModifiedAt",requestTime );//最近同步时间戳
				total.put("request", request);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// For every returned product with an id, checks the supplementIds of the first three
			// combinations and merges the product into each group that lists it, so a product
			// shared by two combinations lands in both groups.
			JsonObjectRequest jsonObjReq = new JsonObjectRequest("https://app.healthshop.example/ServiceWS/WCFService.svc/Get/Supplements", total, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if(CommonUtillity.requestSuccess(response)){
					try {
						
						if(response.has("response")){
							JSONObject responseJSONObject = response.getJSONObject("response");
							if(responseJSONObject.has("data")){
								JSONArray data = responseJSONObject.getJSONArray("data");
								
								if(data.length()>0){
									
									for(int i=0;i<data.length();i++){
										if(data.getJSONObject(i).has("id")){
											String id = data.getJSONObject(i).getString("id");
											// The three arrays are re-read for every product; only
											// indexes 0 to 2 are used, so combinations beyond the
											// third are never matched.
											JSONArray array1 =null;
											JSONArray array2 = null ;
											JSONArray array3 = null;
											 if(last_supplementList.size()>0)
											 array1= last_supplementList.get(0);
											if(last_supplementList.size()>1)
											array2 = last_supplementList.get(1);
											if(last_supplementList.size()>2)
											array3 = last_supplementList.get(2);
											 
											 if(array1!=null)
												if(array1.length()>0){
													for(int k=0;k<array1.length();k++){
														JSONObject jsonObject = array1.getJSONObject(k);
														if(jsonObject!=null)
														if(jsonObject.has("supplementId")){
															String supplementId = jsonObject.getString("supplementId");
															// If a combination lists the same supplementId
															// twice, the first putFresh appends the product and
															// the second finds it by id and replaces it in
															// place, so the group still holds it once.
															if(id.equals(supplementId)){
																putFresh(dataListGroup1, jsonArray1, data.getJSONObject(i));
															}
														}
													}
												}
											
												if(array2!=null)
												 if(array2.length()>0){
												for(int k=0;k<array2.length();k++){
													JSONObject jsonObject = array2.getJSONObject(k);
													if(jsonObject!=null)
													if(jsonObject.has("supplementId")){
														String supplementId = jsonObject.getString("supplementId");
														if(id.equals(supplementId)){
															putFresh(dataListGroup2, jsonArray2, data.getJSONObject(i));
														}
													}
												}
											}
											
												if(array3!=null)
												 if(array3.length()>0){
												for(int k=0;k<array3.length();k++){
													JSONObject jsonObject = array3.getJSONObject(k);
													if(jsonObject!=null)
													if(jsonObject.has("supplementId")){
														String supplementId = jsonObject.getString("supplementId");
														if(id.equals(supplementId)){
															putFresh(dataListGroup3, jsonArray3, data.getJSONObject(i));
														}
													}
												}
											}
											
										}
									}
									// Renders again with the merged groups; this and
									// setContentShown run only when the reply holds at least one
									// product, otherwise the locally rendered groups stay as they
									// are.
									setData();
								setContentShown(true);
								}
								
							}
							
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					// On a rejected reply or a network error the groups already built from local
					// data remain on screen; only the content is revealed.
					setContentShown(true);
				}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					setContentShown(true);
				}
			});

			jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
					20000,
					0,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			AppController.getInstance().addToRequestQueue(jsonObjReq, "/Get/Supplements");
		
		}
		/**
		 * Loads every ProductItem stored for the current member and adds each one whose id2
		 * matches a supplementId of combination 1, 2 or 3 to that group, together with its JSON
		 * form. Items with a null or empty id2 are skipped; a database failure is logged and
		 * leaves the groups empty.
		 */
		private void getLocalData() {

			try {
				List SQList = Database.getDatas(getActivity(), ProductItem.class, "member_id", LoginFragment.member_id);
				LogUtil.w(" SQList","SQList长度="+SQList.size());
				if(SQList!=null){
	   		    	LogUtil.w(" SQList != null","SQList != null");
					for(int i=0;i<SQList.size();i++){
						ProductItem item = (ProductItem) SQList.get(i);
						if(item!=null){
							
							String id = item.id2;
							if(id!=null&&!id.equals("")){
								
								JSONArray array1 =null;
								JSONArray array2 = null ;
								JSONArray array3 = null;
								
								LogUtil.w("last_supplementList.size()","changdu=="+last_supplementList.size());
								
								// However the three ifs run, array k ends up set only when the
								// list holds more than k entries: with two combinations, array1
								// and array2 are set and array3 stays null.
								if(last_supplementList.size()>0)
								array1= last_supplementList.get(0);
									
								if( last_supplementList.size()>1){
									array1= last_supplementList.get(0);
									array2 = last_supplementList.get(1);
									}
								
								if(last_supplementList.size()>2){
									array1= last_supplementList.get(0);
									array2 = last_supplementList.get(1);
									array3 = last_supplementList.get(2);
								}
								// Wrapping each item separately means a JSON error on one item is
								// logged and the loop moves on to the next stored item.
								try {
									if(array1!=null)
										if(array1.length()>0){
											for(int k=0;k<array1.length();k++){
												JSONObject jsonObject = array1.getJSONObject(k);
												if(jsonObject!=null)
												if(jsonObject.has("supplementId")){
													LogUtil.w(" supplementId","supplementId");
													String supplementId = jsonObject.getString("supplementId");
													if(id.equals(supplementId)){
														// The list and the JSON array are appended together,
														// keeping their indexes aligned for the cart.
														dataListGroup1.add(item);
														jsonArray1.put(CommonUtillity.ObjectToJSONObject(item));
													}
												}
											}
										}
									
										if(array2!=null)
										 if(array2.length()>0){
										for(int k=0;k<array2.length();k++){
											JSONObject jsonObject = array2.getJSONObject(k);
											if(jsonObject!=null)
											if(jsonObject.has("supplementId")){
												String supplementId = jsonObject.getString("supplementId");
												if(id.equals(supplementId)){
													dataListGroup2.add(item);
													jsonArray2.put(CommonUtillity.ObjectToJSONObject(item));
												}
											}
										}
									}
									
										if(array3!=null)
										 if(array3.length()>0){
										for(int k=0;k<array3.length();k++){
											JSONObject jsonObject = array3.getJSONObject(k);
											if(jsonObject!=null)
											if(jsonObject.has("supplementId")){
												String supplementId = jsonObject.getString("supplementId");
												if(id.equals(supplementId)){
													dataListGroup3.add(item);
													jsonArray3.put(CommonUtillity.ObjectToJSONObject(item));
												}
											}
										}
									}
									
								} catch (Exception e) {
									e.printStackTrace();
								}
								
							}
						}
					}
				}
			
			} catch (Exception e) {
				e.printStackTrace();
			}
		}


		// The fresh copy of a product replaces the group's one (the reply has only the products changed since the last sync)
		private void putFresh(List<ProductItem> group, JSONArray groupJson, JSONObject product) throws JSONException {
			// Callers check has("id") first, so getString("id") finds a value. With group ids [A,
			// B], product B gives at = 1 and replaces index 1 in both the list and the array;
			// product C gives at = 2, equal to the size, so the list appends and put(2, ...)
			// appends to the array as well.
			int at = 0;
			while (at < group.size() && !product.getString("id").equals(group.get(at).id2)) at++;
			if (at < group.size()) group.set(at, setProductItem(product)); else group.add(setProductItem(product));
			groupJson.put(at, product);
		}

		/**
		 * Copies only name, price, benefits, id (into id2) and the url of the first mediaLib
		 * entry; other ProductItem fields keep their defaults. An empty mediaLib array throws at
		 * index 0, and because mediaLib is read last the fields already copied are kept in the
		 * returned item.
		 */
		private ProductItem setProductItem( JSONObject object) {
			ProductItem item = new ProductItem();
			try {
				if (object.has("name")) {
					item.name = object.getString("name");
				}
				if (object.has("price")) {
					item.price = object.getString("price");
				}
				if (object.has("benefits")) {
					item.benefits = object.getString("benefits");
				}
				if (object.has("id")) {
					item.id2 = object.getString("id");
				}
				if (object.has("mediaLib")) {
                    JSONArray mediaLib = object.getJSONArray("mediaLib");
                        if(mediaLib.getJSONObject(0).has("url")){
                        	item.mediaLib = mediaLib.getJSONObject(0).getString("url");
                    }
				}
			
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return item;
		}
		
		/**
		 * Each group is shown only when it holds products, and hidden otherwise. A shown group n
		 * reads its title from supplementList_name at index n-1, so that list must have that many
		 * entries; an empty name or a null total price leaves the previous text in place.
		 */
		private void setData() {
		 if(dataListGroup1!=null&&dataListGroup1.size()>0){
			    part1.setVisibility(View.VISIBLE);
			   handleImageCount(dataListGroup1,layout_group1,part1,1);
			   final String name= supplementList_name.get(0);
			   if(name!=null&&!name.equals("")){
					tx_group1.setText(name);
				}
			   final String price = setGroupPrice(dataListGroup1);
			   if(price!=null){
				   tx_price1.setText(price);
			   }
				// The listener is replaced on every render and captures the live group list and
				// this render's name, so the detail fragment sees the group as it is when tapped.
				part1.setOnClickListener( new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						FragmentHelper.fragmentStartChildFragmentByLayoutID(getActivity(),
								ProductSuggestDetailFragment.newInstance(getActivity(),(ArrayList<ProductItem>)dataListGroup1,name),
								R.id.product_main);
					}
	            });

			}else{
				part1.setVisibility(View.GONE);	
			}
		if(dataListGroup2!=null&&dataListGroup2.size()>0){
			part2.setVisibility(View.VISIBLE);
			   handleImageCount(dataListGroup2,layout_group2,part2,2);
			   final String name= supplementList_name.get(1);
			   if(name!=null&&!name.equals("")){
					tx_group2.setText(name);
				}
			   final String price = setGroupPrice(dataListGroup2);
			   if(price!=null){
				   tx_price2.setText(price);
			   }
				part2.setOnClickListener( new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						FragmentHelper.fragmentStartChildFragmentByLayoutID(getActivity(),
								ProductSuggestDetailFragment.newInstance(getActivity(),(ArrayList<ProductItem>)dataListGroup2,name),
								R.id.product_main);
					}
	            });
	           

			}else{
				part2.setVisibility(View.GONE);	
			}
		 
		 if(dataListGroup3!=null&&dataListGroup3.size()>0){
			 part3.setVisibility(View.VISIBLE);
				   handleImageCount(dataListGroup3,layout_group3,part3,3);
				   
				   final String name= supplementList_name.get(2);
				   if(name!=null&&!name.equals("")){
						tx_group3.setText(name);
					}
				   
				   final String price = setGroupPrice(dataListGroup3);
				   if(price!=null){
					   tx_price3.setText(price);
				   }
					part3.setOnClickListener( new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							FragmentHelper.fragmentStartChildFragmentByLayoutID(getActivity(),
									ProductSuggestDetailFragment.newInstance(getActivity(),(ArrayList<ProductItem>)dataListGroup3,name),
									R.id.product_main);
						}
		            });
					
				}else{
					part3.setVisibility(View.GONE);	
				}
		    
		 
		}

		/**
		 * Binds a tap on an overlay image: the tapped product's name and benefits go into the
		 * group's text views and the overlay is hidden to mark it as the current one. A null item
		 * makes the tap do nothing.
		 */
		private void groupItemOnClick(final ImageView iv, final ProductItem item,final int type,final RelativeLayout group) {
			iv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(item!=null){
						setProductText(item,type);
			            selectImageShow(iv,group);
					}
				}
			});
		
		}
		 /**
		  * Re-shows every overlay IV1 to IV6 found in the group and then hides the tapped one, so
		  * exactly one overlay is hidden at a time. The null checks are needed because layouts for
		  * fewer products lack the higher ids.
		  */
		 private void  selectImageShow(ImageView current,RelativeLayout group){
			 	//判断显示哪一个区域的哪一张
			   ImageView IV1 = (ImageView) group.findViewById(R.id.IV1);
				ImageView IV2 = (ImageView) group.findViewById(R.id.IV2);
				ImageView IV3 = (ImageView) group.findViewById(R.id.IV3);
				ImageView IV4 = (ImageView) group.findViewById(R.id.IV4);
				ImageView IV5 = (ImageView) group.findViewById(R.id.IV5);
				ImageView IV6 = (ImageView) group.findViewById(R.id.IV6);
				if(IV1!=null){
					IV1.setVisibility(View.VISIBLE);
				}
				if(IV2!=null){
					IV2.setVisibility(View.VISIBLE);
				}
				if(IV3!=null){
					IV3.setVisibility(View.VISIBLE);
				}
				if(IV4!=null){
					IV4.setVisibility(View.VISIBLE);
				}
				if(IV5!=null){
					IV5.setVisibility(View.VISIBLE);
				}
				if(IV6!=null){
					IV6.setVisibility(View.VISIBLE);
				}
				current.setVisibility(View.GONE);
		 }

		/**
		 * type picks which group's name and benefits views change; benefits are rendered as HTML,
		 * and a null or empty value leaves that view's previous text.
		 */
		private void setProductText(ProductItem item,int type) {
			//设置每个产品的名称跟描述
			if(type==1){
				if(item.name!=null&&!item.name.equals("")){
					tx_name1.setText(item.name);
				}
				if(item.benefits!=null&&!item.benefits.equals("")){
					tx_benefits1.setText(Html.fromHtml(item.benefits));
				}
			}else
			if(type==2){
				if(item.name!=null&&!item.name.equals("")){
					tx_name2.setText(item.name);
				}
				if(item.benefits!=null&&!item.benefits.equals("")){
					tx_benefits2.setText(Html.fromHtml(item.benefits));
				}
			}else
			if(type==3){
				if(item.name!=null&&!item.name.equals("")){
					tx_name3.setText(item.name);
				}
				if(item.benefits!=null&&!item.benefits.equals("")){
					tx_benefits3.setText(Html.fromHtml(item.benefits));
				}
			}
		}

		/**
		 * Sums the prices as floats: "120.5" and "80" give 200.5, shown as "HK$200.5", while "100"
		 * alone shows "HK$100.0". Items with a null or empty price are skipped; a total of exactly
		 * 0 returns null so the caller keeps the old label. A non-numeric price throws
		 * NumberFormatException, which is not caught here.
		 */
		private String setGroupPrice(List<ProductItem> dataListGroup) {
			//总价是每个相加然后显示
			float Allprice = 0;
			for(int i=0;i<dataListGroup.size();i++){
				ProductItem item = dataListGroup.get(i);
				if(item!=null)
				if(item.price!=null&&!item.price.equals("")){
					float onePrice = Float.parseFloat(item.price);
					Allprice = Allprice+onePrice;
				}
			}
			if(Allprice!=0){
				return  "HK$"+Allprice;
			}	
			return null;
		}

		/**
		 * Clears the group container, inflates the group1 to group6 layout matching the product
		 * count, fills the part's texts from the first product, and for each index k loads product
		 * k's image into ivk and binds the overlay IVk. The counts are mutually exclusive, so at
		 * most one branch runs; a count of 0 or above 6 leaves the container empty.
		 */
		private void handleImageCount(List<ProductItem> dataListGroup, RelativeLayout layout_group,LinearLayout part,int type) {
			View v  = null;
			LayoutInflater inflater = getActivity().getLayoutInflater();
			layout_group.removeAllViews();// setData again: the group view is made anew
			//根据图片数量  1-6
			int imageCount = dataListGroup.size();
			// With one product only index 0 exists, so the loop simply binds iv1 and IV1.
			if(imageCount==1){
				  v = inflater.inflate(R.layout.group1, null ,false);
				layout_group.addView(v);
				setText(dataListGroup,part);
				ImageView IV1 =(ImageView) v.findViewById(R.id.IV1);
				ImageView iv =(ImageView) v.findViewById(R.id.iv1);
				for(int i=0;i<dataListGroup.size();i++){
					if(i==0){
						setImageType(dataListGroup.get(i).mediaLib,iv);
						groupItemOnClick(IV1, dataListGroup.get(i),type,layout_group);
					}
				}
			}if(imageCount==2){
				  v = inflater.inflate(R.layout.group2, null ,false);
					layout_group.addView(v);
					setText(dataListGroup,part);
					ImageView IV1 =(ImageView) v.findViewById(R.id.IV1);
					ImageView IV2 =(ImageView) v.findViewById(R.id.IV2);
					
					ImageView iv1 =(ImageView) v.findViewById(R.id.iv1);
					ImageView iv2 =(ImageView) v.findViewById(R.id.iv2);
				
					for(int i=0;i<dataListGroup.size();i++){
						if(i==0){
							setImageType(dataListGroup.get(i).mediaLib,iv1);
							groupItemOnClick(IV1, dataListGroup.get(i),type,layout_group);
						}
						if(i==1){
							setImageType(dataListGroup.get(i).mediaLib,iv2);
							groupItemOnClick(IV2, dataListGroup.get(i),type,layout_group);
						}
					}
			}if(imageCount==3){
				  v = inflater.inflate(R.layout.group3, null ,false);
					layout_group.addView(v);
					setText(dataListGroup,part);
					ImageView IV1 =(ImageView) v.findViewById(R.id.IV1);
					ImageView IV2 =(ImageView) v.findViewById(R.id.IV2);
					ImageView IV3 =(ImageView) v.findViewById(R.id.IV3);
					
					ImageView iv1 =(ImageView) v.findViewById(R.id.iv1);
					ImageView iv2 =(ImageView) v.findViewById(R.id.iv2);
					ImageView iv3 =(ImageView) v.findViewById(R.id.iv3);
					for(int i=0;i<dataListGroup.size();i++){
						if(i==0){
							setImageType(dataListGroup.get(i).mediaLib,iv1);
							groupItemOnClick(IV1, dataListGroup.get(i),type,layout_group);
						}
						if(i==1){
							setImageType(dataListGroup.get(i).mediaLib,iv2);
							groupItemOnClick(IV2, dataListGroup.get(i),type,layout_group);
						}
						if(i==2){
							setImageType(dataListGroup.get(i).mediaLib,iv3);
							groupItemOnClick(IV3, dataListGroup.get(i),type,layout_group);
						}
					}
			}if(imageCount==4){
				  v = inflater.inflate(R.layout.group4, null ,false);
					layout_group.addView(v);
					setText(dataListGroup,part);
					ImageView IV1 =(ImageView) v.findViewById(R.id.IV1);
					ImageView IV2 =(ImageView) v.findViewById(R.id.IV2);
					ImageView IV3 =(ImageView) v.findViewById(R.id.IV3);
					ImageView IV4 =(ImageView) v.findViewById(R.id.IV4);
					
					ImageView iv1 =(ImageView) v.findViewById(R.id.iv1);
					ImageView iv2 =(ImageView) v.findViewById(R.id.iv2);
					ImageView iv3 =(ImageView) v.findViewById(R.id.iv3);
					ImageView iv4 =(ImageView) v.findViewById(R.id.iv4);
					for(int i=0;i<dataListGroup.size();i++){
						if(i==0){
							setImageType(dataListGroup.get(i).mediaLib,iv1);
							groupItemOnClick(IV1, dataListGroup.get(i),type,layout_group);
						}
						if(i==1){
							setImageType(dataListGroup.get(i).mediaLib,iv2);
							groupItemOnClick(IV2, dataListGroup.get(i),type,layout_group);
						}
						if(i==2){
							setImageType(dataListGroup.get(i).mediaLib,iv3);
							groupItemOnClick(IV3, dataListGroup.get(i),type,layout_group);
						}
						if(i==3){
							setImageType(dataListGroup.get(i).mediaLib,iv4);
							groupItemOnClick(IV4, dataListGroup.get(i),type,layout_group);
						}
					}
			}if(imageCount==5){
				 v = inflater.inflate(R.layout.group5, null ,false);
					layout_group.addView(v);
					setText(dataListGroup,part);
					ImageView IV1 =(ImageView) v.findViewById(R.id.IV1);
					ImageView IV2 =(ImageView) v.findViewById(R.id.IV2);
					ImageView IV3 =(ImageView) v.findViewById(R.id.IV3);
					ImageView IV4 =(ImageView) v.findViewById(R.id.IV4);
					ImageView IV5 =(ImageView) v.findViewById(R.id.IV5);
					
					ImageView iv1 =(ImageView) v.findViewById(R.id.iv1);
					ImageView iv2 =(ImageView) v.findViewById(R.id.iv2);
					ImageView iv3 =(ImageView) v.findViewById(R.id.iv3);
					ImageView iv4 =(ImageView) v.findViewById(R.id.iv4);
					ImageView iv5 =(ImageView) v.findViewById(R.id.iv5);
					for(int i=0;i<dataListGroup.size();i++){
						if(i==0){
							setImageType(dataListGroup.get(i).mediaLib,iv1);
							groupItemOnClick(IV1, dataListGroup.get(i),type,layout_group);
						}
						if(i==1){
							setImageType(dataListGroup.get(i).mediaLib,iv2);
							groupItemOnClick(IV2, dataListGroup.get(i),type,layout_group);
						}
						if(i==2){
							setImageType(dataListGroup.get(i).mediaLib,iv3);
							groupItemOnClick(IV3, dataListGroup.get(i),type,layout_group);
						}
						if(i==3){
							setImageType(dataListGroup.get(i).mediaLib,iv4);
							groupItemOnClick(IV4, dataListGroup.get(i),type,layout_group);
						}
						if(i==4){
							setImageType(dataListGroup.get(i).mediaLib,iv5);
							groupItemOnClick(IV5, dataListGroup.get(i),type,layout_group);
						}
					}
			}if(imageCount==6){
				 v = inflater.inflate(R.layout.group6, null ,false);
					layout_group.addView(v);
					setText(dataListGroup,part);
					ImageView IV1 =(ImageView) v.findViewById(R.id.IV1);
					ImageView IV2 =(ImageView) v.findViewById(R.id.IV2);
					ImageView IV3 =(ImageView) v.findViewById(R.id.IV3);
					ImageView IV4 =(ImageView) v.findViewById(R.id.IV4);
					ImageView IV5 =(ImageView) v.findViewById(R.id.IV5);
					ImageView IV6 =(ImageView) v.findViewById(R.id.IV6);
					
					ImageView iv1 =(ImageView) v.findViewById(R.id.iv1);
					ImageView iv2 =(ImageView) v.findViewById(R.id.iv2);
					ImageView iv3 =(ImageView) v.findViewById(R.id.iv3);
					ImageView iv4 =(ImageView) v.findViewById(R.id.iv4);
					ImageView iv5 =(ImageView) v.findViewById(R.id.iv5);
					ImageView iv6 =(ImageView) v.findViewById(R.id.iv6);
					for(int i=0;i<dataListGroup.size();i++){
						if(i==0){
							setImageType(dataListGroup.get(i).mediaLib,iv1);
							groupItemOnClick(IV1, dataListGroup.get(i),type,layout_group);
						}
						if(i==1){
							setImageType(dataListGroup.get(i).mediaLib,iv2);
							groupItemOnClick(IV2, dataListGroup.get(i),type,layout_group);
						}
						if(i==2){
							setImageType(dataListGroup.get(i).mediaLib,iv3);
							groupItemOnClick(IV3, dataListGroup.get(i),type,layout_group);
						}
						if(i==3){
							setImageType(dataListGroup.get(i).mediaLib,iv4);
							groupItemOnClick(IV4, dataListGroup.get(i),type,layout_group);
						}
						if(i==4){
							setImageType(dataListGroup.get(i).mediaLib,iv5);
							groupItemOnClick(IV5, dataListGroup.get(i),type,layout_group);
						}
						if(i==5){
							setImageType(dataListGroup.get(i).mediaLib,iv6);
							groupItemOnClick(IV6, dataListGroup.get(i),type,layout_group);
						}
					}
			}
			
		}

		/**
		 * Counts only direct children of part that are TextViews: the first receives the first
		 * product's name, the second its benefits as HTML, and any later ones are left alone. The
		 * group list must be non-empty, which setData ensures before calling.
		 */
		private void setText(List<ProductItem> dataListGroup,LinearLayout part) {
		
			int temp =0;
			for(int i=0;i<part.getChildCount();i++){
				View child = part.getChildAt(i);
				if(child instanceof TextView){
					temp++;
					
					if(temp==1){
						//第一个TextView  name
						((TextView) child).setText(dataListGroup.get(0).name);
					}
					if(temp==2){
						//第二个TextView 描述
						((TextView) child).setText(Html.fromHtml(dataListGroup.get(0).benefits));
					}
				}
			}
			
		}

		 
		/**
		 * All six buttons share onClick, which tells them apart by view id.
		 */
		private void setListener() {
			layout_addcart1.setOnClickListener(this);
			layout_addcart2.setOnClickListener(this);
			layout_addcart3.setOnClickListener(this);
			layout_pay1.setOnClickListener(this);
			layout_pay2.setOnClickListener(this);
			layout_pay3.setOnClickListener(this);
			
			
		}


		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.layout_addcart1://组合1的加入购物车
				addCart(1);
				
				break;
			case R.id.layout_pay1://组合1结账去购物车
				addCart(1);
				go2Cart();
				break;
			case R.id.layout_addcart2:
				addCart(2);
				break;
			case R.id.layout_pay2:
				addCart(2);
				go2Cart();
				break;
			case R.id.layout_addcart3:
				addCart(3);
				break;
			case R.id.layout_pay3:
				addCart(3);
				go2Cart();
				break;

			default:
				break;
			}
		}

		
		private void go2Cart() {
			FragmentHelper.startSlideFragment(getActivity(), CartMainFragment.newInstance(getActivity()));
		}

		/**
		 * Builds a CartItem for the chosen group and, among stored rows queried by the combination
		 * name as id2 and the current member_id, takes the last one with the same type and
		 * increments its count; otherwise the new row is saved with count 1. For example,
		 * combination "A" already stored as type 1 with count 2 becomes 3, while a stored "A" of
		 * type 2 leaves a new type-1 row to be saved. An empty group only shows an error toast.
		 */
		private void addCart(int type) {
			//加入购物车 要存到购物车数据库
			if(type==1){
				if(dataListGroup1!=null&&dataListGroup1.size()>0){
					CartItem cartItem = setCartItemData2(1,supplementList_name.get(0),jsonArray1);
                    CommonUtillity.trackGoogleAnalytics(getActivity(), "Product_Listing", "Add_cart", "" + cartItem.id2, 0);
					 try {
							// A SQLException during lookup or save is logged, and the success
							// toast below still appears.
							List<Database> list = Database.getDatass(getActivity(), CartItem.class, "id2", cartItem.id2, "member_id", LoginFragment.member_id);
                            if (list != null && list.size() > 0) {
                                CartItem item = null;
                                for (int i = 0; i < list.size(); i++) {
                                    CartItem temp = (CartItem) list.get(i);
                                    // No break, so when several rows share this type the last one
                                    // in the list is the one updated.
                                    if (temp.type == 1) {
                                        item = temp;

                                    }
                                }
                                if (item != null) {
                                    item.supplementAddCount++;
                                    Database.saveData(getActivity(), CartItem.class, item);
                                }else {
                                    cartItem.member_id = LoginFragment.member_id;
                                    Database.saveData(getActivity(), CartItem.class, cartItem);
                                }
                            } else {
                                cartItem.member_id = LoginFragment.member_id;
                                Database.saveData(getActivity(), CartItem.class, cartItem);
                            }
					} catch (SQLException e) {
						e.printStackTrace();
					}
					 setCartView(true);
					 Toast.makeText(getActivity(), getString(R.string.add_cart_success), Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(getActivity(), getString(R.string.add_cart_error), Toast.LENGTH_SHORT).show();
				}
			}else
			if(type==2){
				if(dataListGroup2!=null&&dataListGroup2.size()>0){
					CartItem cartItem = setCartItemData2(2,supplementList_name.get(1),jsonArray2);
                    CommonUtillity.trackGoogleAnalytics(getActivity(), "Product_Listing", "Add_cart", "" + cartItem.id2, 0);

                    try {
                        List<Database> list = Database.getDatass(getActivity(), CartItem.class, "id2", cartItem.id2, "member_id", LoginFragment.member_id);
                        if (list != null && list.size() > 0) {
                            CartItem item = null;
                            for (int i = 0; i < list.size(); i++) {
                                CartItem temp = (CartItem) list.get(i);
                                if (temp.type == 2) {
                                    item = temp;
                                }
                            }
                            if (item != null) {
                                item.supplementAddCount++;
                                        Log.e("che","supplementAddCount:"+item.supplementAddCount);
                                        Log.e("che","id2:"+item.id2);
                                        Log.e("che","name:"+item.name);
                                        Log.e("che","type:"+item.type);
                                        Log.e("che","groupJsonArray:"+item.groupJsonArray);
                                Database.saveData(getActivity(), CartItem.class, item);
                            }else {
                                cartItem.member_id = LoginFragment.member_id;
                                Database.saveData(getActivity(), CartItem.class, cartItem);
                            }
                        } else {
                            cartItem.member_id = LoginFragment.member_id;
                            Database.saveData(getActivity(), CartItem.class, cartItem);
                        }
    				} catch (SQLException e) {
    					e.printStackTrace();
    				}
                    Toast.makeText(getActivity(), getString(R.string.add_cart_success), Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(getActivity(), getString(R.string.add_cart_error), Toast.LENGTH_SHORT).show();
				}
			}else
			if(type==3){
				if(dataListGroup3!=null&&dataListGroup3.size()>0){
					CartItem cartItem = setCartItemData2(3,supplementList_name.get(2),jsonArray3);
                    CommonUtillity.trackGoogleAnalytics(getActivity(), "Product_Listing", "Add_cart", "" + cartItem.id2, 0);

    				try {
                        List<Database> list = Database.getDatass(getActivity(), CartItem.class, "id2", cartItem.id2, "member_id", LoginFragment.member_id);
                        if (list != null && list.size() > 0) {
                            CartItem item = null;
                            for (int i = 0; i < list.size(); i++) {
                                CartItem temp = (CartItem) list.get(i);
                                if (temp.type == 3) {
                                    item = temp;
                                }
                            }
                            if (item != null) {
                                item.supplementAddCount++;
                                Database.saveData(getActivity(), CartItem.class, item);
                            }else {
                                cartItem.member_id = LoginFragment.member_id;
                                Database.saveData(getActivity(), CartItem.class, cartItem);
                            }
                        } else {
                            cartItem.member_id = LoginFragment.member_id;
                            Database.saveData(getActivity(), CartItem.class, cartItem);
                        }
    				} catch (SQLException e) {
    					e.printStackTrace();
    				}
                    Toast.makeText(getActivity(), getString(R.string.add_cart_success), Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(getActivity(), getString(R.string.add_cart_error), Toast.LENGTH_SHORT).show();
				}
				
			}
			// Refreshes the cart button and badge after any path, including the error-toast case.
			setCartView(true);
		}

		/**
		 * Looks views up in the hosting activity, so the fragment must be attached when this runs.
		 * The badge count is recomputed first; with isShow false both the cart button and the
		 * badge are hidden.
		 */
		public void setCartView(boolean isShow) {
			getCartBadgesCount();
			if (isShow) {
				getActivity().findViewById(R.id.btnMenu_cart).setVisibility(View.VISIBLE);
				if (CommonUtillity.CartBadges > 0) {
					getActivity().findViewById(R.id.cart_count).setVisibility(View.VISIBLE);
					TextView counts = (TextView)getActivity().findViewById(R.id.cart_count);
					counts.setText("" + CommonUtillity.CartBadges);
				} else {
					getActivity().findViewById(R.id.cart_count).setVisibility(View.GONE);
				}
			} else {
				getActivity().findViewById(R.id.btnMenu_cart).setVisibility(View.GONE);
				getActivity().findViewById(R.id.cart_count).setVisibility(View.GONE);
			}
		}


		/**
		 * The badge counts cart rows, not items: one combination added three times is one row with
		 * count 3, shown as 1. If the query throws, CartBadges keeps its previous value.
		 */
		private void getCartBadgesCount() {
			try {
				List<Database> list = Database.getDatas(getActivity(), CartItem.class,"member_id", LoginFragment.member_id);
				CommonUtillity.CartBadges = list.size();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		/**
		 * The combination name is used as both id2 and display name, so two groups with the same
		 * name differ only by type. The group's JSON array is stored as a string at this moment;
		 * later changes to the array do not reach the saved item.
		 */
		private CartItem setCartItemData2( int type, String groupName, JSONArray groupJsonArray) {
			CartItem cartItem = new CartItem();
			cartItem.id2=groupName;
	        cartItem.supplementAddCount =1;
            cartItem.name = groupName;
			cartItem.type = type;
			cartItem.groupJsonArray = groupJsonArray.toString();
			return cartItem;
		}
		
		/**
		 * Copies each non-empty string field from the product and records the combination name, id
		 * and JSON array, starting the count at 1. A null item returns a blank CartItem without
		 * even the type set, and an empty group array is not stored.
		 */
		private CartItem setCartItemData( ProductItem item,int type,String groupName,String groupId, JSONArray groupJsonArray) {
			CartItem cartItem = new CartItem();
			if(item!=null){
				if(item.id2!=null&&!item.id2.equals(""))
				cartItem.id2=item.id2;
				
				if(item.mappingProductId!=null&&!item.mappingProductId.equals(""))
					cartItem.mappingProductId=item.mappingProductId;
				
				if(item.mappingPackageId!=null&&!item.mappingPackageId.equals(""))
					cartItem.mappingPackageId=item.mappingPackageId;
				
				if(item.name!=null&&!item.name.equals(""))
				cartItem.name= item.name;

				if(item.leadIn!=null&&!item.leadIn.equals(""))
				cartItem.leadIn= item.leadIn;
				
				if(item.benefits!=null&&!item.benefits.equals(""))
				cartItem.benefits= item.benefits;

				if(item.directions!=null&&!item.directions.equals(""))
				cartItem.directions= item.directions;

				if(item.totalDosage!=null&&!item.totalDosage.equals(""))
				cartItem.totalDosage= item.totalDosage;

				if(item.price!=null&&!item.price.equals(""))
				cartItem.price= item.price;

				if(item.noOfStar!=null&&!item.noOfStar.equals(""))
				cartItem.noOfStar= item.noOfStar;

				if(item.isHeroProduct!=null&&!item.isHeroProduct.equals(""))
				cartItem.isHeroProduct= item.isHeroProduct;

				if(item.isDisplay!=null&&!item.isDisplay.equals(""))
				cartItem.isDisplay= item.isDisplay;

				if(item.modifiedAt!=null&&!item.modifiedAt.equals(""))
				cartItem.modifiedAt= item.modifiedAt;

				if(item.indicatorCatIdList!=null&&!item.indicatorCatIdList.equals(""))
				cartItem.indicatorCatIdList= item.indicatorCatIdList;

				if(item.indicatorIdList!=null&&!item.indicatorIdList.equals(""))
				cartItem.indicatorIdList= item.indicatorIdList;
				
				if(item.mediaLib!=null&&!item.mediaLib.equals(""))
				cartItem.mediaLib= item.mediaLib;

				
				cartItem.type = type;
				if(groupName!=null&&!groupName.equals(""))
				cartItem.supplementComboName = groupName;
				if(groupId!=null&&!groupId.equals(""))
				cartItem.supplementComboId = groupId;
				cartItem.supplementAddCount =1;
              
				if(groupJsonArray!=null&&groupJsonArray.length()>0){
					cartItem.groupJsonArray = groupJsonArray.toString();
				}
			
			}
			return cartItem;
		}
	
		
		/**
		 * Skips loading when the url is null or empty or the view was not found in the inflated
		 * layout.
		 */
		private void setImageType( String url,ImageView imageView) {
			if (url != null && !url.isEmpty()) {
				if(imageView!=null)
					LoadImage(imageView,url);
			}
		}
		
		private void LoadImage(final ImageView iv, String url) {
			
			// Fetches the raw bytes and decodes them on the main-thread callback; BitmapFactory
			// returns null for undecodable data, and setting a null bitmap clears the image.
			InputStreamRequest photoRequest = new InputStreamRequest(Request.Method.GET, url, new Response.Listener<byte[]>() {
				@Override
				public void onResponse(byte[] data) {
					
					InputStream is = new ByteArrayInputStream(data);
					Bitmap bmp = BitmapFactory.decodeStream(is);
					iv.setImageBitmap(bmp);
				
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// A failed image only logs the error and reveals the content; the rest of the
					// group stays as built.
					Log.d("VOLLEYERROR", "error => " + error.toString());
					setContentShown(true);
				}
			});

			photoRequest.setRetryPolicy(new DefaultRetryPolicy(
					20000,
					0,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			// All image requests share the "getChart" tag, so they can be cancelled together
			// through the queue.
			AppController.getInstance().addToRequestQueue(photoRequest, "getChart");
		}
	
}
