/*
 * Shows the cart checkout page for the logged-in member, built from local database rows rather
 * than the network. onCreate loads the member's CartItem rows and splits them into single products
 * (type 0, normal_list) and combos (any other type, group_list), which two adapters render as
 * stacked lists inside scrollView5. Quantity buttons write the new count, and for combos a
 * computed total price, through saveOrder, then setTotalPrice rereads every row to redraw the
 * grand total. Deleting removes the row and swaps in a fresh instance of this fragment, which
 * reloads both lists. The next-step button, or the static flag set by newInstance, posts the app
 * token; a reply with message code 1 is handed to CartInformationFragment.
 */
package com.ralvador.hk.cart;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.daimajia.swipe.SwipeLayout;
import com.ralvador.hk.AbstractFragment;
import com.ralvador.hk.AppController;
import com.ralvador.hk.LoginFragmentActivity;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.FontUtil;
import com.ralvador.hk.Utils.FragmentHelper;
import com.ralvador.hk.Utils.TraceUtil;
import com.ralvador.hk.dbdata.CartItem;
import com.ralvador.hk.dbdata.Database;
import com.ralvador.hk.login.LoginFragment;
import com.ralvador.hk.taker.CommonUtillity;
import com.ralvador.hk.tools.xlistview.CustomScrollView;
import com.ralvador.hk.tools.xlistview.SwipeMenu;
import com.ralvador.hk.tools.xlistview.SwipeMenuCreator;
import com.ralvador.hk.tools.xlistview.SwipeMenuItem;
import com.ralvador.hk.tools.xlistview.SwipeMenuListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 底单fragment
 *
 * A simple {@link Fragment} subclass.
 */
public class CartOrderDataFragment extends AbstractFragment implements View.OnClickListener {

	/**
	 * Static, so every instance shares it: newInstance sets it, and onCreateView reads and clears
	 * it, so only the next view creation after newInstance(..., true) fires httpRequest.
	 */
	private static boolean isFromCartPage = false;

	private FontUtil mFontUtil;

	private TextView txtTitle;
	private ListView iv_cart_group;
	private SwipeMenuListView lv_cart;
	private RelativeLayout btn_next_step;
	private CustomScrollView scrollView5;

	//非团队订单数据集合
	private ArrayList<CartItem> normal_list = new ArrayList<CartItem>();
	//团队订单数据集合
	private ArrayList<CartItem> group_list = new ArrayList<CartItem>();

	/**
	 * Kept from onCreateView so the adapters can inflate their rows later.
	 */
	private LayoutInflater inflater;
	private TextView cart_order_total_price;

	private LinearLayout layout_FatLastUpdate;


	/**
	 * Adapter for the combo list iv_cart_group; deletOrder calls notifyDataSetChanged on it.
	 */
	private NewCustomeListAdapter groupAdapterNew;

	/**
	 * Raw rows from the database, read only in onCreate to fill normal_list and group_list.
	 */
	private List list;



	/**
	 * Adapter for single products in lv_cart; its row positions index normal_list.
	 */
	private AppAdapter mAdapter;

