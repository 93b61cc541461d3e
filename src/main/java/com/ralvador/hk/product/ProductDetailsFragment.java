/*
 * Shows the details of one nutrition product, taken from the fragment arguments, and lets the user
 * add it, or a therapist's recommended set of products, to a cart kept in the local Database.
 * onCreateView inflates and binds the views and attaches the click listeners. onActivityCreated
 * then registers a receiver and calls initData. initData fills the text, stars and image from the
 * ProductItem, requests the product's reviews over Volley and builds the therapist recommendation
 * from the product's own therapistsRecommendList filtered by part. Reviews are shown three at a
 * time, with count tracking the pages shown. The "refreshLeaveMessage" broadcast reruns initData.
 * Actions that need a login launch LoginFragmentActivity and continue in onActivityResult.
 */
package com.ralvador.hk.product;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralvador.hk.AppController;
import com.ralvador.hk.LoginFragmentActivity;
import com.ralvador.hk.ProgressFragment;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.FragmentHelper;
import com.ralvador.hk.Utils.ListViewForScrollView;
import com.ralvador.hk.Utils.LogUtil;
import com.ralvador.hk.Utils.TraceUtil;
import com.ralvador.hk.cart.CartMainFragment;
import com.ralvador.hk.dbdata.CartItem;
import com.ralvador.hk.dbdata.Database;
import com.ralvador.hk.dbdata.ProductItem;
import com.ralvador.hk.login.LoginFragment;
import com.ralvador.hk.solution.LeaveMessageMainFragment;
import com.ralvador.hk.taker.CommonUtillity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 营养商品详情
 */
public class ProductDetailsFragment extends ProgressFragment implements View.OnClickListener
{
	private TextView tx_name;
	private TextView tx_leadIn;
	private TextView tx_benefits;
	private TextView tx_directions;
	private TextView tx_price;
	private LinearLayout layout_stars;
	private ImageView iv_mediaLib;
	private AppAdapter mAdapter;
	private AppAdapter_therapist mAdapter_therapist;
	private ListViewForScrollView lv_hot_response, lv_therapist;
	private LinearLayout layout_addmore;
	private TextView tx_hot_response_count;
	/**
	 * Holds every reply from the last review response; the review adapter shows only a prefix of
	 * it, grown three at a time by addMore.
	 */
	private List repliesList = new ArrayList();
	private LinearLayout layout_hot_response;
	private ProductItem productItem;
	private TextView text_leave_message;
	private RelativeLayout layout_addtocart, layout_gotopay;
	private SharedPreferences sharedPreferences;
	private String supplementId;
	/**
	 * The review the user tapped while logged out, kept so onActivityResult can open the reply
	 * screen for it after login.
	 */
	private JSONObject reviewToReply;
	private RelativeLayout detail_tag;
	private View root;
	/**
	 * Indicator category id from the arguments, used to pick the matching therapist
	 * recommendation; it is 0 when the two-argument factory was used, because Bundle.getInt
	 * defaults to 0.
	 */
	private int part;
	private ReceiveBroadCast receiveBroadCast;
	/**
	 * Number of three-reply pages currently shown in the review list; setReplies resets it to 1
	 * and addMore advances it.
	 */
	private int count = 1;
	private ArrayList<JSONObject> list_therapist = new ArrayList<JSONObject>();
	private LinearLayout recomment_lay;
	/**
	 * Ends up true only when initRecommendByNew found an entry whose category matched part, and
	 * drives the visibility of the recommendation block.
	 */
	private boolean isHasRecomment = false;

	/**
	 * Stores the product under "data" but no "part", so initData reads part as 0.
	 */
	public static Fragment newInstance(Context context, ProductItem productItem)
	{
		Fragment f = new ProductDetailsFragment();

		Bundle bundle = new Bundle();

		bundle.putSerializable("data", productItem);

		f.setArguments(bundle);

		return f;
	}

	/**
	 * Same as the two-argument factory, but also stores the category id that initRecommendByNew
	 * matches against indicatorCatId.
	 */
	public static Fragment newInstance(Context context, ProductItem productItem, int part)
	{
		Fragment f = new ProductDetailsFragment();

		Bundle bundle = new Bundle();

		bundle.putSerializable("data", productItem);
		bundle.putInt("part", part);

		f.setArguments(bundle);

		return f;
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated without a parent and kept in root, because the content is handed to
		// setContentView only later, in onActivityCreated.
		root = inflater.inflate(R.layout.fragment_product_details, null);

		TraceUtil.sendScreenToAnalytics((AppController) getActivity().getApplication(), "Product_Product Details");
		// Must run before setListener, which attaches listeners to the views found here.
		initView(root);

		setListener();

		// Returns the superclass view rather than root; root becomes the content in
		// onActivityCreated.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		setContentView(root);

		setEmptyText(R.string.empty);
		setContentShown(true);

		// Registered before initData so that a later broadcast can rerun the same loading path.
		setBroadCast();

		initData();

	}

