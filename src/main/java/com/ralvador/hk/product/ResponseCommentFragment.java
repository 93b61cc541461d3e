/*
 * Shows one review, passed in as a JSON string, with its author, avatar, text, date and replies,
 * and lets the user post a reply to it. Sending builds a request envelope with the supplement id,
 * the review's id as parentId and the text, then posts it through Volley. On success, refresh
 * prepends a locally built reply to the adapter, raises responseCount and updates the count text,
 * and a "refreshLeaveMessage" broadcast is sent. A loading indicator is shown before the request
 * and closed in each callback path.
 */
package com.ralvador.hk.product;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.ralvador.hk.Utils.TraceUtil;
import com.ralvador.hk.taker.CommonUtillity;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseCommentFragment extends AbstractFragment implements View.OnClickListener { 
	private LinearLayout layout_FatLastUpdate;
	private TextView txtTitle;
	private ViewPager vpHealthBlind;
	private FontUtil mFontUtil;
	private TextView tx_name,tx_type,tx_content,tx_date,tx_response,tx_send;
	private ImageView iv_head;
	private ListView lv_response_comment;
	private AppAdapter mAdapter;
	private EditText edit_respone_content;
	/**
	 * The parsed review; its "id" becomes parentId for replies.
	 */
	private JSONObject object;
	/**
	 * Sent as supplementId and parentId; if the arguments lack them they stay null, and org.json's
	 * put with a null value leaves the key out of the request.
	 */
	private String groupsupplementId,parentId;
	/**
	 * Starts at the number of replies in the review and is the only source for the count text
	 * after a post.
	 */
	private int responseCount;
	
	/**
	 * The JSONObject is stored as its string form because a Bundle cannot hold it;
	 * groupsupplementId is only stored when non-empty, so initView sees null otherwise.
	 */
	public static Fragment newInstance(Context context, String groupsupplementId, JSONObject object) {
		Fragment f = new ResponseCommentFragment();
		Bundle b = new Bundle();
		if(object != null){
			b.putString("object", object.toString());
		}
		if(groupsupplementId != null && !groupsupplementId.equals("")){
			b.putString("groupsupplementId",groupsupplementId);
		}
		f.setArguments(b);
		return f;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_response_comment, null);
		TraceUtil.sendScreenToAnalytics((AppController)getActivity().getApplication(), "Product_WOM_Details");
		initView(root);
		setListener();
		return root;
	}

	private void initView(ViewGroup root) {
		tx_name = (TextView) root.findViewById(R.id.tx_name);
		tx_type= (TextView) root.findViewById(R.id.tx_type);
		tx_content= (TextView) root.findViewById(R.id.tx_content);
		tx_date= (TextView) root.findViewById(R.id.tx_date);
		tx_response= (TextView) root.findViewById(R.id.tx_response);
		iv_head= (ImageView) root.findViewById(R.id.iv_head);
		lv_response_comment= (ListView) root.findViewById(R.id.lv_response_comment);
		tx_send= (TextView) root.findViewById(R.id.tx_send);
		edit_respone_content= (EditText) root.findViewById(R.id.edit_respone_content);
		// A JSON error stops the rest of the block, so later fields such as parentId and
		// groupsupplementId may stay unset; the exception is only printed.
		try {
			if(getArguments() != null){
				if(getArguments().getString("object") != null){
					object = new JSONObject(getArguments().getString("object"));
					if(object.has("mediaLib")){
						JSONArray mediaLib = object.getJSONArray("mediaLib");
						// Only the first mediaLib entry is used, and only if it has a url.
						if(mediaLib.length() > 0 && mediaLib.getJSONObject(0).has("url")){
							String url = mediaLib.getJSONObject(0).getString("url");
							ImageLoader imageLoader= AppController.getInstance().getImageLoader(); 
							imageLoader.get(url, ImageLoader.getImageListener(iv_head, 0, 0));
						}
					}
					if(object.has("memberName")){
						tx_name.setText(object.getString("memberName"));
					}
					if(object.has("memberTitle")){
						tx_type.setText(object.getString("memberTitle"));
					}
					if(object.has("comment")){
						tx_content.setText(object.getString("comment"));
					}
					if(object.has("date")){
						tx_date.setText(CommonUtillity.dateFormat(object.getString("date")));
					}
					if(object.has("replyReplies")){
						JSONArray replyReplies = object.getJSONArray("replyReplies");
						if(replyReplies != null && replyReplies.length() > 0){
							// e.g. three replies give "3" followed by the response_count string; a
							// present but empty array shows "0".
							tx_response.setText(replyReplies.length() + getString(R.string.response_count));
							responseCount = replyReplies.length();
						} else {
							tx_response.setText("0" + getString(R.string.response_count));
							responseCount = 0;
						}
						setListView(replyReplies);
					} else {
						// Without replyReplies an empty adapter is still made so refresh can add
						// to it; the count text is not set in this case.
						setListView(new JSONArray());
					}
					if(object.has("id")){
						parentId = object.getString("id");
					}
				}
				if(getArguments().getString("groupsupplementId") != null){
					groupsupplementId = getArguments().getString("groupsupplementId");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setListView(JSONArray replyReplies) {
		mAdapter = new ResponseCommentFragment.AppAdapter(getActivity(),replyReplies);
		lv_response_comment.setAdapter(mAdapter);
		// Called after setAdapter so the ListView height matches the rows just supplied.
		CommonUtillity.setListViewHeightBasedOnChildren(lv_response_comment);
		
	}
	private void initFont() {
		mFontUtil = new FontUtil();
		txtTitle.setTypeface(mFontUtil.getDefaultAPPText(getActivity()));
	}

	private void setListener() {		
		tx_send.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {		
			case R.id.tx_send:
				goSendMessage();
				break;
			default:
				break;
		}
	}

	private void goSendMessage() {
		final String comment =  edit_respone_content.getText().toString();
		
		// Whitespace-only text counts as empty and is rejected with a toast.
		if (comment.trim().length() <= 0 ) {
			Toast.makeText(getActivity(), getString(R.string.please_full_comment), Toast.LENGTH_SHORT).show();
		} else {
			showLoading();
			JSONObject total = new JSONObject();
			JSONObject request = new JSONObject();
			JSONObject data = new JSONObject();
			try {
				// Body shape is {"request": {"apikey", "FWtoken", "data": {"supplementId",
				// "parentId", "comment"}}}.
				request.put("apikey", 123);
				request.put("FWtoken", CommonUtillity.APP_TOKEN);
				data.put("supplementId", groupsupplementId);
				data.put("parentId", parentId);
				data.put("comment", comment);
				request.put("data", data);
				total.put("request", request);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// With a non-null JSON body, this Volley constructor sends a POST.
			JsonObjectRequest jsonObjReq = new JsonObjectRequest("https://app.health-shop.example/WebService/WCFService.svc/Update/SupplementReview", total,
					new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								// If the fragment is no longer attached, only the loading
								// indicator is closed and the UI steps that need getActivity are
								// skipped.
								if (!isAdded()) {
									closeLoading();
									return;
								}
								Log.e("LeaveMessage", response.toString());
								// CommonUtillity.requestSuccess decides success; any other reply
								// shows net_error and keeps the typed text.
								if(CommonUtillity.requestSuccess(response)){
									Toast.makeText(getActivity(),getString(R.string.leavemessage_success), Toast.LENGTH_SHORT).show();
									// The new reply is shown locally first, then the broadcast
									// lets registered receivers reload their own data.
									refresh(comment);
									Intent intent = new Intent();
									intent.setAction("refreshLeaveMessage");
									getActivity().sendBroadcast(intent);
								} else {
									Toast.makeText(getActivity(),getString(R.string.net_error), Toast.LENGTH_SHORT).show();
								}
									closeLoading();
								
							}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// A network error is only logged; no toast is shown and the typed text
							// stays in the box.
							Log.e("LeaveMessage", "error", error);
							closeLoading();
						}
					});
			// Adding request to request queue
			jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));   
			AppController.getInstance().addToRequestQueue(jsonObjReq, "/Update/SupplementReview");
			
		}
	} 
	
	/**
	 * Builds an entry with the same keys getView reads from server replies: the user's nickname,
	 * an empty title, the current time in epoch milliseconds as the date, and a one-item mediaLib
	 * holding the user's avatar url.
	 */
	private void refresh(String comment) {
		JSONObject itemObject = new JSONObject();
		try {
			itemObject.put("memberName", CommonUtillity.User_NickName);
			itemObject.put("memberTitle", "");
			itemObject.put("comment", comment);
			itemObject.put("date", new Date().getTime());
			JSONArray array = new JSONArray();
			JSONObject urltemp = new JSONObject();
			urltemp.put("type", "Image");
			urltemp.put("url", CommonUtillity.UserHeadurl);
			array.put(urltemp);
			itemObject.put("mediaLib", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mAdapter.addItem(itemObject);
		// Re-measured after the row is added so the new row is not cut off.
		CommonUtillity.setListViewHeightBasedOnChildren(lv_response_comment);
		// e.g. three replies become four, and the text shows "4" plus the response_count string.
		responseCount = responseCount + 1;
		tx_response.setText(responseCount + getString(R.string.response_count));
		// The input is cleared only after a successful post.
		edit_respone_content.setText("");
	}
	
	private class AppAdapter extends BaseAdapter {
		private Context context;
		private JSONArray list;
		private LayoutInflater mInflater;

		public AppAdapter(Context context, JSONArray list) {
			this.list = list;
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}
		/**
		 * Copies into a new array with the new object first, so the newest reply shows at the top:
		 * [a, b] plus c gives [c, a, b]. On an exception the old list is kept and the view is not
		 * notified.
		 */
		private void addItem(JSONObject object) {
			try {
				JSONArray tempArray = new JSONArray();
				tempArray.put(object);
				if(list.length() > 0){
					for(int i= 0; i< list.length(); i++){
						tempArray.put(list.getJSONObject(i));
					}
				}
				list = tempArray;
				notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		@Override
		public int getCount() {
			return list.length();
		}

		@Override
		public ApplicationInfo getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@SuppressWarnings("unused")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.response_lv_item, null);
				holder = new ViewHolder();				
				holder.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
				holder.tx_name = (TextView) convertView.findViewById(R.id.tx_name);
				holder.tx_type = (TextView) convertView.findViewById(R.id.tx_type);
				holder.tx_content = (TextView) convertView.findViewById(R.id.tx_content);
				holder.tx_date = (TextView) convertView.findViewById(R.id.tx_date);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				JSONObject object = (JSONObject) list.get(position);
				
				// Uses the same keys and the same first-url rule for the avatar as the review
				// header in initView.
				if(object.has("mediaLib")){
					JSONArray mediaLib = object.getJSONArray("mediaLib");
					if(mediaLib.length() > 0 && mediaLib.getJSONObject(0).has("url")){
						String url = mediaLib.getJSONObject(0).getString("url");
						ImageLoader imageLoader= AppController.getInstance().getImageLoader(); 
						imageLoader.get(url, ImageLoader.getImageListener(holder.iv_head, 0, 0));
					}
				}
				if(object.has("memberName")){
					holder.tx_name.setText(object.getString("memberName"));
				}
				if(object.has("memberTitle")){
					holder.tx_type.setText(object.getString("memberTitle"));
				}
				if(object.has("comment")){
					holder.tx_content.setText(object.getString("comment"));
				}
				if(object.has("date")){
					holder.tx_date.setText(CommonUtillity.dateFormat(object.getString("date")));
				}
				object.has("replyReplies");
				
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return convertView;
		}

		class ViewHolder {
			ImageView iv_head;
			TextView tx_name,tx_type,tx_content,tx_date;
		}
	}
}
