/*
 * Shows the plan page for indicator category "3" and lets the user join or refresh that plan. Page
 * data comes from static lists on MainFragment: setTop reads the score entry, and setOtherContent
 * picks the selected plan for category 3, or else the latest one, and passes it to putData.
 * putData fills the exercise, KOL, meal plan and supplement areas and records the ids of the
 * chosen items in requestData, which select_plan and updataToServer post back to the server. The
 * supplement ids then drive a catalogue request (initstep1), which builds the product grid and
 * loads reviews for the first product. Views are found in onCreateView but installed through
 * setContentView in onActivityCreated, and the "refreshLeaveMessage" receiver registered there is
 * removed in onDestroy.
 */
package com.ralvador.hk.solution;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralvador.hk.AppController;
import com.ralvador.hk.ProgressFragment;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.FontUtil;
import com.ralvador.hk.Utils.FragmentHelper;
import com.ralvador.hk.Utils.TipDialog;
import com.ralvador.hk.Utils.TraceUtil;
import com.ralvador.hk.cart.CartMainFragment;
import com.ralvador.hk.dbdata.CartItem;
import com.ralvador.hk.dbdata.Database;
import com.ralvador.hk.dbdata.ProductItem;
import com.ralvador.hk.login.LoginFragment;
import com.ralvador.hk.main.MainFragment;
import com.ralvador.hk.product.ProductSuggestDetailFragment;
import com.ralvador.hk.product.ResponseCommentFragment;
import com.ralvador.hk.taker.CommonUtillity;
import com.ralvador.hk.taker.InputStreamRequest;
import com.ralvador.hk.treatment.ActivityTreatmentMain;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A ProgressFragment that is also the click listener for every tappable view set up in
 * setListener, so each click is routed through onClick by view id.
 */
public class CorticalFragment extends ProgressFragment implements View.OnClickListener {
	private TextView tx_typeTitle, tx_typeDescription;
	private TextView tx_name, tx_description;
	private TextView tx_select_scheme_method, tx_update_scheme_method;
	private ViewPager vpSolution,vp_fat_scheme_newmessage;
	private ImageView iv_KOLRecommends;
	private ImageView iv_exercise;
	private TextView txtLeaveMessage;
	private RelativeLayout layout_promote;
	/**
	 * Ids of the plan parts now on screen, gathered by putData; select_plan and updataToServer
	 * turn these lists into the request body.
	 */
	private updateSolutionRequestData requestData;
	private MyPagerAdapter myPagerAdapter;
	private AppAdapter mAdapter;
	private FontUtil mFontUtil;
	private TextView txtTitle;
	private TextView tx_KOL_title, tx_KOL_description, tx_message_percent,
			tx_body, tx_percent, tx_content, tx_product_type, tx_product_name,
			tx_price, tx_benefits, tx_hot_response_count;
	private ListView lv_solution_hot_response;
	private LinearLayout layout_solution_addmore;
	private RelativeLayout layout_group;
	private ImageView iv_body_fat, iv_mediaLib;
	private LinearLayout group_part;
	private TextView text_response_comment, tx_mealPlanName,
			tx_mealPlanDescription;
	private LinearLayout layout_detail, layout_hot_response, layout_message;
	private View root;
	private AppController mApp;
	private SharedPreferences sharedPreferences;
	/**
	 * Every review loaded for the product now shown; the list adapter gets only the first page of
	 * three, and addMore copies further slices out of this list.
	 */
	private List repliesList = new ArrayList();
	/**
	 * Number of three-review pages the list now shows; setReplies resets it to 1 and addMore
	 * raises it before slicing.
	 */
	private int count = 1;
	/**
	 * Id of the first product in the group, set by setStep1Data. It is used for the leave-message
	 * screen, the review detail screen and the broadcast refresh, and tapping another product in
	 * the grid does not change it.
	 */
	private String groupsupplementId;
	/**
	 * Products matched against the plan's supplement ids, in the order the catalogue returns them.
	 * The server path clears it before refilling, while getLocalData only appends.
	 */
	private List<ProductItem> supplementDataList = new ArrayList<ProductItem>();
	private ReceiveBroadCast receiveBroadCast;
	private MyPagerAdapter_Message MessageAdapter;
	/**
	 * The category 3 plan object chosen by setOtherContent; several methods declare a local named
	 * data that hides this field.
	 */
	private JSONObject data;
	
	/**
	 * The context argument is not read; the fragment is created with no arguments bundle.
	 */
	public static Fragment newInstance(Context context) {
		Fragment f = new CorticalFragment();
		return f;
	}