	private void setBroadCast()
	{
		if (receiveBroadCast != null)
			getActivity().unregisterReceiver(receiveBroadCast);// the one of the last view
		// A fresh receiver replaces the old reference, so only one instance stays registered for
		// this fragment.
		receiveBroadCast = new ReceiveBroadCast();
		IntentFilter filter = new IntentFilter();
		// The action string must match the sender's intent action, or onReceive never fires.
		filter.addAction("refreshLeaveMessage");
		getActivity().registerReceiver(receiveBroadCast, filter);
	}

	/**
	 * 初始化视图
	 */
	private void initView(View root)
	{
		sharedPreferences = getActivity().getSharedPreferences(CommonUtillity.APP_NAME, Context.MODE_PRIVATE);
		tx_name = (TextView) root.findViewById(R.id.tx_name);
		tx_leadIn = (TextView) root.findViewById(R.id.tx_leadIn);
		tx_benefits = (TextView) root.findViewById(R.id.tx_benefits);
		tx_directions = (TextView) root.findViewById(R.id.tx_directions);
		tx_price = (TextView) root.findViewById(R.id.tx_price);
		layout_stars = (LinearLayout) root.findViewById(R.id.layout_stars);
		iv_mediaLib = (ImageView) root.findViewById(R.id.iv_mediaLib);

		// Both adapters start with no list; getCount returns 0 until setData or setList supplies
		// one.
		mAdapter = new AppAdapter(getActivity());
		mAdapter_therapist = new AppAdapter_therapist(getActivity());

		lv_hot_response = (ListViewForScrollView) root.findViewById(R.id.lv_hot_response);
		lv_therapist = (ListViewForScrollView) root.findViewById(R.id.lv_therapist);
		layout_addmore = (LinearLayout) root.findViewById(R.id.layout_addmore);
		lv_hot_response.setAdapter(mAdapter);
		// The review adapter doubles as the row click listener, so a click can read the review at
		// that position from the adapter's own list.
		lv_hot_response.setOnItemClickListener(mAdapter);
		lv_therapist.setAdapter(mAdapter_therapist);
		layout_hot_response = (LinearLayout) root.findViewById(R.id.layout_hot_response);

		recomment_lay = (LinearLayout) root.findViewById(R.id.recomment_lay);
		tx_hot_response_count = (TextView) root.findViewById(R.id.tx_hot_response_count);
		text_leave_message = (TextView) root.findViewById(R.id.text_leave_message);
		layout_addtocart = (RelativeLayout) root.findViewById(R.id.layout_addtocart);
		layout_gotopay = (RelativeLayout) root.findViewById(R.id.layout_gotopay);
		detail_tag = (RelativeLayout) root.findViewById(R.id.detail_tag);

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Balances the registration made in setBroadCast.
		getActivity().unregisterReceiver(receiveBroadCast);
	}

