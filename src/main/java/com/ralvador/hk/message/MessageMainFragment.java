/*
 * Shows the signed-in member's inbox as a swipeable list. It uses the InboxesItem list cached on
 * MainFragment, or fetches the inbox from the server when that list is empty; fetched rows are
 * stored in the local database and read back from it. initListView then builds an AppAdapter and a
 * two-item swipe menu whose second item calls delete, which asks the server to remove the message
 * and then drops the row from the adapter and the database. Tapping a row marks it read, saves it,
 * posts a ReadEvent and opens MessageDetailFragment inside R.id.message_main. Read state and the
 * last server time live in SPUtils preferences.
 */
package com.ralvador.hk.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralvador.hk.AbstractFragment;
import com.ralvador.hk.AppController;
import com.ralvador.hk.MainFragmentActivity;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.FontUtil;
import com.ralvador.hk.Utils.FragmentHelper;
import com.ralvador.hk.Utils.SPUtils;
import com.ralvador.hk.Utils.TraceUtil;
import com.ralvador.hk.dbdata.Database;
import com.ralvador.hk.dbdata.InboxesItem;
import com.ralvador.hk.domain.ReadEvent;
import com.ralvador.hk.login.LoginFragment;
import com.ralvador.hk.main.MainFragment;
import com.ralvador.hk.taker.CommonUtillity;
import com.ralvador.hk.tools.xlistview.SwipeMenu;
import com.ralvador.hk.tools.xlistview.SwipeMenuCreator;
import com.ralvador.hk.tools.xlistview.SwipeMenuItem;
import com.ralvador.hk.tools.xlistview.SwipeMenuListView;
import com.ralvador.hk.view.HtmlTagHandler;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageMainFragment extends AbstractFragment implements
		View.OnClickListener {

	private TextView txtTitle;
	private String last_updated_time = "";
	/**
	 * Last read flag written to the "isRead" preference and posted in a ReadEvent: 0 after opening
	 * or deleting an item whose status is 1, and 1 otherwise.
	 */
	private int isRead = 0;

	private LayoutInflater inflater;
	private FontUtil mFontUtil;
	private TextView txtInbox;

	private SwipeMenuListView lv_message;
	private AppAdapter mAdapter;

	private SharedPreferences sharedPreferences;
	/**
	 * Mirrors the global "isFirst" preference, which initListView sets to true on its first run.
	 */
	boolean isFirst = false;

	public static Fragment newInstance(Context context) {
		Fragment f = new MessageMainFragment();
		return f;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup viewGroup = (ViewGroup) inflater.inflate(
				R.layout.fragment_message_main, null);

		this.inflater = inflater;
		initView(viewGroup);
		setListener();

		TraceUtil.sendScreenToAnalytics(mApp, "Inbox_Listing");
		// A non-empty cached list is shown at once and an empty one starts the network fetch. A
		// null one sets no adapter, so the list stays blank.
		try {
			if (null != MainFragment.messageLists) {
				if (MainFragment.messageLists.size() > 0) {
					initListView();
				} else {
					initData();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return viewGroup;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Hides the activity's bottom tab while this screen is in front; onDestroy shows it again,
		// so the two calls pair across the fragment's lifetime.
		if (getActivity() instanceof MainFragmentActivity) {
			((MainFragmentActivity) getActivity()).ShowBottomTab(false);
		}
	}

	@Override
	public void onDestroy() {
		if (getActivity() instanceof MainFragmentActivity) {
			((MainFragmentActivity) getActivity()).ShowBottomTab(true);
		}
		super.onDestroy();
	}

	private void initView(View viewGroup) {
		txtTitle = (TextView) viewGroup.findViewById(R.id.txtTitle);
		txtInbox = (TextView) viewGroup.findViewById(R.id.txtInbox);
		lv_message = (SwipeMenuListView) viewGroup
				.findViewById(R.id.lv_message);

	}

	private void initData() {

		showLoading();

		// Server time saved from the previous successful fetch, keyed by login_id so each login
		// keeps its own marker; it is sent as lastModifiedAt and is an empty string before any
		// fetch.
		String requestTime = SPUtils
				.get(getActivity(), "serverTime" + LoginFragment.login_id, "")
				.toString();
		if (requestTime == null)
			requestTime = "0001-01-01 00:00:00";

		// messageList holds the raw JSON objects from this fetch; clearing it first means its size
		// after the response tells whether anything arrived.
		MainFragment.messageList.clear();

		// Body shape: {"request": {"apikey", "FWtoken", "lastModifiedAt", "data": {}}}.
		JSONObject httpParams_service = new JSONObject();
		JSONObject httpParams_request = new JSONObject();
		JSONObject httpParams_data = new JSONObject();
		try {
			httpParams_request.put("apikey", 123);
			httpParams_request.put("FWtoken", CommonUtillity.APP_TOKEN);

			httpParams_request.put("lastModifiedAt", requestTime);
			httpParams_request.put("data", httpParams_data);
			httpParams_service.put("request", httpParams_request);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JsonObjectRequest jsonObjReq = new JsonObjectRequest(
				"https://api.example/WebService/WCFService.svc/Get/Inbox", httpParams_service,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {

						Log.e("/Get/Inbox", response.toString());

						// Only a response accepted by requestSuccess is parsed; any other falls
						// through to the size check below, which with the cleared list just closes
						// the loader.
						if (CommonUtillity.requestSuccess(response)) {

							try {
								if (response.has("response")) {
									JSONObject responseJSONObject = response
											.getJSONObject("response");

									if (responseJSONObject
											.has("serverTime")) {
										Log.e("getString(serverTime)",
												responseJSONObject
														.getString("serverTime"));
										// Stores the new server time under the same per-login key,
										// so the next initData call sends it.
										SPUtils.put(
												getActivity(),
												"serverTime"
														+ LoginFragment.login_id,
												responseJSONObject
														.getString("serverTime"));
									}
									if (responseJSONObject
											.has("data")) {
										JSONArray data = responseJSONObject
												.getJSONArray("data");

										// Expected shape is response.data[0].inboxes as an array
										// of message objects; any other shape adds nothing and
										// leaves messageList empty.
										if (data != null && data.length() > 0
												&& data.getJSONObject(0) != null
												&& data.getJSONObject(0).has(
														"inboxes")) {
											JSONArray inboxes = data
													.getJSONObject(0)
													.getJSONArray(
															"inboxes");
											if (inboxes != null
													&& inboxes.length() > 0) {
												for (int i = 0; i < inboxes
														.length(); i++) {
													JSONObject temp = inboxes
															.getJSONObject(i);
													if (temp != null) {
														// Each object is kept raw in messageList and also
														// written to the local database through
														// setInboxesSqlData.
														MainFragment.messageList
																.add(temp);

														CommonUtillity
																.setInboxesSqlData(
																		temp,
																		getActivity());
													}

												}
												// After all rows are written, messageLists is
												// reloaded from the database using the member_id
												// column and the current member_id, so it holds
												// InboxesItem rows rather than the JSON objects just
												// received.
												MainFragment.messageLists = Database.getDatasDate1(getActivity(), InboxesItem.class, "member_id", LoginFragment.member_id);
											}
										}
									}
								} else {
									// A successful status with no "response" object shows the
									// network error toast.
									Toast.makeText(getActivity(),
											getString(R.string.net_error),
											Toast.LENGTH_SHORT).show();
									closeLoading();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						// The decision uses messageList (this fetch's objects), while initListView
						// displays messageLists (the database rows).
						if (MainFragment.messageList.size() > 0) {
							initListView();
						} else {
							closeLoading();
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("/Get/Inbox", "error", error);
						closeLoading();
					}
				});
		// 20 second timeout and zero retries, so a slow request fails once into onErrorResponse,
		// which only closes the loader.
		jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20 * 1000,
				0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		AppController.getInstance()
				.addToRequestQueue(jsonObjReq, "/Get/Inbox");
	}

	private void initListView() {
		List list = new ArrayList();
		String memberId = SPUtils.get(getActivity(), "member_id"
				+ LoginFragment.login_id, "").toString();
		// On the first run ("isFirst" still false) every cached item is copied without filtering,
		// then true is saved. Later runs keep only items whose member_id equals
		// LoginFragment.member_id. Unlike serverTime, this key has no login suffix.
		isFirst = (Boolean) SPUtils.get(getActivity(), "isFirst", isFirst);
		if (isFirst == false) {
			for (int i = 0; i < MainFragment.messageLists.size(); i++) {

				list.add(MainFragment.messageLists.get(i));
			}

			isFirst = true;
			SPUtils.put(getActivity(), "isFirst", isFirst);
		} else {
			for (int j = 0; j < MainFragment.messageLists.size(); j++) {
				InboxesItem inboxesItem = (InboxesItem) MainFragment.messageLists.get(j);

				if (inboxesItem.member_id.equals(LoginFragment.member_id)) {

					list.add(MainFragment.messageLists.get(j));
				}
			}
		}

		// The adapter also acts as the row click listener.
		mAdapter = new AppAdapter(getActivity(), list);
		lv_message.setAdapter(mAdapter);
		lv_message.setOnItemClickListener(mAdapter);

		// create a MenuCreator
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// Index 0 is the grey cancel item and index 1 the red delete item; onMenuItemClick
				// depends on this order.
				SwipeMenuItem openItem = new SwipeMenuItem(getActivity());
				openItem.setBackground(new ColorDrawable(Color.rgb(201, 201,
						206)));
				// 120 dp becomes pixels for the current screen density through dp2px.
				openItem.setWidth(dp2px(120));
				openItem.setTitle(getString(R.string.settings_cancel));
				openItem.setTitleSize(18);
				openItem.setTitleColor(Color.WHITE);
				menu.addMenuItem(openItem);

				SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
				deleteItem.setBackground(new ColorDrawable(Color.rgb(249, 63,
						37)));
				deleteItem.setWidth(dp2px(120));
				deleteItem.setTitle(getString(R.string.message_detele));
				deleteItem.setTitleSize(18);
				deleteItem.setTitleColor(Color.WHITE);
				menu.addMenuItem(deleteItem);
			}
		};
		lv_message.setMenuCreator(creator);

		lv_message
				.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(int position, SwipeMenu menu,
							int index) {
						// Only index 1 (delete) acts; index 0 (cancel) does nothing here.
						switch (index) {
						case 1:
							delete(position);
							break;
						default:
							break;
						}

						return false;
					}
				});

		// Closes the loader for both paths, the direct cached one from onCreateView and the one
		// after a fetch.
		closeLoading();

	}

	/**
	 * Takes the row at an adapter position, sends its id2 as inboxId to the delete endpoint, and
	 * only on a successful response removes the row, posts the read flag, deletes the database row
	 * and shows a success toast.
	 */
	private void delete(final int position) {
		try {

			// the position refers to the adapter's (possibly filtered) list
			final InboxesItem item = (InboxesItem) mAdapter.list
					.get(position);
			if (item != null) {
				final String ID = item.id2;
				showLoading();

				JSONObject httpParams_service = new JSONObject();
				JSONObject httpParams_request = new JSONObject();
				JSONObject httpParams_data = new JSONObject();
				try {
					httpParams_request.put("apikey", 123);
					httpParams_request.put("FWtoken", CommonUtillity.APP_TOKEN);
					httpParams_data.put("inboxId", ID);
					httpParams_request.put("data", httpParams_data);
					httpParams_service.put("request", httpParams_request);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				JsonObjectRequest jsonObjReq = new JsonObjectRequest(
						"https://api.example/WebService/WCFService.svc/Delete/Inbox",
						httpParams_service,
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {

								Log.e("/Delete/Inbox", response.toString());

								if (CommonUtillity.requestSuccess(response)) {
									mAdapter.deleteItem(position);
									CommonUtillity
											.trackGoogleAnalytics(
													getActivity(),
													"Inbox",
													"Remove_content_inbox",
													ID, 0);

									try {
										// Same rule as onItemClick: deleting an item with status 1
										// posts 0, and any other status posts 1.
										if (item.status == 1) {
											isRead = 0;
											SPUtils.put(getActivity(), "isRead",
													isRead);
											EventBus.getDefault().post(
													new ReadEvent(isRead));
										} else {
											isRead = 1;
											SPUtils.put(getActivity(), "isRead",
													isRead);
											EventBus.getDefault().post(
													new ReadEvent(isRead));
										}

										try {
											// Removes the local row by id2 only after the server
											// confirms; a failure here is logged and the success
											// toast still shows.
											Database.deleteData(
													getActivity(),
													InboxesItem.class,
													"id2", ID);
										} catch (Exception e) {
											e.printStackTrace();
										}

									} catch (Exception e) {
										e.printStackTrace();
									}

									Toast.makeText(getActivity(),
											getString(R.string.delete_success),
											Toast.LENGTH_SHORT).show();

								} else {
									// A rejected response keeps the row and shows the network
									// error toast.
									Toast.makeText(getActivity(),
											getString(R.string.net_error),
											Toast.LENGTH_SHORT).show();
								}
								closeLoading();
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								Log.e("/Delete/Inbox", "error", error);
								closeLoading();
							}
						});
				jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20 * 1000,
						0,
						DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
				AppController.getInstance().addToRequestQueue(jsonObjReq,
						"/Delete/Inbox");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Converts dp to pixels with the display density; for example, 120 dp at density 2.0 gives
	 * 240.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}

	private void setListener() {

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

	}

	/**
	 * Binds InboxesItem rows to message_item views and handles taps on them; its list is a copy
	 * built by initListView, so removals here don't touch MainFragment.messageLists.
	 */
	class AppAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

		private LayoutInflater mInflater;
		private List list = new ArrayList();
		private int selectedPosition = -1;// 选中的位置
		private int num = 0;
		private boolean status = false;
		private Context context;
		boolean isFirst = false;
		/**
		 * Every tapped position, duplicates included, in tap order; the whole list is written to
		 * the "selectStatus" preference on each tap.
		 */
		private List<Integer> selectStatus = new ArrayList<Integer>();
		private List<Integer> statuss = new ArrayList<Integer>();

		public AppAdapter(Context c, List list) {
			context = c;
			this.list = list;
			mInflater = LayoutInflater.from(context);
		}

		public void Selection(int position) {

			selectedPosition = position;

			selectStatus.add(selectedPosition);
			SPUtils.put(getActivity(), "selectStatus", selectStatus);

		}

		/**
		 * Removes only from this adapter's list and redraws; callers must pass a position valid
		 * for this list.
		 */
		public void deleteItem(int index) {
			list.remove(index);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		/**
		 * Rows are read straight from list in this class instead of through getItem.
		 */
		@Override
		public ApplicationInfo getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids shift when a row is deleted.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// New rows inflate message_item and cache their child views in a ViewHolder tag;
			// recycled rows reuse that holder.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.message_item, null);
				holder = new ViewHolder();
				holder.iv_head = (ImageView) convertView
						.findViewById(R.id.iv_head);

				holder.tx_name = (TextView) convertView
						.findViewById(R.id.tx_name);

				holder.tx_title = (TextView) convertView
						.findViewById(R.id.tx_title);

				holder.tx_content = (TextView) convertView
						.findViewById(R.id.tx_content);
				holder.tx_date = (TextView) convertView
						.findViewById(R.id.tx_date);
				holder.hah = (LinearLayout) convertView.findViewById(R.id.hah);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			InboxesItem item = (InboxesItem) list.get(position);

			// Status 0 (unread) gets a light gray background and any other status white; this is
			// set on every bind because recycled views keep the previous row's background.
			if (item.status == 0) {
				holder.hah.setBackgroundResource(R.color.light_gray);
			} else {
				holder.hah.setBackgroundResource(R.color.white);
			}

			if (item != null) {
				String id2 =item.id2;
				if (null != item.senderName) {
					holder.tx_name.setText(item.senderName);
				}
				if (null != item.subject) {
					holder.tx_title.setText(item.subject);
				}

				if (null != item.message) {
					// The message is HTML, rendered with HtmlTagHandler handling tags the
					// framework parser passes to it.
					holder.tx_content.setText(Html.fromHtml(item.message, null,
							new HtmlTagHandler()));
				}
				if (null != item.date) {
					holder.tx_date.setText(CommonUtillity.dateFormat(item.date));
				}
				// Volley's ImageLoader loads the avatar into iv_head; the 0 resource ids mean no
				// placeholder or error image is set.
				if (null != item.avatar) {
					AppController.getInstance()
							.getImageLoader()
							.get(item.avatar,
									ImageLoader.getImageListener(
											holder.iv_head, 0, 0));
				}
			}
			return convertView;
		}

		class ViewHolder {
			ImageView iv_head;
			TextView tx_name;
			TextView tx_title;
			TextView tx_content;
			TextView tx_date;
			LinearLayout hah;
		}

		/**
		 * Handles a tap in order: records the position, sets the read flag and the item's status,
		 * saves the item in the background, redraws, logs an analytics event, then opens the
		 * detail screen. Any exception is logged.
		 */
		public void onItemClick(AdapterView<?> arg0, View arg1,
				final int position, long id) {
			try {
				Selection(position);

				InboxesItem item = (InboxesItem) list.get(position);
				String id2 = "";
				if (item != null) {
					id2 =  item.id2;
				}

				// An item already read (status 1) posts 0. Any other is set to status 1 in memory
				// before posting 1, so the background save and the redraw both see it as read.
				if (item.status == 1) {
					isRead = 0;
					SPUtils.put(context, "isRead", isRead);
					EventBus.getDefault().post(new ReadEvent(isRead));
				} else {
					isRead = 1;
					item.status = 1;
					SPUtils.put(context, "isRead", isRead);
					EventBus.getDefault().post(new ReadEvent(isRead));
				}

				// The database save runs off the main thread; it reads list.get(position) when it
				// runs, not when the tap happened.
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							Database.saveData(getActivity(), InboxesItem.class,
									(InboxesItem) list.get(position));
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}).start();

				// Redraws so the tapped row's background turns white.
				notifyDataSetChanged();

				CommonUtillity.trackGoogleAnalytics(getActivity(), "Inbox",
						"Click_content_inbox", id2, 0);

				Fragment fragment = MessageDetailFragment.newInstance(
						getActivity(), item);
				// Uses the arguments bundle made by MessageDetailFragment.newInstance and adds
				// this fragment's "name" argument; a null bundle throws and lands in the catch
				// below.
				Bundle bundle = fragment.getArguments();
				bundle.putString("name", getArguments().getString("name"));
				fragment.setArguments(bundle);
				// The detail screen opens as a child fragment in the R.id.message_main container.
				FragmentHelper.fragmentStartChildFragmentByLayoutID(
						getActivity(), fragment, R.id.message_main);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

}