	/**
	 * The flag goes into the static field, not into fragment arguments, so the latest call decides
	 * what the next created view does.
	 */
	public static Fragment newInstance(Context context, boolean isfromCartPage) {
		Fragment f = new CartOrderDataFragment();
		isFromCartPage = isfromCartPage;
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Loads every CartItem whose member_id equals LoginFragment.member_id; on SQLException
			// the trace is printed, list stays null and both lists stay empty.
			list = Database.getDatas(getActivity(), CartItem.class, "member_id", LoginFragment.member_id);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				CartItem cartItem = (CartItem) list.get(i);
				// Type 0 is a single product; every other value is handled as a combo.
				if (cartItem.type == 0) {
					normal_list.add(cartItem);
				} else {
					group_list.add(cartItem);
				}
			}
			// The badge counts rows, not quantities: two singles with counts 3 and 1 plus one
			// combo give 3. With no rows the badge keeps its earlier value.
			CommonUtillity.CartBadges = normal_list.size() + group_list.size();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so the root is built without the container's layout params.
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_cart_order_information, null);
		TraceUtil.sendScreenToAnalytics(mApp, "Shopping Cart_Checkout");
		this.inflater = inflater;
		initView(root);
		setListener();
		// When opened with isfromCartPage true the invoice-address request starts at once;
		// clearing the flag keeps a later view recreation from repeating it.
		if (CartOrderDataFragment.isFromCartPage) {
			httpRequest();
			CartOrderDataFragment.isFromCartPage = false;
		}
		return root;
	}

	private void initView(View root) {
		btn_next_step = (RelativeLayout) root.findViewById(R.id.layout_next_step);

		iv_cart_group = (ListView) root.findViewById(R.id.iv_cart_group);
		groupAdapterNew = new NewCustomeListAdapter();
		iv_cart_group.setAdapter(groupAdapterNew);
		// Runs after setAdapter so it can measure the rows the adapter builds; the list sits
		// inside scrollView5, and lv_cart gets the same call below.
		CommonUtillity.setListViewHeightBasedOnChildren(iv_cart_group);

		scrollView5 = (CustomScrollView) root.findViewById(R.id.scrollView5);

		lv_cart = (SwipeMenuListView) root.findViewById(R.id.lv_cart);
		cart_order_total_price = (TextView) root.findViewById(R.id.cart_order_total_price);


		mAdapter = new AppAdapter();
		lv_cart.setAdapter(mAdapter);
		CommonUtillity.setListViewHeightBasedOnChildren(lv_cart);

		// setTotalPrice queries the database itself, so its result does not depend on the
		// adapters' lists.
		setTotalPrice();
		// Each swipe menu gets two items in a fixed order, index 0 cancel (grey) and index 1
		// delete (red); the menu click listener below relies on that order.
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// create "open" item
				SwipeMenuItem openItem = new SwipeMenuItem(
						getActivity());
				// set item background
				openItem.setBackground(new ColorDrawable(Color.rgb(201, 201,
						206)));
				// set item width
				openItem.setWidth(dp2px(120));
				// set item title
				openItem.setTitle(getString(R.string.settings_cancel));
				// set item title fontsize
				openItem.setTitleSize(18);
				// set item title font color
				openItem.setTitleColor(Color.WHITE);
				// add to menu
				menu.addMenuItem(openItem);

				// create "delete" item
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						getActivity());
				// set item background
				deleteItem.setBackground(new ColorDrawable(Color.rgb(249,
						63, 37)));
				// set item width
				deleteItem.setWidth(dp2px(120));
				// Delete label; width and font match the cancel item.
				deleteItem.setTitle(getString(R.string.message_detele));
				deleteItem.setTitleSize(18);
				deleteItem.setTitleColor(Color.WHITE);
				// add to menu
				menu.addMenuItem(deleteItem);
			}
		};
		// set creator
		lv_cart.setMenuCreator(creator);
		// Turning off the outer scroll view while a row is swiped keeps it from taking the
		// horizontal drag; onSwipeEnd turns it back on.
		lv_cart.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
			@Override
			public void onSwipeStart(int position) {
				scrollView5.setScrollingEnabled(false);
			}

			@Override
			public void onSwipeEnd(int position) {
				scrollView5.setScrollingEnabled(true);
			}
		});
		lv_cart.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				// Only index 1, the delete item, acts; the cancel item does nothing here. position
				// indexes normal_list because mAdapter builds its rows from that list.
				switch (index) {
					case 1:
						CartItem cartItem = normal_list.get(position);
						deletOrder(cartItem);
						break;
				}
				return false;
			}
		});
		lv_cart.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private int dp2px(int dp) {
		// Converts density-independent pixels to pixels; at density 2.0, dp2px(120) returns 240.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	private void initFont() {
		mFontUtil = new FontUtil();
		// Applies the app's default typeface to the title view.
		txtTitle.setTypeface(mFontUtil.getDefaultAPPText(getActivity()));
	}

	private void setListener() {
		btn_next_step.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {

			case R.id.layout_next_step://下一步
				CommonUtillity.trackGoogleAnalytics(getActivity(), "Shopping_cart", "Order_next", "", 0L);
				// Both login flags must be true to send the request; otherwise the login screen
				// opens with the extra fromCart set to true.
				if (CommonUtillity.isLogin && CommonUtillity.isLoginUser) {
					httpRequest();
				} else {
					Intent i = new Intent(getActivity(), LoginFragmentActivity.class);
					i.putExtra("fromCart", true);
					startActivity(i);
				}
				break;
		}
	}

	private void httpRequest() {
		showLoading();
		// Body sent is {"request":{"apikey":123,"FWtoken":token}}; showLoading runs first, and
		// both the success and error callbacks call closeLoading.
		JSONObject foot = new JSONObject();
		JSONObject request = new JSONObject();
		try {
			request.put("apikey", 123);
			request.put("FWtoken", CommonUtillity.APP_TOKEN);
			foot.put("request", request);

		} catch (JSONException e) {
			// A JSONException from put is only printed; the request is still sent with whatever
			// fields were put.
			e.printStackTrace();
		}

		JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
				"https://app.shop.example/ShopWS/WCFService.svc/Get/InvoiceAddress", foot,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						closeLoading();
						Log.e("CartOrderDataFragment", response.toString());
						int messageCode = CommonUtillity
								.getMessageCode(response);
						// Only message code 1 moves on; any other code just hides the loader, and
						// the response has already been logged above.
						if (messageCode == 1) {

							Fragment mFragment = CartInformationFragment
									.newInstance(getActivity());
							Bundle arg = new Bundle();
							// The whole response travels as a String under "order_car";
							// putSerializable accepts it because String is Serializable.
							arg.putSerializable("order_car", response.toString());
							mFragment.setArguments(arg);
							// The next fragment is placed into R.id.layout_cart, the same
							// container deletOrder uses.
							FragmentHelper
									.fragmentStartChildFragmentByLayoutID(
											getActivity(), mFragment,
											R.id.layout_cart);
							return;
						}

					}
				}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				closeLoading();
				Log.e("CartOrderDataFragment", "error", error);
			}
		});
		// set Retry Policy
		jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
				2000, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		// The string is the tag the request is queued under.
		AppController.getInstance().addToRequestQueue(jsonObjReq,
				"Member/RegisterMember");
	}
	/**
	 * Re-queries rows by id2 and member, so the passed cartItem only supplies the id2 key and is
	 * then reassigned to each fetched row. Single products get only the new count, and the price
	 * argument is ignored; combos get both the count and the price string. Every matching row is
	 * updated and saved.
	 */
	private void saveOrder(CartItem cartItem, int count, String price) {
		try {
			List<Database> list = Database.getDatass(getActivity(), CartItem.class,
					"id2", cartItem.id2, "member_id", LoginFragment.member_id);
			if (list != null && list.size() > 0) {
				for (int i = 0; i < list.size(); i++) {
					CartItem temp = (CartItem) list.get(i);
					if (temp.type == 0) {
						cartItem = temp;
						if (cartItem != null) {
							cartItem.supplementAddCount = count;
							Log.e("che", "supplementAddCount" + cartItem.supplementAddCount);
							Database.saveData(getActivity(), CartItem.class, cartItem);
						}
					} else {
						cartItem = temp;
						if (cartItem != null) {
							cartItem.supplementAddCount = count;
							cartItem.price = price;
							Log.e("che", "supplementAddCount" + cartItem.supplementAddCount);
							Log.e("sx", "====" + cartItem.id2);
							Database.saveData(getActivity(), CartItem.class, cartItem);
						}
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Recomputes the grand total from the database. A single adds price × count, so "30" × 2 adds
	 * 60. A combo with a null price adds the sum of its children's prices × count; a combo with a
	 * stored price adds that price as it is, because the quantity handlers already store total ×
	 * count. A price that is not an integer string makes parseInt throw NumberFormatException,
	 * which is not caught here.
	 */
	private void setTotalPrice() {
		List list = null;
		try {
			list = Database.getDatas(getActivity(), CartItem.class,
					"member_id", LoginFragment.member_id);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		int price = 0;
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				CartItem cartItem = (CartItem) list.get(i);
				if (cartItem.type == 0) {
					price = price + Integer.parseInt(cartItem.price) * cartItem.supplementAddCount;
				} else {
					if (cartItem.price == null) {
						try {
							JSONArray jsonArray = new JSONArray(cartItem.groupJsonArray);

							if (jsonArray != null && jsonArray.length() > 0) {
								for (int j = 0; j < jsonArray.length(); j++) {
									JSONObject object = jsonArray.getJSONObject(j);
									// getInt throws JSONException for a child without an integer
									// price; the catch sits outside the loop, so later children of
									// that combo are skipped while those already added stay
									// counted.
									int child_price = object.getInt("price");
									// a combo added again only counts up (its price is set by plus and minus)
									price += child_price * cartItem.supplementAddCount;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
							// Example: children priced 50 and 20 at count 2 are stored as "140" by
							// the quantity handlers, and 140 is added here with no further
							// multiplying.
							price = price + Integer.parseInt(cartItem.price);
					}
				}
			}
		}
		// Written as "HKD" plus the integer, e.g. "HKD200".
		cart_order_total_price.setText("HKD" + price);
	}

	/**
	 * Rows for single products, recycled through the ViewHolder kept in the view tag. getItem
	 * returns null, so callers use the position to index normal_list.
	 */
	private class AppAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return normal_list != null && normal_list.size() > 0 ? normal_list.size() : 0;
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			final CartItem cartItem = normal_list.get(position);
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.cart_item, null);
				holder.order_num = (EditText) convertView.findViewById(R.id.order_num);
				holder.order_add = (ImageView) convertView.findViewById(R.id.order_add);
				holder.order_delete = (ImageView) convertView.findViewById(R.id.order_delete);
				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.textView9 = (TextView) convertView.findViewById(R.id.textView9);
				holder.imageView2 = (ImageView) convertView.findViewById(R.id.imageView2);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (cartItem != null) {
				// The count is shown in an editable field, and the add and delete buttons read
				// their starting value back from it.
				holder.order_num.setText("" + cartItem.supplementAddCount);
				holder.tv_name.setText("" + cartItem.name);
				holder.textView9.setText("HK$" + cartItem.price);
				String url = cartItem.mediaLib;
				// An image is requested only for a non-empty URL; placeholder and error resources
				// of 0 mean no default image is set.
				if (!url.isEmpty()) {
					AppController appController = AppController.getInstance();
					appController.getImageLoader().get(url,
							ImageLoader.getImageListener(holder.imageView2, 0, 0));
				}
			}

			// Listeners are attached again on every getView call, so a recycled row acts on the
			// cartItem at its current position.
			holder.order_add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!holder.order_num.getText().toString().isEmpty()) {
						// Text "2" becomes "3", and 3 is saved; text that is not a number makes
						// parseInt throw.
						holder.order_num.setText(Integer.parseInt(holder.order_num.getText().toString()) + 1+"");
						saveOrder(cartItem, Integer.parseInt(holder.order_num.getText().toString()), cartItem.price);
						setTotalPrice();
					}
				}
			});
			holder.order_delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!holder.order_num.getText().toString().isEmpty()) {
						// The count never drops below 1: at "1" the field stays "1" and 1 is saved
						// again.
						if (Integer.parseInt(holder.order_num.getText().toString()) > 1) {
							holder.order_num.setText(Integer.parseInt(holder.order_num.getText().toString()) - 1+"");
						} else {
							holder.order_num.setText("1");
						}
						saveOrder(cartItem, Integer.parseInt(holder.order_num.getText().toString()), cartItem.price);
						setTotalPrice();
					}
				}
			});
			return convertView;
		}

		class ViewHolder {
			EditText order_num;
			ImageView order_add;
			ImageView order_delete;
			TextView tv_name;
			TextView textView9;
			ImageView imageView2;
		}
	}



	/**
	 * Combo row that pairs a one-row SwipeMenuListView header (TempAdapter) with a child list
	 * (GroupChildAdapter). Every row shares the single creators instance, whose items are 100 dp
	 * wide, with cancel at index 0 and delete at index 1.
	 */
	private class CustomeListAdapter extends BaseAdapter {

		SwipeMenuCreator creators = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// create "open" item
				SwipeMenuItem openItem = new SwipeMenuItem(
						getActivity());
				// set item background
				openItem.setBackground(new ColorDrawable(Color.rgb(201, 201, 206)));
				// set item width
				openItem.setWidth(dp2px(100));
				// set item title
				openItem.setTitle(getString(R.string.settings_cancel));
				// set item title fontsize
				openItem.setTitleSize(18);
				// set item title font color
				openItem.setTitleColor(Color.WHITE);
				// add to menu
				menu.addMenuItem(openItem);

				// create "delete" item
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						getActivity());
				// set item background
				deleteItem.setBackground(new ColorDrawable(Color.rgb(249, 63, 37)));
				// set item width
				deleteItem.setWidth(dp2px(100));
				deleteItem.setTitle(getString(R.string.message_detele));
				deleteItem.setTitleSize(18);
				deleteItem.setTitleColor(Color.WHITE);
				// add to menu
				menu.addMenuItem(deleteItem);
			}
		};

		public CustomeListAdapter() {
		}

		@Override
		public int getCount() {
			return group_list != null && group_list.size() > 0 ? group_list.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {
			final CartItem cartItem = group_list.get(position);
			JSONArray jsonArray = null;
			// A null or empty groupJsonArray, or one that fails to parse, leaves jsonArray null,
			// which gives no child rows and a total of 0.
			if (cartItem != null && cartItem.groupJsonArray != null && !"".equals(cartItem.groupJsonArray)) {
				try {
					jsonArray = new JSONArray(cartItem.groupJsonArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			final Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = inflater.inflate(R.layout.cart_group_foot_item, null);
				holder.lv_cart_group_top = (SwipeMenuListView) convertView.findViewById(R.id.lv_cart_group_top);
				holder.cart_group_item = (ListView) convertView.findViewById(R.id.cart_group_item);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			// Sums the children's prices for one combo; here the catch sits inside the loop, so a
			// bad child is skipped and the loop goes on.
			int total_price = 0;
			if (jsonArray != null && jsonArray.length() > 0) {
				for (int i = 0; i < jsonArray.length(); i++) {
					try {
						JSONObject object = jsonArray.getJSONObject(i);
						int price = object.getInt("price");
						total_price += price;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}


			// A new child adapter and header adapter are made on every call, so a recycled row
			// always shows its current combo.
			GroupChildAdapter groupChildAdapter = new GroupChildAdapter(jsonArray);
			holder.cart_group_item.setAdapter(groupChildAdapter);
			CommonUtillity.setListViewHeightBasedOnChildren(holder.cart_group_item);
			TempAdapter tempAdapter = new TempAdapter(total_price, cartItem);
			holder.lv_cart_group_top.setAdapter(tempAdapter);
			holder.lv_cart_group_top.setMenuCreator(creators);
			holder.lv_cart_group_top.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
					switch (index) {
						case 1:
							deletOrder(cartItem);
							break;
					}
					return false;
				}
			});
			return convertView;
		}


		class Holder {
			SwipeMenuListView lv_cart_group_top;
			ListView cart_group_item;
		}
	}

	/**
	 * Combo rows for iv_cart_group. convertView is ignored and a new layout is inflated on each
	 * call, so every row gets its own SwipeLayout with no state carried over from another row.
	 */
	private class NewCustomeListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return group_list != null && group_list.size() > 0 ? group_list.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {
			final CartItem cartItem = group_list.get(position);
			JSONArray jsonArray = null;
			if (cartItem != null && cartItem.groupJsonArray != null && !"".equals(cartItem.groupJsonArray)) {
				try {
					jsonArray = new JSONArray(cartItem.groupJsonArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			View viewLay = inflater.inflate(R.layout.cart_group_foot_item_new, null);
			final SwipeLayout swipeLayout = (SwipeLayout) viewLay.findViewById(R.id.swipeLay);
			ListView cart_group_item = (ListView) viewLay.findViewById(R.id.cart_group_item);
			// One combo's unit price: the sum of its children's "price" values, e.g. 50 + 20 = 70.
			int total_price = 0;
			if (jsonArray != null && jsonArray.length() > 0) {
				for (int i = 0; i < jsonArray.length(); i++) {
					try {
						JSONObject object = jsonArray.getJSONObject(i);
						int price = object.getInt("price");

						total_price += price;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			// Final copy so the click listeners can capture the unit price.
			final int totalPrice = total_price;
			GroupChildAdapter groupChildAdapter = new GroupChildAdapter(jsonArray);
			cart_group_item.setAdapter(groupChildAdapter);
			CommonUtillity.setListViewHeightBasedOnChildren(cart_group_item);
			final EditText order_num_one = (EditText) swipeLayout.findViewById(R.id.order_num_one);
			final ImageView order_num_one_add = (ImageView) swipeLayout.findViewById(R.id.order_num_one_add);
			final ImageView order_num_one_delete = (ImageView) swipeLayout.findViewById(R.id.order_num_one_delete);
			final TextView textView39 = (TextView) swipeLayout.findViewById(R.id.textView39);
			final TextView cart_group_name = (TextView) swipeLayout.findViewById(R.id.cart_group_name);

			if (cartItem != null) {
				// A null price shows the unit total; a stored price is shown as is, because the
				// add and delete handlers store it already multiplied by the count.
				if (cartItem.price == null) {
					textView39.setText("HK$" + total_price);
				} else {
					textView39.setText("HK$" + cartItem.price);
				}
				order_num_one.setText("" + cartItem.supplementAddCount);
				cart_group_name.setText("" + cartItem.name);
			}
			order_num_one.setText("" + cartItem.supplementAddCount);
			cart_group_name.setText("" + cartItem.name);
			order_num_one_add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!order_num_one.getText().toString().isEmpty()) {
						order_num_one.setText("" + (Integer.parseInt(order_num_one.getText().toString()) + 1));

						// The price stored is unit total × new count as a string: unit 70 at count
						// 3 saves "210", and the label shows HK$210.
						saveOrder(cartItem, Integer.parseInt(order_num_one.getText().toString()), (totalPrice * Integer.parseInt(order_num_one.getText().toString())) + "");
						textView39.setText("HK$" + (totalPrice * Integer.parseInt(order_num_one.getText().toString())));
						setTotalPrice();
					}
				}
			});
			order_num_one_delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!order_num_one.getText().toString().isEmpty()) {
						// The floor is 1; at 1 the label is redrawn as one unit total and that
						// price is saved again.
						if (Integer.parseInt(order_num_one.getText().toString()) > 1) {
							order_num_one.setText("" + (Integer.parseInt(order_num_one.getText().toString()) - 1));
							textView39.setText("HK$" + (totalPrice * Integer.parseInt(order_num_one.getText().toString())));
						} else {
							order_num_one.setText("1");
							textView39.setText("HK$" + (totalPrice * Integer.parseInt(order_num_one.getText().toString())));
						}
						saveOrder(cartItem, Integer.parseInt(order_num_one.getText().toString()), (totalPrice * Integer.parseInt(order_num_one.getText().toString())) + "");
						setTotalPrice();
					}
				}
			});

			//set show mode.
			swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
			// Dragging from the right edge pulls out bottom_wrapper, which holds the cancel and
			// delete views.
			swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewById(R.id.bottom_wrapper));
			swipeLayout.findViewById(R.id.cancle).setBackgroundDrawable(new ColorDrawable(Color.rgb(201, 201,
					206)));
			swipeLayout.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancel only closes the swipe; no data changes.
					swipeLayout.close();
				}
			});
			swipeLayout.findViewById(R.id.delete).setBackgroundDrawable(new ColorDrawable(Color.rgb(249,
					63, 37)));
			swipeLayout.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Delete removes the combo by id2 and reloads the whole fragment.
					deletOrder(cartItem);
				}
			});
			return viewLay;
		}
	}

	/**
	 * Single-row header for a combo showing its name, count and price; price holds the unit sum of
	 * the children.
	 */
	private class TempAdapter extends BaseAdapter {

		int price;
		CartItem cartItem;

		public TempAdapter(int price, CartItem cartItem) {
			this.price = price;
			this.cartItem = cartItem;
		}

		@Override
		public int getCount() {
			// Always one row: the header of a single combo.
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder1;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.cart_group_top_item, null);
				holder1 = new ViewHolder();
				holder1.order_num_one = (EditText) convertView.findViewById(R.id.order_num_one);
				holder1.order_num_one_add = (ImageView) convertView.findViewById(R.id.order_num_one_add);
				holder1.order_num_one_delete = (ImageView) convertView.findViewById(R.id.order_num_one_delete);
				holder1.textView39 = (TextView) convertView.findViewById(R.id.textView39);
				holder1.cart_group_name = (TextView) convertView.findViewById(R.id.cart_group_name);
				holder1.textView25 = (TextView) convertView.findViewById(R.id.textView25);
				convertView.setTag(holder1);
			} else {
				holder1 = (ViewHolder) convertView.getTag();
			}

			if (cartItem != null) {
				if (cartItem.price == null) {
					holder1.textView39.setText("HK$" + price);
				} else {
					holder1.textView39.setText("HK$" + cartItem.price);
				}
				holder1.order_num_one.setText("" + cartItem.supplementAddCount);
				holder1.cart_group_name.setText("" + cartItem.name);
			}

			holder1.order_num_one_add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!holder1.order_num_one.getText().toString().isEmpty()) {
						holder1.order_num_one.setText("" + (Integer.parseInt(holder1.order_num_one.getText().toString()) + 1));
					}

					// With price 70 and the field at "1", the field becomes "2" and count 2 is
					// saved with price "140".
					saveOrder(cartItem, Integer.parseInt(holder1.order_num_one.getText().toString()), (price * Integer.parseInt(holder1.order_num_one.getText().toString())) + "");
					holder1.textView39.setText("HK$" + (price * Integer.parseInt(holder1.order_num_one.getText().toString())));
					setTotalPrice();
				}
			});
			holder1.order_num_one_delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!holder1.order_num_one.getText().toString().isEmpty()) {
						if (Integer.parseInt(holder1.order_num_one.getText().toString()) > 1) {
							holder1.order_num_one.setText("" + (Integer.parseInt(holder1.order_num_one.getText().toString()) - 1));
							holder1.textView39.setText("HK$" + (price * Integer.parseInt(holder1.order_num_one.getText().toString())));
						} else {
							holder1.order_num_one.setText("1");
							holder1.textView39.setText("HK$" + (price * Integer.parseInt(holder1.order_num_one.getText().toString())));
						}
					}
					// The floor is 1, so pressing delete at 1 still saves count 1 at price × 1.
					saveOrder(cartItem, Integer.parseInt(holder1.order_num_one.getText().toString()), (price * Integer.parseInt(holder1.order_num_one.getText().toString())) + "");
					setTotalPrice();
				}
			});
			return convertView;
		}

		class ViewHolder {
			EditText order_num_one;
			ImageView order_num_one_add;
			ImageView order_num_one_delete;
			TextView textView39;
			TextView cart_group_name;
			TextView textView25;
		}
	}

	/**
	 * One row for each element of a combo's JSON array, showing its name, price and image.
	 */
	private class GroupChildAdapter extends BaseAdapter {

		private JSONArray jsonArray;

		public GroupChildAdapter(JSONArray jsonArray) {
			this.jsonArray = jsonArray;
		}

		@Override
		public int getCount() {
			// A null array, from a missing or unparsable groupJsonArray, gives zero rows.
			return jsonArray != null && jsonArray.length() > 0 ? jsonArray.length() : 0;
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
			JSONObject object = null;
			try {
				// If the element can't be read, object stays null, no text is set, and a recycled
				// view keeps the content of its earlier row.
				object = jsonArray.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			final ChildHolderView holderView;
			if (view == null) {
				view = inflater.inflate(R.layout.cart_group_item, null);
				holderView = new ChildHolderView();
				holderView.cart_child_name = (TextView) view.findViewById(R.id.cart_child_name);
				holderView.cart_child_price = (TextView) view.findViewById(R.id.cart_child_price);
				holderView.cart_child_pic = (ImageView) view.findViewById(R.id.cart_child_pic);
				view.setTag(holderView);
			} else {
				holderView = (ChildHolderView) view.getTag();
			}

			if (object != null) {
				try {
					holderView.cart_child_name.setText("" + object.getString("name"));
					// Each child is shown at quantity "x 1", whatever the combo's count.
					holderView.cart_child_price.setText("HK$" + object.getString("price") + "    x 1");

					String url = object.getString("mediaLib");
					if (!url.isEmpty() && url != null) {
						AppController appController = AppController.getInstance();
						appController.getImageLoader().get(url,
								ImageLoader.getImageListener(holderView.cart_child_pic, R.drawable.cart_product_img1, 0));
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return view;
		}

		class ChildHolderView {
			TextView cart_child_name;
			TextView cart_child_price;
			ImageView cart_child_pic;
		}
	}

	/**
	 * Logs an analytics event with id2, then deletes every row matching id2 and the member.
	 * normal_list and group_list are not changed here, so the fresh fragment, which reloads in
	 * onCreate, is what shows the new contents.
	 */
	private void deletOrder(CartItem cartItem) {
		CommonUtillity.trackGoogleAnalytics(getActivity(), "Shopping_cart", "Order_deleteproduct", cartItem.id2, 0L);
		try {
			Database.deleteData1(getActivity(), CartItem.class, "id2", cartItem.id2, "member_id", LoginFragment.member_id);
			groupAdapterNew.notifyDataSetChanged();
			mAdapter.notifyDataSetChanged();
			// Passing false also sets the static flag to false, so the new instance sends no
			// request.
			Fragment fragment = newInstance(getActivity(), false);
			Fragment currentFragment = getActivity().getSupportFragmentManager()
					.findFragmentById(R.id.layout_cart);
			FragmentTransaction fragTrans = getActivity()
					.getSupportFragmentManager().beginTransaction();
			if (currentFragment != null)
				fragTrans.hide(currentFragment);
			// The instance was just created and never added, so in practice the replace branch
			// runs: the current fragment in layout_cart is hidden and the container is replaced.
			if (fragment != null) {
				if (fragment.isAdded()) {
				fragTrans.show(fragment).commit();
			}else{
					fragTrans.replace(R.id.layout_cart, fragment).commit();
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}


}