	/**
	 * Posts a request for recommended therapists and appends each non-null object in response.data
	 * to list_therapist, then refreshes the therapist list if anything was added. A response that
	 * fails requestSuccess shows the network error toast, while a transport error is only logged.
	 */
	private void init_recommend_dietitian()
	{
		JSONObject total = new JSONObject();
		JSONObject request = new JSONObject();

		try
		{
			request.put("apikey", 123);
			request.put("lastModifiedAt", "0001-01-01 00:00:00");
			total.put("request", request);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		JsonObjectRequest jsonObjReq = new JsonObjectRequest(
				"https://api.shop.example/ShopWS/WCFService.svc/Get/Therapists/Recommend",
				total, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response)
					{
						Log.e("GetTherapistsRecommend", response.toString());

						if (CommonUtillity.requestSuccess(response))
						{
							JSONArray data = null;
							try
							{
								if (response.has("response"))
								{
									JSONObject responseJSONObject = response.getJSONObject("response");

									if (responseJSONObject.has("data"))
									{
										data = responseJSONObject.getJSONArray("data");

										if (data != null && data.length() > 0)
										{
											for (int i = 0; i < data.length(); i++)
											{
												JSONObject object = data.getJSONObject(i);

												if (object != null)
												{
													list_therapist.add(object);
												}
											}
										}
									}
								}
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}

							if (list_therapist.size() > 0)
							{
								setTherapist_Recommend();
							}
						}
						else
						{
							Toast.makeText(getActivity(), getString(R.string.net_error), Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error)
					{
						Log.e("GetTherapistsRecommend", "error", error);
					}
				});

		// Twenty-second timeout with zero retries, so a slow server yields one error callback and
		// no repeat request.
		jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		AppController.getInstance().addToRequestQueue(jsonObjReq, "/Get/Therapists/Recommend");
	}

	private void setTherapist_Recommend()
	{
		// The adapter keeps a reference to list_therapist itself, so entries added to that list
		// appear after the next notifyDataSetChanged.
		mAdapter_therapist.setList(list_therapist);
		mAdapter_therapist.notifyDataSetChanged();

		// Runs after the data change so it works on the new row count.
		CommonUtillity.setListViewHeightBasedOnChildren(lv_therapist);
	}

	/**
	 * 热门评论
	 */
	private void init_user_hot_response(String supplementId)
	{
		// A null or empty id sends no request and shows no loading indicator.
		if (supplementId != null && !supplementId.equals(""))
		{
			// Paired with closeLoading in both the success and the error listener, so the
			// indicator is cleared either way.
			showLoading();
			Log.e("supplementId----", supplementId);

			JSONObject total = new JSONObject();
			JSONObject request = new JSONObject();
			JSONObject data = new JSONObject();

			try
			{
				request.put("apikey", 123);
				request.put("lastModifiedAt", "0001-01-01 00:00:00");
				data.put("supplementId", supplementId);
				request.put("data", data);
				total.put("request", request);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			JsonObjectRequest jsonObjReq = new JsonObjectRequest(
					"https://api.shop.example/ShopWS/WCFService.svc/Get/Supplement/Review",
					total, new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response)
						{
							Log.e("/Get/Supplement/Review", response.toString());

							if (CommonUtillity.requestSuccess(response))
							{
								JSONArray data = null;
								try
								{
									if (response.has("response"))
									{
										JSONObject responseJSONObject = response.getJSONObject("response");

										if (responseJSONObject.has("data"))
										{
											data = responseJSONObject.getJSONArray("data");

											if (data != null && data.length() > 0)
											{
												// Only the first entry of data is read; its
												// reviewReplies array supplies every row. If that
												// entry lacks reviewReplies, setReplies is not
												// called and the section keeps its previous state.
												if (data.getJSONObject(0) != null
														&& data.getJSONObject(0).has("reviewReplies"))
												{
													JSONArray reviewReplies = data.getJSONObject(0).getJSONArray(
															"reviewReplies");

													// Appends to repliesList, which initData replaces
													// with a new empty list before each request, so one
													// response fills the list from empty.
													for (int i = 0; i < reviewReplies.length(); i++)
													{// 显示所有评论
														repliesList.add(reviewReplies.getJSONObject(i));
													}
													setReplies(repliesList);
												}
											}
											else
											{
												// An empty data array passes the current, empty
												// list, which hides the review section.
												setReplies(repliesList);
											}
										}
									}
								}
								catch (JSONException e)
								{
									e.printStackTrace();
								}
							}

							// Runs for any response, including ones that fail requestSuccess or
							// throw JSONException.
							closeLoading();
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error)
						{
							closeLoading();
						}
					});

			jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			AppController.getInstance().addToRequestQueue(jsonObjReq, "/Get/Supplement/Review");
		}
	}

	/**
	 * 设置热门评论，超过三条时先显示前三条
	 */
	private void setReplies(List repliesList)
	{
		count = 1; // a new list starts from its first page
		if (repliesList.size() > 0)
		{
			layout_hot_response.setVisibility(View.VISIBLE);
			tx_hot_response_count.setText(repliesList.size() + "人");

			if (3 < repliesList.size())
			{
				// The subList is copied because addItem later calls addAll on the adapter's list,
				// and adding to a subList view would write into repliesList.
				mAdapter.setData(new ArrayList(repliesList.subList(0, 3)));
				mAdapter.notifyDataSetChanged();
				layout_addmore.setVisibility(View.VISIBLE);
			}
			else
			{
				// The full list is shared here, which is fine because add-more is hidden and
				// addItem will not be called on it.
				mAdapter.setData(repliesList);
				mAdapter.notifyDataSetChanged();
				layout_addmore.setVisibility(View.GONE);
			}

			CommonUtillity.setListViewHeightBasedOnChildren(lv_hot_response);
		}
		else
		{
			layout_hot_response.setVisibility(View.GONE);
		}
	}

