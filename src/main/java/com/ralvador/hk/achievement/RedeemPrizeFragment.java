/*
 * Shows the member's redeemable medal prizes in a list and refreshes them from the server. The
 * list is first filled from the JSON array handed to newInstance, which travels through the
 * fragment arguments as a string. Each NotifyEvent posted on the EventBus then triggers LoadData,
 * which posts a request to the MemberPrize service and rebuilds the list from the reply. Both
 * paths keep only entries whose first memberPrizeList element carries an "id", and both replace
 * the shared dataArray before binding a fresh OrderChallengeAdapter. The adapter draws one row per
 * kept entry and sends a tap on a redeemable row to PriceActivity.
 */
package com.ralvador.hk.achievement;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralvador.hk.AbstractFragment;
import com.ralvador.hk.AppController;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.FontUtil;
import com.ralvador.hk.Utils.LogUtil;
import com.ralvador.hk.domain.NotifyEvent;
import com.ralvador.hk.taker.CommonUtillity;
import com.ralvador.hk.treatment.PriceActivity;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedeemPrizeFragment extends AbstractFragment implements
		View.OnClickListener {

	private LayoutInflater inflater;
	private TextView txtTitle;
	private TextView txtInbox;
	private ListView lv_redeem;
	private RelativeLayout layout_register;
	private FontUtil mFontUtil;
	private OrderChallengeAdapter orderChallengeAdapter;
	private String last_updated_time = "";

	/**
	 * Holds the filtered entries currently shown; setData and the network reply each replace it
	 * with a new array rather than appending to it.
	 */
	private JSONArray dataArray= new  JSONArray();


	/**
	 * Passes the array as its JSON text under the "dataArray" argument, since a Bundle cannot hold
	 * a JSONArray; a null or empty array sets no arguments, and setData then shows nothing.
	 */
	public static Fragment newInstance(Context context,JSONArray dataArray) {
		Fragment fragment = new RedeemPrizeFragment();

		if(dataArray !=null && dataArray.length()>0){
			Bundle bundle=new Bundle();
			bundle.putString("dataArray", dataArray.toString());
			fragment.setArguments(bundle);
		}

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered for the whole fragment lifetime, not just while the view exists, and paired
		// with the unregister in onDestroy so the default bus stops delivering events to this
		// fragment.
		EventBus.getDefault().register(this);
	}



	/**
	 * Each NotifyEvent posted on the default bus reloads the list from the server.
	 */
	@Subscribe
	public void onEventMainThread(NotifyEvent event) {
		LoadData();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(
				R.layout.fragment_achievement_redeem_prize, null);
		CommonUtillity.trackGoogleAnalytics(getActivity(), "My_Badge",
				"Click_redemption_tab", "", 0L);

		this.inflater = inflater;
		// initView must run before setData, because setData binds the adapter to the lv_redeem
		// found here.
		initView(root);

        setData();

		return root;
	}


	@TargetApi(19)
    private void setData() {


	    dataArray = new JSONArray(); // a new view lists the medals afresh
	    if(getArguments()!=null){
			String temp=getArguments().getString("dataArray");
			if(temp!=null){

                try {
                    JSONArray temparray=	new JSONArray(temp);

                    for(int i=0;i<temparray.length();i++){
                        JSONObject object=temparray.getJSONObject(i);

						// Example: an entry whose memberPrizeList is [{"id":7,...}] is kept, while
						// one with [{"name":...}] or with an empty list is dropped.
						if(object.has("memberPrizeList")){
							JSONArray memberPrizeList=object.getJSONArray("memberPrizeList");
							if(memberPrizeList!=null && memberPrizeList.length()>0 && memberPrizeList.getJSONObject(0)!=null){
								if(memberPrizeList.getJSONObject(0).has("id")){
									dataArray.put(object);
								}
							}
						}




                    }
                } catch (JSONException e) {
                    // A malformed entry ends the loop here, keeping the entries accepted before
                    // it.
                    e.printStackTrace();
                }
            }
        }



		// Only a non-empty result binds an adapter, so with nothing kept the fresh list stays
		// without one; the network path instead binds even an empty array.
		if(dataArray!=null && dataArray.length()>0){
			orderChallengeAdapter =	new OrderChallengeAdapter(getActivity(),dataArray);
			lv_redeem.setAdapter(orderChallengeAdapter);
		}

    }

    private void initView(View root) {
		txtTitle = (TextView) root.findViewById(R.id.txtTitle);
		txtInbox = (TextView) root.findViewById(R.id.txtInbox);

		lv_redeem = (ListView) root.findViewById(R.id.lv_redeem);

	}


	private void LoadData() {
		// Builds the body {"request":{"apikey":123,"FWtoken":<app token>,"data":{}}}; the catch
		// below only satisfies the checked JSONException.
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

		LogUtil.w("刷新获取奖章数据", total.toString());

		String loginUrl = "https://app.healthservice.example/AppWS/WCFService.svc/Get/MemberPrize";

		// Passing a non-null body makes Volley send this as a POST, and both listeners are called
		// on the main thread.
		JsonObjectRequest jsonObjReq = new JsonObjectRequest(loginUrl, total,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// The reply can arrive after the fragment is detached; returning early
						// keeps getActivity() and getString() from being used without a host.
						if (!isAdded()) return;
						closeLoading();
						Log.e("/Get/MemberPrize", response.toString());

						CommonUtillity.isTokenFailure(getActivity(), response);
						if (CommonUtillity.requestSuccess(response)) {

							JSONObject responseJSONObject;
							try {
								if(response.has("response")){
									responseJSONObject=response.getJSONObject("response");
									if (responseJSONObject.has("data")) {
										JSONArray all = responseJSONObject.getJSONArray("data");
										dataArray = new JSONArray(); // the earned medals (their prize has an id), as setData lists them
										for (int k = 0; k < all.length(); k++) {
											// optJSONArray yields null for an entry without
											// memberPrizeList, so such entries are skipped here
											// instead of aborting the loop as getJSONArray does in
											// setData.
											JSONArray prizes = all.getJSONObject(k).optJSONArray("memberPrizeList");
											if (prizes != null && prizes.length() > 0 && prizes.getJSONObject(0).has("id")) {
												dataArray.put(all.getJSONObject(k));
											}
										}
										// Binds even when nothing was kept, which empties the
										// list; an exception inside the loop is caught below and
										// leaves the previous adapter in place.
										lv_redeem.setAdapter(new OrderChallengeAdapter(getActivity(), dataArray));

									}

								}

							} catch (Exception e) {
								e.printStackTrace();
							}


						} else {
							// A reply that requestSuccess rejects shows the same network-error
							// toast as a transport failure.
							Toast.makeText(getActivity(),
									getString(R.string.net_error),
									Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						if (!isAdded()) return;
						closeLoading();
						Toast.makeText(getActivity(),
								(getString(R.string.net_error)),
								Toast.LENGTH_SHORT).show();
						Log.e("/Get/MemberPrize", "error", error);
					}
				});

		// 重试机制
		jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20000,
				0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// The policy above waits up to 20000 ms with zero retries, so a timeout reaches
		// onErrorResponse after a single attempt.
		AppController.getInstance().addToRequestQueue(jsonObjReq,
				"/Get/MemberPrize");
	}


	@Override
	public void onClick(View view) {
		view.getId();
	}

	/**
	 * Binds one row per kept entry; getItem and getItemId carry no data, so clicks are wired on
	 * each row inside getView rather than through the ListView.
	 */
	private class OrderChallengeAdapter extends BaseAdapter {

		private JSONArray array;
		private Context context;
		private LayoutInflater mInflater;

		public OrderChallengeAdapter(Context context, JSONArray array) {
			this.array = array;
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// A null array counts as empty.
			return array != null ? array.length() : 0;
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

			ViewHolder viewHolder = null;

			// Rows are recycled: a new row caches its child views in a ViewHolder tag, and a
			// reused one reads them back from it.
			if (view == null) {
				viewHolder = new ViewHolder();
				view = mInflater.inflate(
						R.layout.fragment_achievement_redeem_prize_item, null);

				viewHolder.layout_register = (RelativeLayout) view
						.findViewById(R.id.layout_register);
				viewHolder.iv_count_percent = (ImageView) view
						.findViewById(R.id.iv_count_percent);
				viewHolder.tx_createdAt = (TextView) view
						.findViewById(R.id.tx_createdAt);
				viewHolder.tx_prizeName = (TextView) view
						.findViewById(R.id.tx_prizeName);
				viewHolder.tx_redeemedCount = (TextView) view
						.findViewById(R.id.tx_redeemedCount);

				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();

			}

			try {
				JSONObject object=array.getJSONObject(i);
				if(object.has("memberPrizeList")){
					JSONArray memberPrizeList=object.getJSONArray("memberPrizeList");
					if(memberPrizeList!=null && memberPrizeList.length()>0){
						// Every prize in the list writes to the same row views in turn, so where
						// several prizes carry a field, the last one's value is what shows.
						for (int j = 0; j < memberPrizeList.length(); j++) {
							final JSONObject temp=memberPrizeList.getJSONObject(j);
							if(temp!=null){
								if(temp.has("id")){
								}

								if(temp.has("name")){
									viewHolder.tx_prizeName.setText(temp.getString("name"));
								}

								if(temp.has("prizeType")){}
								if(temp.has("prizeName")){}

								if(temp.has("redeemedCount")){}
								
								if(temp.has("createdAt")){
									viewHolder.tx_createdAt.setText(CommonUtillity.dateFormat(temp.getString("createdAt")));
								}

								if(temp.has("redeemedAt")){}

								if(temp.has("mediaLib")){
									JSONArray mediaLib=temp.getJSONArray("mediaLib");
									// Only the first media item's url is loaded; the two zeros
									// give the listener no placeholder or error image.
									if(mediaLib!=null && mediaLib.getJSONObject(0)!=null){
										if(mediaLib.getJSONObject(0).has("url")){
											String url=mediaLib.getJSONObject(0).getString("url");
											AppController.getInstance().getImageLoader()
													.get(url, ImageLoader.getImageListener(viewHolder.iv_count_percent,0,0));

										}
									}
								}

								// Example: a redeemedCount of 3 shows as 你已換領數3次.
								if(temp.has("redeemedCount")){
									viewHolder.tx_redeemedCount.setText("你已換領數"+temp.getString("redeemedCount")+"次");
								}
								if(temp.optString("allowToRedeemType").equals("true")){ // without it the row is not redeemable either
										// optString turns both the string "true" and the boolean
										// true into "true", and a missing key into "", so only
										// those two values make the row redeemable.
										viewHolder.layout_register.setBackgroundResource(R.drawable.product_info_lable_green);
										viewHolder.layout_register.setVisibility(View.VISIBLE);
										viewHolder.layout_register.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View view) {
												// 换领
												try {
													// temp is copied through its JSON text before
													// reading; a missing prizeId or prizeName throws,
													// the catch swallows it and no activity starts.
													JSONObject priceoObject=new JSONObject(temp.toString());
													String prizeId=priceoObject.getString("prizeId");

													CommonUtillity.trackGoogleAnalytics(getActivity(),"Badge_Redemption",
															"Click_redeem", prizeId + "", 0L);

													Intent intent = new Intent();
													intent.putExtra("prizeId", priceoObject.getString("prizeId"));
													intent.putExtra("prizeName", priceoObject.getString("prizeName"));
													intent.setClass(getActivity(), PriceActivity.class);
													startActivity(intent);
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
										});
									}else{
										viewHolder.layout_register.setVisibility(View.VISIBLE);

										viewHolder.layout_register.setBackgroundResource(R.drawable.gray_corner_stroke);
										// Clearing the listener matters because a recycled row may
										// still carry the redeem listener of the entry it showed
										// before.
										viewHolder.layout_register.setOnClickListener(null);
									}

							}
						}
					}
				}

			}catch (Exception e){
				// Any error while binding leaves the row with whatever was set before the failure,
				// and the row is still returned.
				e.printStackTrace();
			}

			return view;
		}

		class ViewHolder {
			RelativeLayout layout_register;
			ImageView iv_count_percent;
			TextView tx_createdAt;
			TextView tx_prizeName;
			TextView tx_redeemedCount;


		}
	}


}