	/**
	 * Pairs with setBroadCast, which runs in onActivityCreated, so the receiver is registered on
	 * the activity only while this fragment exists.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(receiveBroadCast);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * The inflated root is kept rather than returned, because ProgressFragment shows it later
	 * through setContentView. initView must run before setListener and initData, since both use
	 * the views it finds.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.fragment_corticalfragment, null);
		initView(root);
		setListener();
		initData();
		TraceUtil.sendScreenToAnalytics((AppController) getActivity()
				.getApplication(), "Solution Skin Page");
		// Returns ProgressFragment's own container view; root is placed into it in
		// onActivityCreated.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * setTop must come first: setOtherContent checks the percent text that setTop writes before it
	 * decides whether to show the update button.
	 */
	private void initData() {
		setTop();
		setOtherContent();
	}
	/**
	 * Makes the message area visible even when there are no messages, and fills the pager only
	 * when MainFragment.newMessageArray3 is not empty. The counter reads "current/total": with 3
	 * messages it starts at "1/3", and selecting position 2 shows "3/3".
	 */
	private void setNewMessage(){
		layout_message.setVisibility(View.VISIBLE);
		if(MainFragment.newMessageArray3.length()>0){
			tx_message_percent.setText("1/"+ MainFragment.newMessageArray3.length());
			MessageAdapter = new MyPagerAdapter_Message(
					getChildFragmentManager(), MainFragment.newMessageArray3);
			vp_fat_scheme_newmessage.setAdapter(MessageAdapter);
			
			vp_fat_scheme_newmessage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}
				@Override
				public void onPageSelected(int position) {
					// Pager positions start at 0, so one is added to give a 1-based counter.
					int index = position+1;
					tx_message_percent.setText(index + "/"+ MainFragment.newMessageArray3.length());
				}
				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});
			
			// Resets the pager to the first message so the "1/…" text set above matches the page
			// shown.
			vp_fat_scheme_newmessage.setCurrentItem(0);
		}

	}
	
	
	/**
	 * Looks for a selected plan with indicatorCatId "3". When one exists, the plan is already
	 * joined: the select button is hidden, the messages are shown, and the update button appears
	 * only when the server marks the plan as not the latest and the score is not "0%". Otherwise
	 * the latest category 3 plan is used and the select button is shown. When neither exists, a
	 * network error toast appears and the progress view is cleared. Any exception is printed and
	 * swallowed.
	 */
	private void setOtherContent() {
		try {
			// The loop does not stop at the first match, so if several selected entries have
			// category "3", the last one wins.
			if (MainFragment.solutionData_selectedList.size() > 0) {
				for (int i = 0; i < MainFragment.solutionData_selectedList.size(); i++) {
					JSONObject object = (JSONObject) MainFragment.solutionData_selectedList
							.get(i);
					if (object.has("indicatorCatId")) {
						if (object.getString("indicatorCatId").equals("3")) {
							data = object;
						}
					}
				}
			}
			if (data != null) {
				tx_select_scheme_method.setVisibility(View.GONE);
				setNewMessage();
				if (data.has("sameAsLatestSolution")) {
					if (data.getString("sameAsLatestSolution").equals("false")) {
						// Reads the text setTop wrote; a score that rounded to 0 leaves the update
						// button hidden even when a newer plan exists.
						if (!tx_percent.getText().equals("0%")) {
							tx_update_scheme_method.setVisibility(View.VISIBLE);
						}
					}
				}
			} else {
				// Falls back to the newest plan for this category, the same source putNewData uses
				// after a refresh.
				data = MainFragment.latestSolution("3");
				tx_select_scheme_method.setVisibility(View.VISIBLE);
				tx_update_scheme_method.setVisibility(View.GONE);
			}
			
			if (data != null) {
				putData(data);
			} else {
				Toast.makeText(getActivity(), getString(R.string.net_error),
						Toast.LENGTH_SHORT).show();
				// Without this the page would stay on the progress spinner, because putData, the
				// usual place that reveals content, is not reached.
				setContentShown(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs after onCreateView, so root is already built and filled. mApp is assigned here and read
	 * later by the analytics calls in the select-plan dialog.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setContentView(root);
		setEmptyText(R.string.empty);
		setContentShown(true);
		setBroadCast();
		mApp = (AppController) getActivity().getApplication();
	}

	/**
	 * Listens for the "refreshLeaveMessage" action on the activity; on receipt the reviews for
	 * groupsupplementId are fetched again.
	 */
	private void setBroadCast() {
		receiveBroadCast = new ReceiveBroadCast();
		IntentFilter filter = new IntentFilter();
		filter.addAction("refreshLeaveMessage");
		getActivity().registerReceiver(receiveBroadCast, filter);
	}

	private void initView(View root) {
		// These private preferences are where putData stores the category 3 supplement list.
		sharedPreferences = getActivity()
				.getSharedPreferences(CommonUtillity.APP_NAME, Context.MODE_PRIVATE);
		vpSolution = (ViewPager) root.findViewById(R.id.fat_scheme_mealplan3);
		vp_fat_scheme_newmessage = (ViewPager) root.findViewById(R.id.vp_fat_scheme_newmessage3);
		txtLeaveMessage = (TextView) root
				.findViewById(R.id.text_leave_message);
		text_response_comment = (TextView) root
				.findViewById(R.id.text_response_comment);
		layout_promote = (RelativeLayout) root.findViewById(R.id.layout_promote);
		tx_typeTitle = (TextView) root.findViewById(R.id.tx_typeTitle);
		tx_typeDescription = (TextView) root
				.findViewById(R.id.tx_typeDescription);
		tx_name = (TextView) root.findViewById(R.id.tx_name);
		tx_description = (TextView) root.findViewById(R.id.tx_description);
		tx_KOL_title = (TextView) root.findViewById(R.id.tx_KOL_title);
		tx_KOL_description = (TextView) root
				.findViewById(R.id.tx_KOL_description);
		iv_exercise = (ImageView) root.findViewById(R.id.iv_exercise);
		iv_KOLRecommends = (ImageView) root
				.findViewById(R.id.iv_KOLRecommends);
		tx_select_scheme_method = (TextView) root
				.findViewById(R.id.tx_select_scheme_method);
		tx_update_scheme_method = (TextView) root
				.findViewById(R.id.tx_update_scheme_method);
		tx_product_name = (TextView) root.findViewById(R.id.tx_product_name);
		tx_price = (TextView) root.findViewById(R.id.tx_price);
		tx_benefits = (TextView) root.findViewById(R.id.tx_benefits);
		iv_mediaLib = (ImageView) root.findViewById(R.id.iv_mediaLib);
		lv_solution_hot_response = (ListView) root
				.findViewById(R.id.lv_solution_hot_response);
		layout_solution_addmore = (LinearLayout) root
				.findViewById(R.id.layout_solution_addmore);
		tx_message_percent = (TextView) root
				.findViewById(R.id.tx_message_percent);
		group_part = (LinearLayout) root.findViewById(R.id.group_part);
		layout_group = (RelativeLayout) root.findViewById(R.id.layout_group);
		tx_body = (TextView) root.findViewById(R.id.tx_body);
		tx_percent = (TextView) root.findViewById(R.id.tx_percent);
		tx_content = (TextView) root.findViewById(R.id.tx_content);
		iv_body_fat = (ImageView) root.findViewById(R.id.iv_body_fat);
		tx_product_type = (TextView) root.findViewById(R.id.tx_product_type);
		tx_hot_response_count = (TextView) root
				.findViewById(R.id.tx_hot_response_count);
		layout_hot_response = (LinearLayout) root
				.findViewById(R.id.layout_hot_response);
		layout_message = (LinearLayout) root.findViewById(R.id.layout_message);
		tx_mealPlanName = (TextView) root.findViewById(R.id.tx_mealPlanName);
		layout_detail = (LinearLayout) root.findViewById(R.id.layout_detail);
		tx_mealPlanDescription = (TextView) root
				.findViewById(R.id.tx_mealPlanDescription);
	}

	/**
	 * Uses the third entry (index 2) of MainFragment.showList, whose id, value and level arrive as
	 * strings and are parsed here. Only an entry with id 3 sets the percent and its colour; level
	 * 1 is green, 2 yellow and 3 red, and any other level keeps the layout's colours. A value of
	 * exactly 0 hides the detail block whatever the id.
	 */
	private void setTop() {
		try {
			if (MainFragment.showList != null && MainFragment.showList.size() > 2) {
				JSONObject object = MainFragment.showList.get(2);
				if (object != null) {
					int id = Integer.parseInt(object.getString("id"));
					double value = Double.parseDouble(object.getString("value"));
					int level = Integer.parseInt(object.getString("level"));
					String description = object.getString("description");
					if (description != null) {
						// A description that is the literal text "null", even with surrounding
						// spaces, is shown as empty.
						if (description == null
								|| description.trim().equals("null")) {
							description = "";
						}
						tx_content.setText(description);
					}
					if (id == 3) {
						// Rounds half up to a whole number: a value of 42.5 shows "43%" and 42.4
						// shows "42%".
						tx_percent.setText(new BigDecimal(value).setScale(0,
								BigDecimal.ROUND_HALF_UP)
								+ "%");
						if (level != 0) {
							if (level == 1) {
								tx_body.setTextColor(getResources().getColor(
										R.color.deep_green));
								tx_percent.setTextColor(getResources()
										.getColor(R.color.deep_green));
								iv_body_fat
										.setImageResource(R.drawable.health_blind_spots_index_skin_green);
							} else if (level == 2) {
								tx_body.setTextColor(getResources().getColor(
										R.color.yellow));
								tx_percent.setTextColor(getResources()
										.getColor(R.color.yellow));
								iv_body_fat
										.setImageResource(R.drawable.health_blind_spots_index_skin_yellow);
							} else if (level == 3) {
								tx_body.setTextColor(getResources().getColor(
										R.color.red));
								tx_percent.setTextColor(getResources()
										.getColor(R.color.red));
								iv_body_fat
										.setImageResource(R.drawable.health_blind_spots_index_skin_red);
							}

						}
					}
					if (value == 0) {
						layout_detail.setVisibility(View.GONE);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds requestData from the given plan and fills each section only when its array is
	 * present and not empty. A missing indicatorCatId throws at the first step, which skips the
	 * whole plan. closeLoading runs after the try block even after an exception, but before the
	 * asynchronous catalogue request from initstep1 has answered.
	 */
	private void putData(JSONObject data) {
		try {
			// A fresh instance is needed because this runs for the first load and again from
			// putNewData; reusing the old one would append the new ids to the old ones.
			requestData = new updateSolutionRequestData();
			requestData.indicatorCatId = data.getInt("indicatorCatId");
			if (data.has("KOLRecommends")) {
				JSONArray KOLRecommends = data.getJSONArray("KOLRecommends");
				if (KOLRecommends != null && KOLRecommends.length() > 0)
					initKOLRecommends(KOLRecommends);
			}
			if (data.has("mealPlans")) {
				JSONArray mealPlans = data.getJSONArray("mealPlans");
				if (mealPlans != null && mealPlans.length() > 0) {
					String mealPlanName = "", mealPlanDescription = "";
					if (data.has("mealPlanName"))
						mealPlanName = data.getString("mealPlanName");
					if (data.has("mealPlanDescription"))
						mealPlanDescription = data.getString("mealPlanDescription");
					initMealplan(mealPlans, mealPlanName, mealPlanDescription);
				}
			}
			if (data.has("exercisePlans")) {
				JSONArray exercisePlans = data.getJSONArray("exercisePlans");
				if (exercisePlans != null && exercisePlans.length() > 0)
					initExercisePlans(exercisePlans);
			}
			// The combo name becomes the product type label, which is later used as the cart
			// entry's key and name and passed to the product detail screen.
			if (data.has("supplementComboName")) {
				String supplementComboName = data
						.getString("supplementComboName");
				if (supplementComboName != null
						&& !supplementComboName.equals("")) {
					tx_product_type.setText(supplementComboName);
				}
			}
			// The whole supplement objects go into requestData here; the block below reads the
			// same array again, only to collect ids for the catalogue lookup.
			if (data.has("supplementList")) {
				JSONArray supplementList = data.getJSONArray("supplementList");
				if (supplementList != null && supplementList.length() > 0) {
					initSupplementList(supplementList);
				}
			}
			List supplementIdList = new ArrayList();
			if (data.has("supplementList")) {
				JSONArray supplementList = data.getJSONArray("supplementList");
				if (supplementList != null && supplementList.length() > 0) {
					// Stores the raw supplement array as JSON text under "solutionGroup3"; commit
					// writes it synchronously.
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("solutionGroup3",
							supplementList.toString());
					editor.commit();
					if (supplementList != null && supplementList.length() > 0) {
						for (int i = 0; i < supplementList.length(); i++) {
							if (supplementList.getJSONObject(i) != null) {
								// Entries without a "supplementId" add nothing, so a list where
								// every entry lacks one leads to the else branch below and no
								// catalogue request.
								if (supplementList.getJSONObject(i).has(
										"supplementId")) {
									String id = supplementList
											.getJSONObject(i).getString(
													"supplementId");
									supplementIdList.add(id);
								}
							}
						}
					}
				}
			}

			// With no ids there is nothing to look up, so the content is revealed at once instead
			// of after the catalogue reply.
			if (supplementIdList != null && supplementIdList.size() > 0) {
				initstep1(supplementIdList);
			} else {
				setContentShown(true);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		closeLoading();
	}

	/**
	 * Adds each non-null supplement object unchanged, so the update requests send the server's own
	 * objects back rather than just their ids.
	 */
	private void initSupplementList(JSONArray supplementList) {
		try {
			for (int i = 0; i < supplementList.length(); i++) {
				if (supplementList.getJSONObject(i) != null) {
					requestData.supplementComboList.add(supplementList
							.getJSONObject(i));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing for a null or empty id. It posts the supplement id and shows the replies of the
	 * first review object returned. A reply that fails CommonUtillity.requestSuccess shows a toast
	 * and then an empty list, which hides the review section. A Volley error only clears the
	 * progress view and leaves the earlier reviews on screen.
	 */
	private void init_user_hot_response(String supplementId) {
		if (supplementId != null && !supplementId.equals("")) {
			// Replaced before the request is sent, so the replies of a product tapped earlier
			// cannot mix with those of this one.
			repliesList = new ArrayList();
			JSONObject total = new JSONObject();
			JSONObject request = new JSONObject();
			JSONObject data = new JSONObject();
			try {
				request.put("apikey", 123);
				request.put("lastModifiedAt", "0001-01-01 00:00:00");
				data.put("supplementId", supplementId);
				request.put("data", data);
				total.put("request", request);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			JsonObjectRequest jsonObjReq = new JsonObjectRequest(
					"https://app.healthplan.example/AppWS/WCFService.svc/Get/Supplement/Review", total,
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							if (CommonUtillity.requestSuccess(response)) {
								try {
									if (response.has("response")) {
										JSONObject responseJSONObject = response
												.getJSONObject("response");
										if (responseJSONObject.has("data")) {
											JSONArray data = responseJSONObject
													.getJSONArray("data");
											// If the data array is empty, getJSONObject(0) throws,
											// the exception is caught, and setReplies receives the
											// still-empty list.
											if (data.getJSONObject(0).has(
													"reviewReplies")) {
												JSONArray reviewReplies = data
														.getJSONObject(0)
														.getJSONArray(
																"reviewReplies");
												for (int i = 0; i < reviewReplies
														.length(); i++) {
													repliesList.add(reviewReplies
															.getJSONObject(i));
												}
											}
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								Toast.makeText(getActivity(),
										getString(R.string.net_error),
										Toast.LENGTH_SHORT).show();
							}
							// Runs on both branches, so a reply that is not a success still clears
							// the section rather than keeping stale reviews.
							setReplies(repliesList);
							setContentShown(true);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							setContentShown(true);
						}
					});
			// Twenty-second timeout with zero retries, the same policy the catalogue and solutions
			// requests use.
			jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			AppController.getInstance().addToRequestQueue(jsonObjReq,
					"/Get/Supplement/Review");
		}
	}

	/**
	 * Shows the review count followed by "人" and the first page of up to three reviews. With 7
	 * reviews the adapter gets items 0–2 and the more button is shown; with exactly 3 it gets all
	 * of them and the button is hidden; with none, the count reads "0人" and the section is hidden.
	 */
	private void setReplies(List repliesList) {
		count = 1; // a new list starts from its first page
		if (repliesList.size() > 0) {
			layout_hot_response.setVisibility(View.VISIBLE);
			tx_hot_response_count.setText(repliesList.size() + "人");
			if (3 < repliesList.size()) {
				// The slice is copied because subList is a view: without the copy, the adapter's
				// addItem would insert the later pages into repliesList itself.
				mAdapter = new AppAdapter(getActivity(), new ArrayList(
						repliesList.subList(0, 3)));
				layout_solution_addmore.setVisibility(View.VISIBLE);
			} else {
				mAdapter = new AppAdapter(getActivity(), repliesList);
				layout_solution_addmore.setVisibility(View.GONE);
			}
			lv_solution_hot_response.setAdapter(mAdapter);
			lv_solution_hot_response.setOnItemClickListener(mAdapter);
			CommonUtillity.setListViewHeightBasedOnChildren(lv_solution_hot_response);
		} else {
			tx_hot_response_count.setText("0人");
			layout_hot_response.setVisibility(View.GONE);
		}
	}

	/**
	 * Requests the whole supplement catalogue and keeps the entries whose id appears in
	 * supplementIdList. The matches follow catalogue order, and an id listed twice in
	 * supplementIdList adds the product twice. An empty catalogue falls back to the products
	 * stored in the local database. A reply that fails CommonUtillity.requestSuccess leaves
	 * supplementDataList as it was, so whatever it already held is shown again.
	 */
	private void initstep1(List supplementIdList) {
		sharedPreferences.getString("productServerTime", null);
		JSONObject total = new JSONObject();
		JSONObject request = new JSONObject();
		try {
			request.put("apikey", 123);
			request.put("lastModifiedAt", "0001-01-01 00:00:00");
			total.put("request", request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JsonObjectRequest jsonObjReq = new JsonObjectRequest(
				"https://app.healthplan.example/AppWS/WCFService.svc/Get/Supplements", total,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// Stops here if the fragment is no longer attached, before any view or
						// resource is touched.
						if (!isAdded()) return; // the plan page went with its screen
						if (CommonUtillity.requestSuccess(response)) {
							try {
								if (response.has("response")) {
									JSONObject responseJSONObject = response
											.getJSONObject("response");
									if (responseJSONObject.has("data")) {
										JSONArray data = responseJSONObject
												.getJSONArray("data");
										if (data.length() > 0) {
											// Cleared only once the server has returned products,
											// so a reply with an empty catalogue never wipes the
											// list before the local fallback runs.
											supplementDataList.clear();
											for (int i = 0; i < data.length(); i++) {
												if (data.getJSONObject(i).has(
														"id")) {
													String id = data
															.getJSONObject(i)
															.getString("id");
													for (int j = 0; j < supplementIdList
															.size(); j++) {
														String supplementId = (String) supplementIdList
																.get(j);
														if (id.equals(supplementId)) {
															// Each field is copied only when its key is present;
															// for media, only the first entry's url is kept.
															ProductItem item = new ProductItem();
															if (data.getJSONObject(
																	i).has("id")) {
																item.id2 = data
																		.getJSONObject(
																				i)
																		.getString(
																				"id");
															}
															if (data.getJSONObject(i).has("name")) {
																item.name = data
																		.getJSONObject(
																				i)
																		.getString(
																				"name");
															}
															if (data.getJSONObject(i).has("price")) {
																item.price = data
																		.getJSONObject(
																				i)
																		.getString(
																				"price");
															}
															if (data.getJSONObject(i).has("benefits")) {
																item.benefits = data
																		.getJSONObject(
																				i)
																		.getString(
																				"benefits");
															}
															if (data.getJSONObject(i).has("mediaLib")) {
																JSONArray mediaLib = data
																		.getJSONObject(
																				i)
																		.getJSONArray(
																				"mediaLib");
																if (mediaLib != null
																		&& mediaLib
																				.length() > 0) {
																	if (mediaLib.getJSONObject(
																					0)
																			.has("url")) {
																		item.mediaLib = mediaLib
																				.getJSONObject(
																						0)
																				.getString(
																						"url");
																	}
																}
															}
															supplementDataList
																	.add(item);
														}
													}
												}
											}
										} else {
											// Runs only when the server returns an empty
											// catalogue, and fills the list from rows saved for
											// the logged-in member.
											getLocalData(supplementIdList);
										}
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// The grid and product text are built only when at least one product
						// matched; the content is revealed in every case.
						if (supplementDataList.size() > 0) {
							setStep1Data();
						}
						setContentShown(true);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						setContentShown(true);
					}
				});
		jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		AppController.getInstance().addToRequestQueue(jsonObjReq,
				"/Get/Supplements");
	}

	/**
	 * Reads every saved ProductItem for LoginFragment.member_id and appends those whose id2
	 * matches a wanted id. Rows with a null or empty id2 are skipped, and any exception is printed
	 * and swallowed.
	 */
	private void getLocalData(List supplementIdList) {
		try {
			List<Database> SQList = Database.getDatas(getActivity(), ProductItem.class, "member_id", LoginFragment.member_id);
			if (SQList != null) {
				for (int i = 0; i < SQList.size(); i++) {
					ProductItem item = (ProductItem) SQList.get(i);
					if (item != null) {
						String id = item.id2;
						if (id != null && !id.equals("")) {
							for (int j = 0; j < supplementIdList.size(); j++) {
								String supplementId = (String) supplementIdList
										.get(j);
								if (id.equals(supplementId)) {
									supplementDataList.add(item);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects at least one product, since it reads index 0. The first product's id becomes
	 * groupsupplementId and its reviews are loaded. If that id is empty, the previous
	 * groupsupplementId is kept and used for the reviews instead.
	 */
	private void setStep1Data() {
		ProductItem item = supplementDataList.get(0);
		if (item.id2 != null && !item.id2.equals("")) {
			groupsupplementId = item.id2;
		}
		if (groupsupplementId != null && !groupsupplementId.equals("")) {
			init_user_hot_response(groupsupplementId);
		}
		// Fills the name and benefits from the first product; handleImageCount then writes them
		// again through setFirstProductText and also sets the group price.
		setProductText(item);
		if (supplementDataList != null && supplementDataList.size() > 0) {
			group_part.setVisibility(View.VISIBLE);
			handleImageCount(supplementDataList);
		} else {
			group_part.setVisibility(View.GONE);
		}
	}

	/**
	 * A field is written only when it is not empty, so a product with a blank name keeps the
	 * previous product's name on screen. Benefits are rendered as HTML.
	 */
	private void setProductText(ProductItem item) {
		if (item.name != null && !item.name.equals("")) {
			tx_product_name.setText(item.name);
		}
		if (item.benefits != null && !item.benefits.equals("")) {
			tx_benefits.setText(Html.fromHtml(item.benefits));
		}
	}

	/**
	 * Unlike setProductText, this writes the fields unconditionally, turning null benefits into an
	 * empty string, and then shows the group's total price.
	 */
	private void setFirstProductText(List<ProductItem> list) {
		tx_product_name.setText(list.get(0).name);
		tx_benefits.setText(Html.fromHtml(list.get(0).benefits == null ? "" : list.get(0).benefits));
		setGroupPrice(list);
	}

	/**
	 * Chooses layout group1 to group6 to match the number of products, puts each product's image
	 * into ivN and its click handler onto IVN. With 0 or more than 6 products the grid stays empty
	 * after the views are cleared. For example, 3 products inflate group3, and items 0, 1 and 2 go
	 * to iv1/IV1, iv2/IV2 and iv3/IV3.
	 */
	private void handleImageCount(final List<ProductItem> dataListGroup) {
		setFirstProductText(dataListGroup);
		int imageCount = dataListGroup.size();
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// 都先去除所有的view
		layout_group.removeAllViews();

		// Each count block binds index k to the view numbered k+1; the loop with if tests is the
		// same as binding each index directly.
		if (imageCount == 1) {
			View v = inflater.inflate(R.layout.group1, null, false);
			layout_group.addView(v);
			ImageView IV1 = (ImageView) v.findViewById(R.id.IV1);
			ImageView iv = (ImageView) v.findViewById(R.id.iv1);
			for (int i = 0; i < dataListGroup.size(); i++) {
				if (i == 0) {
					setImageType(dataListGroup.get(i).mediaLib, iv);
					groupItemOnClick(IV1, dataListGroup.get(i));
				}
			}
		}
		if (imageCount == 2) {
			View v = inflater.inflate(R.layout.group2, null, false);
			layout_group.addView(v);
			ImageView IV1 = (ImageView) v.findViewById(R.id.IV1);
			ImageView IV2 = (ImageView) v.findViewById(R.id.IV2);
			ImageView iv1 = (ImageView) v.findViewById(R.id.iv1);
			ImageView iv2 = (ImageView) v.findViewById(R.id.iv2);
			for (int i = 0; i < dataListGroup.size(); i++) {
				if (i == 0) {
					setImageType(dataListGroup.get(i).mediaLib, iv1);
					groupItemOnClick(IV1, dataListGroup.get(i));
				}
				if (i == 1) {
					setImageType(dataListGroup.get(i).mediaLib, iv2);
					groupItemOnClick(IV2, dataListGroup.get(i));
				}
			}
		}
		if (imageCount == 3) {
			View v = inflater.inflate(R.layout.group3, null, false);
			layout_group.addView(v);
			ImageView IV1 = (ImageView) v.findViewById(R.id.IV1);
			ImageView IV2 = (ImageView) v.findViewById(R.id.IV2);
			ImageView IV3 = (ImageView) v.findViewById(R.id.IV3);
			ImageView iv1 = (ImageView) v.findViewById(R.id.iv1);
			ImageView iv2 = (ImageView) v.findViewById(R.id.iv2);
			ImageView iv3 = (ImageView) v.findViewById(R.id.iv3);
			for (int i = 0; i < dataListGroup.size(); i++) {
				if (i == 0) {
					setImageType(dataListGroup.get(i).mediaLib, iv1);
					groupItemOnClick(IV1, dataListGroup.get(i));
				}
				if (i == 1) {
					setImageType(dataListGroup.get(i).mediaLib, iv2);
					groupItemOnClick(IV2, dataListGroup.get(i));
				}
				if (i == 2) {
					setImageType(dataListGroup.get(i).mediaLib, iv3);
					groupItemOnClick(IV3, dataListGroup.get(i));
				}
			}
		}
		if (imageCount == 4) {
			View v = inflater.inflate(R.layout.group4, null, false);
			layout_group.addView(v);
			ImageView IV1 = (ImageView) v.findViewById(R.id.IV1);
			ImageView IV2 = (ImageView) v.findViewById(R.id.IV2);
			ImageView IV3 = (ImageView) v.findViewById(R.id.IV3);
			ImageView IV4 = (ImageView) v.findViewById(R.id.IV4);
			ImageView iv1 = (ImageView) v.findViewById(R.id.iv1);
			ImageView iv2 = (ImageView) v.findViewById(R.id.iv2);
			ImageView iv3 = (ImageView) v.findViewById(R.id.iv3);
			ImageView iv4 = (ImageView) v.findViewById(R.id.iv4);
			for (int i = 0; i < dataListGroup.size(); i++) {
				if (i == 0) {
					setImageType(dataListGroup.get(i).mediaLib, iv1);
					groupItemOnClick(IV1, dataListGroup.get(i));
				}
				if (i == 1) {
					setImageType(dataListGroup.get(i).mediaLib, iv2);
					groupItemOnClick(IV2, dataListGroup.get(i));
				}
				if (i == 2) {
					setImageType(dataListGroup.get(i).mediaLib, iv3);
					groupItemOnClick(IV3, dataListGroup.get(i));
				}
				if (i == 3) {
					setImageType(dataListGroup.get(i).mediaLib, iv4);
					groupItemOnClick(IV4, dataListGroup.get(i));
				}
			}
		}
		if (imageCount == 5) {
			View v = inflater.inflate(R.layout.group5, null, false);
			layout_group.addView(v);
			ImageView IV1 = (ImageView) v.findViewById(R.id.IV1);
			ImageView IV2 = (ImageView) v.findViewById(R.id.IV2);
			ImageView IV3 = (ImageView) v.findViewById(R.id.IV3);
			ImageView IV4 = (ImageView) v.findViewById(R.id.IV4);
			ImageView IV5 = (ImageView) v.findViewById(R.id.IV5);
			ImageView iv1 = (ImageView) v.findViewById(R.id.iv1);
			ImageView iv2 = (ImageView) v.findViewById(R.id.iv2);
			ImageView iv3 = (ImageView) v.findViewById(R.id.iv3);
			ImageView iv4 = (ImageView) v.findViewById(R.id.iv4);
			ImageView iv5 = (ImageView) v.findViewById(R.id.iv5);
			for (int i = 0; i < dataListGroup.size(); i++) {
				if (i == 0) {
					setImageType(dataListGroup.get(i).mediaLib, iv1);
					groupItemOnClick(IV1, dataListGroup.get(i));
				}
				if (i == 1) {
					setImageType(dataListGroup.get(i).mediaLib, iv2);
					groupItemOnClick(IV2, dataListGroup.get(i));
				}
				if (i == 2) {
					setImageType(dataListGroup.get(i).mediaLib, iv3);
					groupItemOnClick(IV3, dataListGroup.get(i));
				}
				if (i == 3) {
					setImageType(dataListGroup.get(i).mediaLib, iv4);
					groupItemOnClick(IV4, dataListGroup.get(i));
				}
				if (i == 4) {
					setImageType(dataListGroup.get(i).mediaLib, iv5);
					groupItemOnClick(IV5, dataListGroup.get(i));
				}
			}
		}
		if (imageCount == 6) {
			View v = inflater.inflate(R.layout.group6, null, false);
			layout_group.addView(v);
			ImageView IV1 = (ImageView) v.findViewById(R.id.IV1);
			ImageView IV2 = (ImageView) v.findViewById(R.id.IV2);
			ImageView IV3 = (ImageView) v.findViewById(R.id.IV3);
			ImageView IV4 = (ImageView) v.findViewById(R.id.IV4);
			ImageView IV5 = (ImageView) v.findViewById(R.id.IV5);
			ImageView IV6 = (ImageView) v.findViewById(R.id.IV6);
			ImageView iv1 = (ImageView) v.findViewById(R.id.iv1);
			ImageView iv2 = (ImageView) v.findViewById(R.id.iv2);
			ImageView iv3 = (ImageView) v.findViewById(R.id.iv3);
			ImageView iv4 = (ImageView) v.findViewById(R.id.iv4);
			ImageView iv5 = (ImageView) v.findViewById(R.id.iv5);
			ImageView iv6 = (ImageView) v.findViewById(R.id.iv6);
			for (int i = 0; i < dataListGroup.size(); i++) {
				if (i == 0) {
					setImageType(dataListGroup.get(i).mediaLib, iv1);
					groupItemOnClick(IV1, dataListGroup.get(i));
				}
				if (i == 1) {
					setImageType(dataListGroup.get(i).mediaLib, iv2);
					groupItemOnClick(IV2, dataListGroup.get(i));
				}
				if (i == 2) {
					setImageType(dataListGroup.get(i).mediaLib, iv3);
					groupItemOnClick(IV3, dataListGroup.get(i));
				}
				if (i == 3) {
					setImageType(dataListGroup.get(i).mediaLib, iv4);
					groupItemOnClick(IV4, dataListGroup.get(i));
				}
				if (i == 4) {
					setImageType(dataListGroup.get(i).mediaLib, iv5);
					groupItemOnClick(IV5, dataListGroup.get(i));
				}
				if (i == 5) {
					setImageType(dataListGroup.get(i).mediaLib, iv6);
					groupItemOnClick(IV6, dataListGroup.get(i));
				}
			}
		}
	}

	/**
	 * A null or empty url, or a layout without that image view, leaves the layout's default image
	 * in place.
	 */
	private void setImageType(String url, ImageView imageView) {
		if (url != null && !url.isEmpty() && imageView != null) {
			LoadImage(imageView, url);
		}
	}

	/**
	 * Downloads the raw bytes through InputStreamRequest and decodes them with BitmapFactory. If
	 * the bytes cannot be decoded, decodeStream returns null and the image view is cleared. Every
	 * image request here shares the "getChart" tag, and a failure shows the network error toast.
	 */
	private void LoadImage(final ImageView iv, String url) {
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
				Log.d("VOLLEYERROR", "error => " + error.toString());
				Toast.makeText(getActivity(), getString(R.string.net_error), Toast.LENGTH_SHORT).show();
				setContentShown(true);
			}

		});
		photoRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		AppController.getInstance().addToRequestQueue(photoRequest,"getChart");
	}

	/**
	 * Adds up every non-empty price as a float. For example, prices "199.5" and "300" give 499.5,
	 * shown as "HK$499.5", and a whole total such as 500 shows as "HK$500.0". A total of 0 leaves
	 * the price text unchanged.
	 */
	private void setGroupPrice(List<ProductItem> dataListGroup) {
		float Allprice = 0;
		for (int i = 0; i < dataListGroup.size(); i++) {
			ProductItem item = dataListGroup.get(i);
			if (item != null) {
				if (item.price != null && !item.price.equals("")) {
					float onePrice = Float.parseFloat(item.price);
					Allprice = Allprice + onePrice;
				}
			}
		}
		if (Allprice != 0) {
			tx_price.setText("HK$" + Allprice);
		}
	}

	/**
	 * Tapping a product shows its name and benefits, marks it as selected in the grid, and loads
	 * its own reviews by its id2. groupsupplementId is left unchanged.
	 */
	private void groupItemOnClick(final ImageView iv, final ProductItem item) {
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (item != null) {
					String id = item.id2;
					Log.e("onclick--id", id);
					setProductText(item);
					selectImageShow(iv);
					init_user_hot_response(id);
				}
			}
		});
	}

	/**
	 * Looks up all six possible ids because the layout in use may hold fewer; the ids it lacks
	 * return null and are skipped. Every view found is made visible and then the tapped one is
	 * hidden, so exactly one view in the grid is hidden at a time.
	 */
	private void selectImageShow(ImageView current) {
		ImageView IV1 = (ImageView) layout_group.findViewById(R.id.IV1);
		ImageView IV2 = (ImageView) layout_group.findViewById(R.id.IV2);
		ImageView IV3 = (ImageView) layout_group.findViewById(R.id.IV3);
		ImageView IV4 = (ImageView) layout_group.findViewById(R.id.IV4);
		ImageView IV5 = (ImageView) layout_group.findViewById(R.id.IV5);
		ImageView IV6 = (ImageView) layout_group.findViewById(R.id.IV6);
		if (IV1 != null) {
			IV1.setVisibility(View.VISIBLE);
		}
		if (IV2 != null) {
			IV2.setVisibility(View.VISIBLE);
		}
		if (IV3 != null) {
			IV3.setVisibility(View.VISIBLE);
		}
		if (IV4 != null) {
			IV4.setVisibility(View.VISIBLE);
		}
		if (IV5 != null) {
			IV5.setVisibility(View.VISIBLE);
		}
		if (IV6 != null) {
			IV6.setVisibility(View.VISIBLE);
		}
		current.setVisibility(View.GONE);
	}

	/**
	 * Uses only the first recommendation. Its id goes into requestData, and its first media url,
	 * title and HTML description go to the views. A mediaLib array with no entries throws at index
	 * 0, and the exception then also skips the title and description.
	 */
	private void initKOLRecommends(JSONArray KOLRecommends) {
		if (KOLRecommends != null) {
			try {
				if (KOLRecommends.getJSONObject(0).has("id")) {
					requestData.KOLRecommends.add(KOLRecommends
							.getJSONObject(0).getString("id"));
				}
				if (KOLRecommends.getJSONObject(0).has("mediaLib")) {
					JSONArray mediaLib = KOLRecommends.getJSONObject(0)
							.getJSONArray("mediaLib");
					if (mediaLib.getJSONObject(0).has("url")) {
						String image_url = mediaLib.getJSONObject(0)
								.getString("url");
						// 获取Imageloader实例然后加载图片
						AppController
								.getInstance()
								.getImageLoader()
								.get(image_url,
										ImageLoader.getImageListener(
												iv_KOLRecommends, 0, 0));
					}
				}
				if (KOLRecommends.getJSONObject(0).has("title")) {
					String title = KOLRecommends.getJSONObject(0).getString(
							"title");
					tx_KOL_title.setText(title);

				}
				if (KOLRecommends.getJSONObject(0).has("description")) {
					String description = KOLRecommends.getJSONObject(0)
							.getString("description");
					tx_KOL_description.setText(Html.fromHtml(description));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same pattern as initKOLRecommends for the first exercise plan: its id is recorded, its first
	 * image is loaded, and its type title, type description, name and description are shown. An
	 * exception at any step skips the remaining steps.
	 */
	private void initExercisePlans(JSONArray exercisePlans) {
		if (exercisePlans != null) {
			try {
				if (exercisePlans.getJSONObject(0).has("id")) {
					requestData.exercisePlan.add(exercisePlans.getJSONObject(0)
							.getString("id"));
				}
				if (exercisePlans.getJSONObject(0).has("mediaLib")) {
					JSONArray mediaLib = exercisePlans.getJSONObject(0)
							.getJSONArray("mediaLib");
					if (mediaLib.getJSONObject(0).has("url")) {
						String image_url = mediaLib.getJSONObject(0)
								.getString("url");
						AppController
								.getInstance()
								.getImageLoader()
								.get(image_url,
										ImageLoader.getImageListener(
												iv_exercise, 0, 0));
					}
				}
				if (exercisePlans.getJSONObject(0).has("typeTitle")) {
					String typeTitle = exercisePlans.getJSONObject(0)
							.getString("typeTitle");
					tx_typeTitle.setText(typeTitle);
				}
				if (exercisePlans.getJSONObject(0).has("typeDescription")) {
					String typeDescription = exercisePlans.getJSONObject(0)
							.getString("typeDescription");
					tx_typeDescription.setText(typeDescription);
				}
				if (exercisePlans.getJSONObject(0).has("name")) {
					String name = exercisePlans.getJSONObject(0).getString(
							"name");
					tx_name.setText(name);
				}
				if (exercisePlans.getJSONObject(0).has("description")) {
					String description = exercisePlans.getJSONObject(0)
							.getString("description");
					tx_description.setText(description);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Collects the id of every plan inside every meal plan, as strings, into requestData.mealPlan.
	 * A bad meal plan entry is caught on its own, so the others are still read. The pager gets one
	 * page per meal plan, not per inner plan.
	 */
	private void initMealplan(JSONArray mealPlans, String mealPlanName,String mealPlanDescription) {
		if (mealPlans != null) {
			for (int i = 0; i < mealPlans.length(); i++) {
				try {
					if (mealPlans.getJSONObject(i).has("plans")) {
						JSONArray plans = mealPlans.getJSONObject(i)
								.getJSONArray("plans");
						for (int j = 0; j < plans.length(); j++) {
							if (plans.getJSONObject(j).has("id")) {
								requestData.mealPlan
										.add(""
												+ plans.getJSONObject(j)
														.getString("id"));
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			myPagerAdapter = new MyPagerAdapter(getChildFragmentManager(),mealPlans);
			vpSolution.setAdapter(myPagerAdapter);
			tx_mealPlanName.setText(mealPlanName);
			tx_mealPlanDescription.setText(mealPlanDescription);
		}
	}

	private void initFont() {
		mFontUtil = new FontUtil();
		txtTitle.setTypeface(mFontUtil.getDefaultAPPText(getActivity()));
	}

	/**
	 * Every listener is this fragment, so the decision for each view lives in onClick's switch on
	 * view id.
	 */
	private void setListener() {
		txtLeaveMessage.setOnClickListener(this);
		text_response_comment.setOnClickListener(this);
		layout_promote.setOnClickListener(this);
		tx_select_scheme_method.setOnClickListener(this);
		tx_update_scheme_method.setOnClickListener(this);
		layout_solution_addmore.setOnClickListener(this);
		group_part.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Opens the product detail screen in R.id.solution_main with all matched products and the
		// combo label; nothing happens until the catalogue has produced at least one product.
		case R.id.group_part:
			if (supplementDataList != null && supplementDataList.size() > 0) {
				FragmentHelper.fragmentStartChildFragmentByLayoutID(getActivity(), 
						ProductSuggestDetailFragment.newInstance(getActivity(), (ArrayList)supplementDataList, tx_product_type.getText().toString()), R.id.solution_main);
			}
			break;
		case R.id.text_leave_message:
			// An empty APP_TOKEN counts as logged out, so leaving a message needs a login; the
			// message screen is tied to the first product's id.
			if (!CommonUtillity.APP_TOKEN.equals("")) {
				FragmentHelper
						.startChildFragment(getActivity(),
								LeaveMessageMainFragment.newInstance(
										getActivity(), groupsupplementId));
			} else {
				Toast.makeText(getActivity(), getString(R.string.please_lgoin),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.layout_promote:
			FragmentHelper.fragmentStartChildFragmentByLayoutID(getActivity(), NutritionistsPromoteFragment.newInstance(getActivity()), R.id.solution_main);
			break;
		case R.id.layout_solution_addmore:
			addMore();
			break;
		case R.id.tx_select_scheme_method:
			// requestData exists only after putData has run, so tapping before any plan has loaded
			// does nothing.
			if (requestData != null)
				select_plan();
			break;
		case R.id.tx_update_scheme_method:
			requestAPI_getSolution();
			break;
		default:
			break;
		}
	}

	/**
	 * Adds the whole product group to the cart as one entry keyed by the combo label. If the
	 * member already has a type 3 row with that key (the last one, if there are several), its
	 * count goes up by one; otherwise a new row is saved. The success toast is shown even when the
	 * database throws, and an empty product list shows the add-cart error toast instead.
	 */
	private void addCart() {
		if (supplementDataList != null && supplementDataList.size() > 0) {
			JSONArray jsonArray = new JSONArray();
			for (ProductItem item : supplementDataList) {
				// Each product is turned into JSON by CommonUtillity.ObjectToJSONObject and stored
				// as text in the cart entry, so the cart keeps its own copy of the group.
				jsonArray.put(CommonUtillity.ObjectToJSONObject(item));
			}
			CartItem cartItem = setCartItemData2(3,
					tx_product_type.getText().toString(), jsonArray);
			List<Database> list;
			try {
				list = Database.getDatass(getActivity(), CartItem.class,
						"id2", cartItem.id2, "member_id", LoginFragment.member_id);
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
					} else {
						Database.saveData(getActivity(), CartItem.class,
								cartItem);
					}
				} else {
					Database.saveData(getActivity(), CartItem.class, cartItem);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			Toast.makeText(getActivity(),
					getString(R.string.add_cart_success), Toast.LENGTH_SHORT)
					.show();
		} else {
			Toast.makeText(getActivity(), getString(R.string.add_cart_error),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The group name serves as both id2 and display name, so two groups with the same combo label
	 * map to one cart row for a member and type.
	 */
	private CartItem setCartItemData2(int type, String groupName,
			JSONArray groupJsonArray) {
		CartItem cartItem = new CartItem();
		cartItem.id2 = groupName;
		cartItem.supplementAddCount = 1;
		cartItem.name = groupName;
		cartItem.type = type;
		cartItem.groupJsonArray = groupJsonArray.toString();
		return cartItem;
	}

	/**
	 * Appends the next page of three reviews from repliesList and hides the more button once the
	 * end is reached. With 7 reviews: the first tap sets count to 2 and adds items 3–5 because 6 <
	 * 7; the second sets count to 3, 9 < 7 fails, so item 6 is added and the button is hidden.
	 * With exactly 6, the first tap already takes the else branch and hides the button.
	 */
	private void addMore() {
		List temp = new ArrayList();
		count++;
		if (count * 3 < repliesList.size()) {
			temp.addAll(new ArrayList(repliesList.subList((count - 1) * 3,
					count * 3)));
		} else {
			temp.addAll(new ArrayList(repliesList.subList((count - 1) * 3,
					repliesList.size())));
			layout_solution_addmore.setVisibility(View.GONE);
		}
		mAdapter.addItem(temp);
		CommonUtillity.setListViewHeightBasedOnChildren(lv_solution_hot_response);
	}

	/**
	 * Posts the collected ids with the login token, to join this plan. On success the select
	 * button is hidden and a dialog asks a yes/no question: yes opens MainFragment when the first
	 * body-fat record holds more than one value, and the treatment activity otherwise; no adds the
	 * group to the cart and opens the cart. Each answer sends an analytics screen view with custom
	 * dimension 6 set to "Joined" or "Not Joined". This request keeps Volley's default retry
	 * policy.
	 */
	private void select_plan() {
		showLoading();
		JSONObject total = new JSONObject();
		JSONObject request = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			request.put("apikey", 123);
			request.put("FWtoken", CommonUtillity.APP_TOKEN);
			data.put("indicatorCatId", requestData.indicatorCatId);

			JSONArray KOLarray = new JSONArray();
			for (int i = 0; i < requestData.KOLRecommends.size(); i++) {
				KOLarray.put(requestData.KOLRecommends.get(i));
			}
			data.put("KOLRecommends", KOLarray);

			JSONArray mealplanArray = new JSONArray();
			for (int i = 0; i < requestData.mealPlan.size(); i++) {
				mealplanArray.put(requestData.mealPlan.get(i));
			}
			data.put("mealPlan", mealplanArray);

			JSONArray exercisePlanArray = new JSONArray();
			for (int i = 0; i < requestData.exercisePlan.size(); i++) {
				exercisePlanArray.put(requestData.exercisePlan.get(i));
			}
			data.put("exercisePlan", exercisePlanArray);

			JSONArray ComboListArray = new JSONArray();
			for (int i = 0; i < requestData.supplementComboList.size(); i++) {
				ComboListArray.put(requestData.supplementComboList.get(i));
			}
			data.put("supplementComboList", ComboListArray);

			request.put("data", data);
			total.put("request", request);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		JsonObjectRequest jsonObjReq = new JsonObjectRequest(
				"https://app.healthplan.example/AppWS/WCFService.svc/Update/Solutions", total,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						Log.e("/Update/Solutions", response.toString());
						if (CommonUtillity.requestSuccess(response)) {
							// Hidden at once so the plan cannot be submitted a second time from
							// this page.
							tx_select_scheme_method.setVisibility(View.GONE);
							
							TipDialog.Builder builder = new TipDialog.Builder(
									getActivity());
							builder.setMessage(getString(R.string.if_you_eat_bodyhealth_food));
							builder.setPositiveButton(getString(R.string.yes),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											if (MainFragment.requestData_bodyfat.get(0) != null) {
												if (MainFragment.requestData_bodyfat.get(0).bodyFatValue.size() > 1) {
													Fragment mMainFragment = MainFragment
															.newInstance(getActivity());
													FragmentHelper
															.startSlideFragment(
																	getActivity(),
																	mMainFragment);

												} else {
													go2Treatment();
												}
											} else {
												go2Treatment();
											}
											Tracker tracker2 = mApp.getTracker();
											tracker2.send(new HitBuilders.ScreenViewBuilder()
													.setCustomDimension(
															6,
															"Joined").build());
											dialog.dismiss();
											dialog.cancel();
										}
									});
							builder.setNegativeButton(getString(R.string.not),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											addCart();
											Fragment mCartMainFragment = CartMainFragment
													.newInstance(getActivity());
											
											// Tells the cart screen it was opened from plan
											// selection.
											Bundle b = new Bundle();
											b.putBoolean(CommonUtillity.isFromSelectPlan, true);
											mCartMainFragment.setArguments(b);
											FragmentHelper.startSlideFragment(getActivity(), mCartMainFragment);
											Tracker tracker2 = mApp.getTracker();
											tracker2.send(new HitBuilders.ScreenViewBuilder()
													.setCustomDimension(
															6,
															"Not Joined")
													.build());
											dialog.dismiss();
											dialog.cancel();
										}
									});
							builder.create().show();
							// The loading view stays up until the dialog is built, on both the
							// success and failure paths.
							closeLoading();
						} else {
							Toast.makeText(getActivity(), getActivity().getString(R.string.net_error), Toast.LENGTH_SHORT).show();
							closeLoading();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("/Update/Solutions", "error", error);
						closeLoading();
					}
				}) {
		};
		AppController.getInstance().addToRequestQueue(jsonObjReq,
				"/Update/Solutions");
	}

	
	/**
	 * Starts the treatment activity with the same from-select-plan flag the cart screen receives.
	 */
	private void go2Treatment() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), ActivityTreatmentMain.class);
		intent.putExtra(CommonUtillity.isFromSelectPlan, true);
		startActivity(intent);
	}

	// the latest plan of this page's category (3), when the reply has one
	private boolean putNewData() {
		JSONObject latest = MainFragment.latestSolution("3");
		// putData rebuilds requestData from the latest plan, so the update that follows sends the
		// newest ids, not the ones loaded when the page opened.
		if (latest != null) putData(latest);
		return latest != null;
	}

	/**
	 * Fetches both the selected and the latest plans with the login token. On success it replaces
	 * MainFragment's shared lists, which other screens reading them will also see. It then redraws
	 * this page from the newest category 3 plan and posts that plan back through updataToServer.
	 * When the reply fails or has no category 3 plan, the spinner is closed and a network error
	 * toast is shown.
	 */
	private void requestAPI_getSolution() {
		showLoading();
		JSONObject total = new JSONObject();
		JSONObject request = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			request.put("apikey", 123);
			request.put("FWtoken", CommonUtillity.APP_TOKEN);
			data.put("getSelected", true);
			data.put("getLatest", true);
			request.put("data", data);
			total.put("request", request);

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		JsonObjectRequest jsonObjReq = new JsonObjectRequest(
				"https://app.healthplan.example/AppWS/WCFService.svc/Get/Solutions", total,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						Log.e("/Get/Solutions", response.toString());
						if (CommonUtillity.requestSuccess(response)) {
							// The shared lists are emptied only after a successful reply, so a
							// failed request leaves the previous data in place.
							MainFragment.solutionData_latestList.clear();
							MainFragment.solutionData_selectedList.clear();
							try {
								if (response.has("response")) {
									JSONObject responseJSONObject = response
											.getJSONObject("response");
									if (responseJSONObject.has("data")) {
										JSONObject data = responseJSONObject
												.getJSONObject("data");
										if (data.has("latestList")) {
											JSONArray latestList = data
													.getJSONArray("latestList");
											// Three passes keep only categories "1", "2" and "3",
											// in that order, and keep the server's order within
											// each category. For example, latest entries with
											// categories 3, 1, 2, 3 are stored as 1, 2, 3, 3. An
											// entry without indicatorCatId throws and stops the
											// parsing at that point.
											for (int i = 0; i < latestList
													.length(); i++) {
												if ("1"
														.equals(((JSONObject) latestList
																.get(i))
																.getString("indicatorCatId")))
													MainFragment.solutionData_latestList
															.add(latestList
																	.getJSONObject(i));
											}
											for (int i = 0; i < latestList
													.length(); i++) {
												if ("2"
														.equals(((JSONObject) latestList
																.get(i))
																.getString("indicatorCatId")))
													MainFragment.solutionData_latestList
															.add(latestList
																	.getJSONObject(i));
											}
											for (int i = 0; i < latestList
													.length(); i++) {
												if ("3"
														.equals(((JSONObject) latestList
																.get(i))
																.getString("indicatorCatId")))
													MainFragment.solutionData_latestList
															.add(latestList
																	.getJSONObject(i));
											}
										}
										if (data.has("selectedList")) {
											JSONArray selectedList = data
													.getJSONArray("selectedList");
											for (int i = 0; i < selectedList
													.length(); i++) {
												if ("1"
														.equals(((JSONObject) selectedList
																.get(i))
																.getString("indicatorCatId")))
													MainFragment.solutionData_selectedList
															.add(selectedList
																	.getJSONObject(i));
											}
											for (int i = 0; i < selectedList
													.length(); i++) {
												if ("2"
														.equals(((JSONObject) selectedList
																.get(i))
																.getString("indicatorCatId")))
													MainFragment.solutionData_selectedList
															.add(selectedList
																	.getJSONObject(i));
											}
											for (int i = 0; i < selectedList
													.length(); i++) {
												if ("3"
														.equals(((JSONObject) selectedList
																.get(i))
																.getString("indicatorCatId")))
													MainFragment.solutionData_selectedList
															.add(selectedList
																	.getJSONObject(i));
											}
										}
									}
								}
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
						// Because of short-circuit evaluation, putNewData, and with it the page
						// redraw, runs only for a successful reply.
						if (CommonUtillity.requestSuccess(response) && putNewData()) {
							updataToServer();
						} else {
							closeLoading();
							Toast.makeText(getActivity(), getString(R.string.net_error), Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("/Get/Solutions", "error", error);
						closeLoading();
					}
				});
		jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		AppController.getInstance().addToRequestQueue(jsonObjReq,
				"/Get/Solutions");
	}

	
	/**
	 * Sends the same body as select_plan, built from the requestData that putNewData just
	 * refreshed. Success hides the update button and shows a confirmation toast.
	 */
	private void updataToServer() {
        // Shown again because putData, called just before by putNewData, has already closed the
        // loading view.
        showLoading();
		JSONObject total = new JSONObject();
		JSONObject request = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			request.put("apikey", 123);
			request.put("FWtoken", CommonUtillity.APP_TOKEN);
			data.put("indicatorCatId", requestData.indicatorCatId);

			JSONArray KOLarray = new JSONArray();
			for (int i = 0; i < requestData.KOLRecommends.size(); i++) {
				KOLarray.put(requestData.KOLRecommends.get(i));
			}
			data.put("KOLRecommends", KOLarray);

			JSONArray mealplanArray = new JSONArray();
			for (int i = 0; i < requestData.mealPlan.size(); i++) {
				mealplanArray.put(requestData.mealPlan.get(i));
			}
			data.put("mealPlan", mealplanArray);

			JSONArray exercisePlanArray = new JSONArray();
			for (int i = 0; i < requestData.exercisePlan.size(); i++) {
				exercisePlanArray.put(requestData.exercisePlan.get(i));
			}
			data.put("exercisePlan", exercisePlanArray);

			JSONArray ComboListArray = new JSONArray();
			for (int i = 0; i < requestData.supplementComboList.size(); i++) {
				ComboListArray.put(requestData.supplementComboList.get(i));
			}
			data.put("supplementComboList", ComboListArray);

			request.put("data", data);
			total.put("request", request);
			Log.e("传的更新给服务器的数据---", data.toString());
			Log.e("产品个数---", ComboListArray.length() + "");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		JsonObjectRequest jsonObjReq = new JsonObjectRequest(
				"https://app.healthplan.example/AppWS/WCFService.svc/Update/Solutions", total,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						closeLoading();
						Log.e("/Update/Solutions", response.toString());
						if (CommonUtillity.requestSuccess(response)) {
							tx_update_scheme_method.setVisibility(View.GONE);
							Toast.makeText(getActivity(), getActivity().getString(R.string.apdate_success), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getActivity(), getActivity().getString(R.string.net_error), Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("/Update/Solutions", "error", error);
						closeLoading();
					}
				}) {
		};
		AppController.getInstance().addToRequestQueue(jsonObjReq,
				"/Update/Solutions");
	}

	/**
	 * One pager page per message object, each built by Body_fat_scheme_vpmessageFragment from its
	 * JSON. The page count follows the array's length at the time it is read.
	 */
	private class MyPagerAdapter_Message extends FragmentStatePagerAdapter {
		JSONArray dataArray;

		public MyPagerAdapter_Message(FragmentManager fragmentManager,JSONArray dataArray) {
			super(fragmentManager);
			this.dataArray = dataArray;
		}

		@Override
		public int getCount() {
			return dataArray.length();
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			try {
				fragment = Body_fat_scheme_vpmessageFragment.newInstance(
						getActivity(), dataArray.getJSONObject(position));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return fragment;
		}

	}

	/**
	 * One pager page per meal plan object, each rendered by ProductMealPlanFragment.
	 */
	private class MyPagerAdapter extends FragmentStatePagerAdapter {
		JSONArray dataArray;
		public MyPagerAdapter(FragmentManager fragmentManager,JSONArray dataArray) {
			super(fragmentManager);
			this.dataArray = dataArray;
		}
		@Override
		public int getCount() {
			return dataArray.length();
		}
		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			try {
				fragment = ProductMealPlanFragment.newInstance(
								getActivity(), dataArray.getJSONObject(position));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return fragment;
		}

	}

	/**
	 * List adapter for the review rows, and also the item click handler that opens a review's
	 * reply screen. When there are three reviews or fewer, its list is repliesList itself; in that
	 * case the more button is hidden, so addItem is not reached.
	 */
	private class AppAdapter extends BaseAdapter implements
			AdapterView.OnItemClickListener {

		private Context context;
		private List list;
		private LayoutInflater mInflater;

		public AppAdapter(Context context, List list) {
			this.list = list;
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Appends to the adapter's own list and redraws; addMore passes copies so its slices stay
		 * independent of repliesList.
		 */
		void addItem(List addList) {
			list.addAll(addList);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public ApplicationInfo getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses inflated rows through the ViewHolder stored in the tag. Each field is written
		 * only when its key is present in the review JSON. The reply count is the length of
		 * replyReplies followed by R.string.response_count; an empty array shows "0" with the same
		 * suffix.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.product_user_hot_simplicity, null);
				holder = new ViewHolder();
				holder.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
				holder.tx_name = (TextView) convertView
						.findViewById(R.id.tx_name);
				holder.tx_type = (TextView) convertView
						.findViewById(R.id.tx_type);
				holder.tx_response_content = (TextView) convertView
						.findViewById(R.id.tx_response_content);
				holder.tx_time = (TextView) convertView
						.findViewById(R.id.tx_time);
				holder.tx_response_count = (TextView) convertView
						.findViewById(R.id.tx_response_count);
				holder.tx_lv_response = (TextView) convertView
						.findViewById(R.id.tx_lv_response);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			JSONObject object = (JSONObject) list.get(position);
			try {
				if (object.has("mediaLib")) {
					JSONArray mediaLib = object.getJSONArray("mediaLib");
					// Only the first media entry is used as the avatar, loaded through Volley's
					// ImageLoader with no placeholder.
					if (mediaLib.getJSONObject(0).has("url")) {
						String url = mediaLib.getJSONObject(0).getString("url");
						AppController
								.getInstance()
								.getImageLoader()
								.get(url,
										ImageLoader.getImageListener(
												holder.iv_head, 0, 0));
					}
				}
				if (object.has("memberName")) {
					holder.tx_name.setText(object.getString("memberName"));
				}
				if (object.has("memberTitle")) {
					holder.tx_type.setText(object.getString("memberTitle"));
				}
				if (object.has("comment")) {
					holder.tx_response_content.setText(object
							.getString("comment"));
				}
				if (object.has("date")) {
					holder.tx_time.setText(CommonUtillity.dateFormat(object
							.getString("date")));
				}
				if (object.has("replyReplies")) {
					JSONArray replyReplies = object
							.getJSONArray("replyReplies");
					if (replyReplies != null && replyReplies.length() > 0) {
						holder.tx_response_count.setText(replyReplies.length()+ getString(R.string.response_count));
					} else {
						holder.tx_response_count.setText("0" + getString(R.string.response_count));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

		/**
		 * Holds the row's views so a recycled row skips the findViewById lookups.
		 */
		class ViewHolder {
			ImageView iv_head;
			TextView tx_name, tx_type, tx_response_content, tx_time,
					tx_response_count, tx_lv_response;
		}

		/**
		 * The position indexes the adapter's list, which holds only the pages shown so far; the
		 * reply screen always receives the group's first product id.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			FragmentHelper.fragmentStartChildFragmentByLayoutID(getActivity(),
					ResponseCommentFragment.newInstance(getActivity(),
							groupsupplementId, (JSONObject) list.get(position)), R.id.solution_main);
		}
	}

	/**
	 * Public so it can be registered on the activity. A refresh before any product has loaded does
	 * nothing, because init_user_hot_response ignores a null id.
	 */
	public class ReceiveBroadCast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			init_user_hot_response(groupsupplementId);
		}
	}

	/**
	 * Request body parts for the update calls: the category id, the id strings of the KOL, meal
	 * plan and exercise choices, and the full supplement objects in supplementComboList.
	 */
	private class updateSolutionRequestData {
		int indicatorCatId;
		List KOLRecommends = new ArrayList();
		List mealPlan = new ArrayList();
		List exercisePlan = new ArrayList();
		List supplementComboList = new ArrayList();
	}

}