	/**
	 * 初始化数据
	 */
	private void initData()
	{
		// The arguments must have been set by one of the newInstance factories.
		productItem = (ProductItem) getArguments().getSerializable("data");
		part = getArguments().getInt("part");
		// New lists on every call, including a broadcast reload. Fresh data does not append to the
		// old lists, and the adapters see the new lists only once setReplies or
		// setTherapist_Recommend hands them over.
		repliesList = new ArrayList();
		list_therapist = new ArrayList<JSONObject>();

		if (productItem.name != null && !productItem.name.equals(""))
			tx_name.setText(productItem.name);

		if (productItem.leadIn != null && !productItem.leadIn.equals(""))
			tx_leadIn.setText(productItem.leadIn);

		if (productItem.benefits != null && !productItem.benefits.equals(""))
			tx_benefits.setText(Html.fromHtml(productItem.benefits));

		// The price string is shown as-is after the "HK$" prefix.
		if (productItem.price != null && !productItem.price.equals(""))
			tx_price.setText("HK$" + productItem.price);

		if (productItem.directions != null && !productItem.directions.equals(""))
			tx_directions.setText(Html.fromHtml(productItem.directions));

		if (productItem.noOfStar != null && !productItem.noOfStar.equals(""))
		{
			// A non-numeric noOfStar throws NumberFormatException, which is not caught here.
			int noOfStar = Integer.parseInt(productItem.noOfStar);
			initStars(noOfStar);
		}

		if (productItem.mediaLib != null && !productItem.mediaLib.equals(""))
		{
			// Loaded asynchronously; the two zero ids mean no placeholder and no error image are
			// set.
			AppController.getInstance().getImageLoader()
					.get(productItem.mediaLib, ImageLoader.getImageListener(iv_mediaLib, 0, 0));
		}

		// An empty id2 gets past this check but is rejected inside init_user_hot_response.
		if (productItem.id2 != null)
		{

			supplementId = productItem.id2;
			init_user_hot_response(productItem.id2);

		}

		// The recommendation comes from data already in the product, not from a network request.
		initRecommendByNew();

	}

	// 营养师推荐
	private void initRecommendByNew()
	{
		// Expected to hold a JSON array string. Text that does not parse as an array throws
		// JSONException, which is caught and leaves the section as it was.
		String recommentStr = productItem.therapistsRecommendList;

		try
		{
			JSONArray recommentArray = new JSONArray(recommentStr);

			// An empty array leaves recomment_lay at whatever visibility it already had.
			if (recommentArray.length() > 0)
			{
				JSONObject recommentObject;
				for (int i = 0; i < recommentArray.length(); i++)
				{
					recommentObject = (JSONObject) recommentArray.get(i);
					// Takes the first entry whose indicatorCatId equals part and stops, so at most
					// one recommendation is added. Example: ids 2 and 5 with part 5 add the second
					// entry and set the flag. A missing indicatorCatId throws and skips the rest.
					if (recommentObject.getInt("indicatorCatId") == part)
					{

						isHasRecomment = true;
						list_therapist.add(recommentObject);
						setTherapist_Recommend();

						break;
					}
					else
					{
						// Because the loop breaks on a match, the flag's value after the loop
						// tells whether any entry matched.
						isHasRecomment = false;
					}
				}
				LogUtil.w("下来");
				if (isHasRecomment)
				{
					recomment_lay.setVisibility(View.VISIBLE);
				}
				else
				{
					recomment_lay.setVisibility(View.GONE);
				}
			}

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 显示星数
	 */
	private void initStars(int count)
	{
		// Colors the first count star views. Example: 3 colors children 0, 1 and 2; any value
		// above 4 colors none, and 0 or a negative value colors none. The layout must hold at
		// least four ImageView children.
		if (count <= 4)
		{
			for (int i = 0; i < count; i++)
				((ImageView) layout_stars.getChildAt(i)).setImageResource(R.drawable.nutrition_products_start_green);
		}
	}

	/**
	 * 设置点击监听
	 */
	private void setListener()
	{
		layout_addmore.setOnClickListener(this);
		text_leave_message.setOnClickListener(this);
		layout_addtocart.setOnClickListener(this);
		layout_gotopay.setOnClickListener(this);
		detail_tag.setOnClickListener(this);
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.text_leave_message:
			// When logged in, the message screen opens directly. Otherwise a flag is set and login
			// is started with the leave-message tag as the request code.
			if (CommonUtillity.isLogin)
			{
				FragmentHelper.startChildFragment(getActivity(),
						LeaveMessageMainFragment.newInstance(getActivity(), supplementId));
			}
			else
			{
				CommonUtillity.isFromProductDetailsFragment_leveMessage = true;
				Intent intent = new Intent();
				intent.setClass(getActivity(), LoginFragmentActivity.class);
				startActivityForResult(intent, CommonUtillity.isFromProductDetailsFragment_leveMessageTag);
			}
			break;
		case R.id.detail_tag:
			FragmentHelper.fragmentStartChildFragmentByLayoutID(getActivity(),
					ProdcutDetail_Tag.newInstance(getActivity()), R.id.product_main);
			break;
		case R.id.layout_addmore:
			addMore();
			break;
		case R.id.layout_addtocart:
			addCart();
			break;
		// The product is saved to the cart first, so the cart screen opened next already contains
		// it.
		case R.id.layout_gotopay:
			addCart();
			CommonUtillity.trackGoogleAnalytics(getActivity(), "Product_Detail", "Check_out", "", 0);

			FragmentHelper.startChildFragment(getActivity(), CartMainFragment.newInstance(getActivity()));
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Matches on resultCode, not requestCode, so the login activity must return the tag as its
		// result code for either branch to run.
		if (resultCode == CommonUtillity.isFromProductDetailsFragment_leveMessageTag)
		{
			FragmentHelper.startChildFragment(getActivity(),
					LeaveMessageMainFragment.newInstance(getActivity(), supplementId));

			CommonUtillity.isFromProductDetailsFragment_leveMessage = false;
		}
		else if (resultCode == CommonUtillity.isFromProductDetailsFragment_replyTag)
		{
			FragmentHelper.fragmentStartChildFragmentByLayoutID(getActivity(),
					ResponseCommentFragment.newInstance(getActivity(), supplementId, reviewToReply), R.id.product_main);

			CommonUtillity.isFromProductDetailsFragment_reply = false;
		}
	}

	/**
	 * Saves the product as a type 0 cart row for the current member_id. If a type 0 row with the
	 * same id2 already exists, its supplementAddCount goes up instead. Example: a row at count 2
	 * becomes 3. With several type 0 matches, the last one in the list is updated.
	 */
	private void addCart()
	{
		if (productItem != null)
		{
			CartItem cartItem = CommonUtillity.setCartItemData(productItem, 0); // 加入购物车
			try
			{
				List<Database> list = Database.getDatass(getActivity(), CartItem.class, "id2", cartItem.id2,
						"member_id", LoginFragment.member_id);
				if (list != null && list.size() > 0)
				{
					CartItem item = null;
					for (int i = 0; i < list.size(); i++)
					{
						CartItem temp = (CartItem) list.get(i);
						if (temp.type == 0)
						{
							item = temp;
						}
					}
					if (item != null)
					{
						item.supplementAddCount++;
						Log.e("che", "supplementAddCount" + item.supplementAddCount);
						Database.saveData(getActivity(), CartItem.class, item);
					}
					else
					{
						Database.saveData(getActivity(), CartItem.class, cartItem);
					}
				}
				else
				{
					Database.saveData(getActivity(), CartItem.class, cartItem);
				}
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
			// Runs even when the save threw SQLException, as does the success toast after it.
			setCartView(true);
			Toast.makeText(getActivity(), getString(R.string.add_cart_success), Toast.LENGTH_SHORT).show();// 添加购物车成功
		}
		else
		{
			Toast.makeText(getActivity(), getString(R.string.add_cart_error), Toast.LENGTH_SHORT).show();// 添加购物车失败
		}
	}

	/**
	 * The badge counts cart rows for the member, not quantities. Example: one product added three
	 * times is one row, so the badge shows 1. The views are looked up in the activity, not in this
	 * fragment's layout.
	 */
	public void setCartView(boolean isShow)
	{
		getCartBadgesCount();
		if (isShow)
		{
			getActivity().findViewById(R.id.btnMenu_cart).setVisibility(View.VISIBLE);// 购物车

			if (CommonUtillity.CartBadges > 0)
			{
				getActivity().findViewById(R.id.cart_count).setVisibility(View.VISIBLE);
				TextView counts = (TextView) getActivity().findViewById(R.id.cart_count);
				counts.setText(CommonUtillity.CartBadges + "");
			}
			else
			{
				getActivity().findViewById(R.id.cart_count).setVisibility(View.GONE);
			}
		}
		else
		{
			getActivity().findViewById(R.id.btnMenu_cart).setVisibility(View.GONE);
			getActivity().findViewById(R.id.cart_count).setVisibility(View.GONE);
		}
	}

	private void getCartBadgesCount()
	{
		try
		{
			// On SQLException, CartBadges keeps its previous value.
			List<Database> list = Database.getDatas(getActivity(), CartItem.class, "member_id", LoginFragment.member_id);
			CommonUtillity.CartBadges = list.size();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
	}

	// 加载更多评论，每次三条
	private void addMore()
	{
		// Example with 8 replies, after setReplies set count to 1: the first click makes count 2,
		// and 6 < 8 appends rows 3 to 5. The next click makes count 3, 9 is not below 8, so rows 6
		// and 7 are appended and add-more is hidden. With exactly 6 replies, one click appends
		// rows 3 to 5 and hides it.
		List temp = new ArrayList();
		count++;

		if (count * 3 < repliesList.size())
		{
			temp.addAll(new ArrayList(repliesList.subList((count - 1) * 3, count * 3)));
		}
		else
		{
			temp.addAll(new ArrayList(repliesList.subList((count - 1) * 3, repliesList.size())));
			layout_addmore.setVisibility(View.GONE);
		}
		// Appends to the adapter's own copy made in setReplies, never to repliesList.
		mAdapter.addItem(temp);
		CommonUtillity.setListViewHeightBasedOnChildren(lv_hot_response);
	}

	/**
	 * Each row shows one recommending therapist and a gallery of locally stored products whose id2
	 * appears in that therapist's supplementIdList. The row's buttons put that gallery's products
	 * into the cart as one combined entry.
	 */
	private class AppAdapter_therapist extends BaseAdapter
	{
		private Context context;
		private List list;
		private LayoutInflater mInflater;
		private AppAdapter_Gallery gallery_Adapter;

		private AppAdapter_therapist(Context context)
		{
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}

		public AppAdapter_therapist(Context context, List list)
		{
			this.list = list;
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}

		private void setList(List list)
		{
			this.list = list;
		}

		@Override
		public int getCount()
		{
			return list != null ? list.size() : 0;
		}

		@Override
		public ApplicationInfo getItem(int position)
		{
			// Returns null; the code in this file reads rows straight from list.
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.fragment_therapists_recommend_item, null);

				holder = new ViewHolder();
				holder.iv_mediaLib_recommen = (ImageView) convertView.findViewById(R.id.iv_mediaLib_recommen);
				holder.tx_therapistName = (TextView) convertView.findViewById(R.id.tx_therapistName);
				holder.tx_therapistTitle = (TextView) convertView.findViewById(R.id.tx_therapistTitle);
				holder.tx_description = (TextView) convertView.findViewById(R.id.tx_description);
				holder.gallery_product = (Gallery) convertView.findViewById(R.id.gallery_product);
				holder.layout_addtocart = (RelativeLayout) convertView.findViewById(R.id.layout_addtocart);
				holder.layout_gotopay = (RelativeLayout) convertView.findViewById(R.id.layout_gotopay);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			JSONObject object = (JSONObject) list.get(position);

			try
			{
				if (object.has("therapistName"))
					holder.tx_therapistName.setText(object.getString("therapistName"));

				if (object.has("therapistTitle"))
					holder.tx_therapistTitle.setText(object.getString("therapistTitle"));

				if (object.has("description"))
					holder.tx_description.setText(object.getString("description"));

				if (object.has("mediaLib"))
				{
					JSONArray mediaLib = object.getJSONArray("mediaLib");
					// Only the first mediaLib entry is used. An empty array throws JSONException,
					// and because the catch covers the whole row, the later fields and button
					// listeners are skipped.
					if (mediaLib.getJSONObject(0).has("url"))
					{
						String url = mediaLib.getJSONObject(0).getString("url");

						AppController.getInstance().getImageLoader()
								.get(url, ImageLoader.getImageListener(holder.iv_mediaLib_recommen, 0, 0));
					}
				}
				// Built fresh on every bind and captured by this row's two button listeners, so a
				// recycled view always adds the products of its current row.
				final List supplementList = new ArrayList();
				if (object.has("supplementIdList"))
				{

					JSONArray supplementIdList = object.getJSONArray("supplementIdList");

					if (supplementIdList != null && supplementIdList.length() > 0)
					{
						try
						{
							List<Database> dataList = new ArrayList<Database>();
							try
							{
								// Loads every ProductItem row of the current member; the gallery
								// order follows this list, not supplementIdList. An id listed
								// twice adds the same product twice.
								dataList = Database.getDatas(getActivity(), ProductItem.class, "member_id",
										LoginFragment.member_id);
							}
							catch (SQLException e)
							{
								e.printStackTrace();
							}
							if (dataList.size() > 0)
							{
								for (int i = 0; i < dataList.size(); i++)
								{
									ProductItem object1 = (ProductItem) dataList.get(i);
									if (object1 != null && object1.id2 != null && !object1.id2.equals(""))
									{
										for (int j = 0; j < supplementIdList.length(); j++)
										{
											String id = supplementIdList.getString(j);
											if (id != null && !id.equals(""))
											{
												if (object1.id2.equals(id))
												{
													supplementList.add(object1);
												}
											}

										}
									}
								}
							}

						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}

						if (supplementList.size() > 0)
						{
							gallery_Adapter = new AppAdapter_Gallery(getActivity(), supplementList);
							holder.gallery_product.setAdapter(gallery_Adapter);

							// With two or more products, the gallery starts on the second one.
							if (supplementList.size() >= 2)
							{
								holder.gallery_product.setSelection(1);
							}
						}
					}
				}

				holder.layout_addtocart.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v)
					{
						// The event carries the id2 of the product shown by the fragment, not of
						// the recommended products.
						CommonUtillity.trackGoogleAnalytics(getActivity(), "Tracking_Supplement_Details", "Add_cart",
								productItem.id2, 0);
						addtoCart(supplementList);// 添加购物车
					}
				});

				holder.layout_gotopay.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v)
					{
						addtoCart(supplementList);
						CommonUtillity.trackGoogleAnalytics(getActivity(), "Tracking_Supplement_Details", "Check_out",
								productItem.id2, 0);
						FragmentHelper.startChildFragment(getActivity(), CartMainFragment.newInstance(getActivity()));
					}
				});

			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			return convertView;
		}

		/**
		 * 添加套餐到购物车
		 */
		private void addtoCart(List dataListGroup)
		{
			if (dataListGroup != null && dataListGroup.size() > 0)
			{
				JSONArray jsonArray = new JSONArray();
				String groupId = "营养师组合推荐";
				for (int i = 0; i < dataListGroup.size(); i++)
				{
					ProductItem item = (ProductItem) dataListGroup.get(i);
					if (item != null)
					{
						jsonArray.put(CommonUtillity.ObjectToJSONObject(item));
						groupId += "," + item.id2;
					}
				}
				// The group name set as id2 here is replaced right after by groupId.
				CartItem cartItem = setCartItemData2(4, "营养师组合推荐", jsonArray);
				cartItem.id2 = groupId;// one cart row per combo
				try
				{
					List<Database> list = Database.getDatass(getActivity(), CartItem.class, "id2", cartItem.id2,
							"member_id", LoginFragment.member_id);
					if (list != null && list.size() > 0)
					{
						CartItem item = null;
						for (int i = 0; i < list.size(); i++)
						{
							CartItem temp = (CartItem) list.get(i);
							if (temp.type == 4)
							{
								item = temp;
							}
						}
						CommonUtillity.trackGoogleAnalytics(getActivity(), "Product_Detail", "Add_cart", item.id2 + "",
								0);
						if (item != null)
						{
							item.supplementAddCount++;

							Database.saveData(getActivity(), CartItem.class, item);
						}
						else
						{

							Database.saveData(getActivity(), CartItem.class, cartItem);
						}
					}
					else
					{
						Database.saveData(getActivity(), CartItem.class, cartItem);
					}
				}
				catch (SQLException e)
				{
					e.printStackTrace();
				}

				// Shown even when saving threw SQLException.
				Toast.makeText(getActivity(), getString(R.string.add_cart_success), Toast.LENGTH_SHORT).show();// 添加购物车成功
			}
			else
			{
				Toast.makeText(getActivity(), getString(R.string.add_cart_error), Toast.LENGTH_SHORT).show();// 添加购物车失败
			}
		}

		/**
		 * 创建购物车数据
		 */
		private CartItem setCartItemData2(int type, String groupName, JSONArray groupJsonArray)
		{
			CartItem cartItem = new CartItem();
			cartItem.id2 = groupName;
			cartItem.supplementAddCount = 1;
			cartItem.name = groupName;
			cartItem.type = type;// 来自营养师套餐推荐
			cartItem.groupJsonArray = groupJsonArray.toString();

			return cartItem;
		}

		class ViewHolder
		{
			private ImageView iv_mediaLib_recommen;
			private TextView tx_therapistName;
			private TextView tx_therapistTitle;
			private TextView tx_description;
			private Gallery gallery_product;
			private RelativeLayout layout_addtocart, layout_gotopay;

		}

	}

	/**
	 * Gallery Adapter
	 */
	private class AppAdapter_Gallery extends BaseAdapter
	{
		private Context context;
		private List list;
		private List dataList = new ArrayList();

		private LayoutInflater mInflater;
		private MyPagerAdapter myPagerAdapter;

		public AppAdapter_Gallery(Context context, List list)
		{
			this.list = list;
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			return list.size();
		}

		@Override
		public ApplicationInfo getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.product_detail_item, null);
				holder = new ViewHolder();
				holder.tx_name = (TextView) convertView.findViewById(R.id.tx_name);
				holder.tx_price = (TextView) convertView.findViewById(R.id.tx_price);
				holder.layout_stars = (LinearLayout) convertView.findViewById(R.id.layout_stars);
				holder.iv_mediaLib = (ImageView) convertView.findViewById(R.id.iv_mediaLib);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			ProductItem object = (ProductItem) list.get(position);

			if (object.name != null && !object.name.equals(""))
				holder.tx_name.setText(object.name);

			if (object.price != null && !object.price.equals(""))
				holder.tx_price.setText("HK$" + object.price);

			if (object.noOfStar != null && !object.noOfStar.equals(""))
			{
				int count = Integer.parseInt(object.noOfStar);

				// Same rule as initStars: values above 4 color no stars.
				if (count <= 4)
				{
					for (int i = 0; i < count; i++)
						((ImageView) holder.layout_stars.getChildAt(i))
								.setImageResource(R.drawable.nutrition_products_start_green);
				}
			}

			if (object.mediaLib != null && !object.mediaLib.equals(""))
			{
				AppController.getInstance().getImageLoader()
						.get(object.mediaLib, ImageLoader.getImageListener(holder.iv_mediaLib, 0, 0));
			}

			return convertView;
		}

		class ViewHolder
		{
			private TextView tx_name;
			private TextView tx_price;
			private LinearLayout layout_stars;
			private ImageView iv_mediaLib;

		}

	}

	/**
	 * Supplies the review rows and also handles taps on them, opening the reply screen for the
	 * tapped review.
	 */
	private class AppAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
	{
		private Context context;
		private List list;
		private LayoutInflater mInflater;

		public AppAdapter(Context context)
		{
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}

		public AppAdapter(Context context, List list)
		{
			this.list = list;
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}

		void addItem(List addList)
		{
			// Requires setData to have run first, since list starts null.
			list.addAll(addList);
			notifyDataSetChanged();
		}

		private void setData(List list)
		{
			// Stores the reference without copying, so later changes to the passed list show after
			// notifyDataSetChanged.
			this.list = list;
		}

		@Override
		public int getCount()
		{
			return list != null ? list.size() : 0;
		}

		@Override
		public ApplicationInfo getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.product_user_hot_simplicity, null);

				holder = new ViewHolder();
				holder.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
				holder.tx_name = (TextView) convertView.findViewById(R.id.tx_name);
				holder.tx_type = (TextView) convertView.findViewById(R.id.tx_type);
				holder.tx_response_content = (TextView) convertView.findViewById(R.id.tx_response_content);
				holder.tx_time = (TextView) convertView.findViewById(R.id.tx_time);
				holder.tx_response_count = (TextView) convertView.findViewById(R.id.tx_response_count);
				holder.tx_lv_response = (TextView) convertView.findViewById(R.id.tx_lv_response);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			JSONObject object = (JSONObject) list.get(position);

			try
			{
				if (object.has("mediaLib"))
				{
					JSONArray mediaLib = object.getJSONArray("mediaLib");
					// The image is requested only when the array has at least one entry with a
					// url.
					if (mediaLib.length() > 0 && mediaLib.getJSONObject(0).has("url"))
					{
						String url = mediaLib.getJSONObject(0).getString("url");

						AppController.getInstance().getImageLoader()
								.get(url, ImageLoader.getImageListener(holder.iv_head, 0, 0));
					}
				}

				if (object.has("memberName"))
					holder.tx_name.setText(object.getString("memberName"));

				if (object.has("memberTitle"))
					holder.tx_type.setText(object.getString("memberTitle"));

				if (object.has("comment"))
					holder.tx_response_content.setText(object.getString("comment"));

				if (object.has("date"))
					holder.tx_time.setText(CommonUtillity.dateFormat(object.getString("date")));

				// Shows the length of replyReplies followed by the response_count string, or 0
				// when the array is empty. If the field is absent, the text is left as the
				// recycled view had it.
				if (object.has("replyReplies"))
				{
					JSONArray replyReplies = object.getJSONArray("replyReplies");

					if (replyReplies != null && replyReplies.length() > 0)
					{
						holder.tx_response_count.setText(replyReplies.length() + getString(R.string.response_count));
					}
					else
					{
						holder.tx_response_count.setText("0" + getString(R.string.response_count));
					}
				}

			}
			catch (JSONException e)
			{
				LogUtil.w("JSONException——————", e.getMessage());
				e.printStackTrace();
			}

			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// When logged out, the tapped review is saved in reviewToReply and login is started
			// with the reply tag, so onActivityResult can open the reply screen for that same
			// review.
			if (CommonUtillity.isLogin)
			{
				FragmentHelper.fragmentStartChildFragmentByLayoutID(getActivity(),
						ResponseCommentFragment.newInstance(getActivity(), supplementId,
								(JSONObject) list.get(position)), R.id.product_main);
			}
			else
			{
				reviewToReply = (JSONObject) list.get(position);
				CommonUtillity.isFromProductDetailsFragment_reply = true;
				Intent intent = new Intent();
				intent.setClass(getActivity(), LoginFragmentActivity.class);
				startActivityForResult(intent, CommonUtillity.isFromProductDetailsFragment_replyTag);

			}
		}

		class ViewHolder
		{
			ImageView iv_head;
			TextView tx_name;
			TextView tx_type;
			TextView tx_response_content;
			TextView tx_time;
			TextView tx_response_count;
			TextView tx_lv_response;
		}

	}

	/**
	 * 广播接收者，收到后重新加载数据
	 */
	public class ReceiveBroadCast extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			initData();
		}

	}

	/**
	 * Pages the products of a JSON array, three per page. The per-page fragment comes from
	 * ProductDetailItemFragment with the whole array and the page index.
	 */
	private class MyPagerAdapter extends FragmentStatePagerAdapter
	{
		JSONArray dataArray;

		public MyPagerAdapter(FragmentManager fm, JSONArray dataArray)
		{
			super(fm);
			this.dataArray = dataArray;

		}

		@Override
		public int getCount()
		{
			// Example: 6 items give 3 pages, 7 give 3, and 0 gives 1.
			return dataArray.length() / 3 + 1;
		}

		@Override
		public Fragment getItem(int position)
		{
			Fragment fr = null;
			try
			{
				fr = ProductDetailItemFragment.newInstance(getActivity(), dataArray, position);
			}
			catch (Exception e)
			{
				// If creating the fragment throws, the exception is printed and null is returned
				// for that page.
				e.printStackTrace();
			}
			return fr;
		}
	}
}
