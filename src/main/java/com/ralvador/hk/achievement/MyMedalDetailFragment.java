/*
 * Shows one medal's detail page from a JSON object passed in as a string argument, and lets the
 * user share the prize name through a chosen app. The page shows the medal's icon, texts, counts,
 * collector avatars and redeem button. newInstance serialises the JSON into the arguments, and
 * onCreateView binds views, attaches listeners and then parses and renders, so setViewData always
 * runs after initView. Between onCreate and onDestroy the fragment is registered on the EventBus,
 * and each NotifyEvent calls LoadData. LoadData fetches all member prizes, swaps in the entry
 * whose id matches the current object, clears the avatar strip and renders again.
 */
package com.ralvador.hk.achievement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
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
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.ralvador.hk.AbstractFragment;
import com.ralvador.hk.AppController;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.LogUtil;
import com.ralvador.hk.domain.AppInfoVo;
import com.ralvador.hk.domain.NotifyEvent;
import com.ralvador.hk.taker.CommonUtillity;
import com.ralvador.hk.treatment.PriceActivity;
import com.ralvador.hk.view.ShareToPlat;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyMedalDetailFragment extends AbstractFragment  implements View.OnClickListener{

	private Activity mActivity;

	private ImageView iv_mediaLib; // 圖標
	private ImageView iv_count_percent; // 透明度

	private TextView tx_name; // 獎章總數
	private TextView tx_detail; // 獎章詳述
	private TextView tx_createdAt;// 獲得時間
	private TextView tx_redeemedCount;// 換領獎品次數 0 或 >0
	private TextView tx_numOfMembersCollected;// 已客人數
	private TextView tx_prizeName; // 獎品名稱

	private RelativeLayout layout_change;
	private RelativeLayout sharelay;// 分享的图标

	/**
	 * Current medal entry: it starts from the arguments and is replaced in LoadData by the
	 * matching server entry, so later renders and id lookups use the newest copy.
	 */
	private JSONObject object;
	/**
	 * prizeId and prizeName come from the first memberPrizeList entry and are read when the redeem
	 * layout is tapped; a reload whose entry lacks those keys keeps the previous values.
	 */
	private String prizeId;
	private String prizeName;

	private HorizontalScrollView hScrollView;// 头像视图滚动的组件
	private LinearLayout layout_hscroll;// 头像视图滚动的容器
	private TextView tx_percent;// 客户已获得的活动奖章百分比
	private LinearLayout layout_btn;// 获得活动奖章还没有的话，就隐藏

	/**
	 * A null object leaves the fragment without arguments, so initData renders nothing and the
	 * views keep their layout defaults; otherwise the object is stored as its JSON text and parsed
	 * back in initData.
	 */
	public static Fragment newInstance(Context context, JSONObject object) {
		Fragment mFragment = new MyMedalDetailFragment();
		if(object != null){ // 参数为空时不设置 Bundle
			Bundle args = new Bundle();
			args.putString("object", object.toString());
			mFragment.setArguments(args);
		}
		return mFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with unregister in onDestroy; any NotifyEvent posted while registered reloads
		// this medal from the server.
		EventBus.getDefault().register(this);
		mActivity = this.getActivity();

	}
	@Subscribe
	public void onEventMainThread(NotifyEvent notifyEvent) {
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
		// Inflated without a parent, so the layout_ attributes on the layout's root are not
		// applied against a container.
		ViewGroup root = (ViewGroup) inflater.inflate(
				R.layout.fragment_achievement_my_medal_detail, null);

		// Order matters: setListener and setViewData use the views bound by initView, and initView
		// also creates the share dialog and callback manager used later.
		initView(root);
		setListener();
		initData();
		return root;
	}

	/**
	 * A malformed JSON string is logged and leaves object null, so nothing is rendered; a missing
	 * "object" key gives the same result.
	 */
	private void initData() {
		if(getArguments() != null){
			String temp = getArguments().getString("object");
			if(temp != null){
				try {
					object = new JSONObject(temp);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if(object != null){
				setViewData();
			}
		}

	}

	/**
	 * Each view is filled only when its key exists, so a missing key keeps the text from a
	 * previous render. Only the first memberPrizeList entry is read. Any JSON error, such as an
	 * empty mediaLib array or a missing redeemedCount, jumps to the outer catch, and every field
	 * after that point stays unset.
	 */
	private void setViewData() {
		LogUtil.e("重新设置信息", "---");
		try{
			if(object.has("name")){
			}
			if(object.has("remark")){
				tx_detail.setText(object.getString("remark"));
			}
			// Only the first mediaLib entry's url is loaded, through the shared Volley
			// ImageLoader, with no placeholder or error image (both resource ids are 0).
			if(object.has("mediaLib")){
				JSONArray array = object.getJSONArray("mediaLib");
				if(array != null){
					if(array.getJSONObject(0) != null){
						if(array.getJSONObject(0).has("url")){
							String url = array.getJSONObject(0).getString("url");
							AppController.getInstance()
							.getImageLoader()
							.get(url, ImageLoader.getImageListener(iv_mediaLib, 0, 0));
						}
					}
				}
			}
			if(object.has("memberPrizeList")){
				JSONArray memberPrizeList = object.getJSONArray("memberPrizeList");
				if(memberPrizeList != null){
					if(memberPrizeList.length() > 0){
						JSONObject o = memberPrizeList.getJSONObject(0);
						if(o != null){
							if(o.has("prizeId")){
								prizeId = o.getString("prizeId");
							}
							if(o.has("name")){
								tx_prizeName.setText(o.getString("name"));
							}
							if(o.has("prizeType")){
								
							}
							if(o.has("prizeName")){
								prizeName = o.getString("prizeName");
							}
							// getString throws when redeemedCount is absent, so from here on
							// nothing more is set for this entry.
							LogUtil.e("重新设置信息 2 ", "---"+o.getString("redeemedCount"));
							if(o.has("memberMedalQuantity")){
								// redeemedCount is read only inside this branch, so it must come
								// with memberMedalQuantity. An exact "0" picks drawable qw1, and
								// any other text, including "00", picks qw2.
								tx_name.setText("總數"+o.getString("memberMedalQuantity")+"個");
								tx_redeemedCount.setText("你已換領數"+o.getString("redeemedCount")+"次");
								String redeemedCount = o.getString("redeemedCount");
								if(redeemedCount.equals("0")){
									iv_count_percent.setImageDrawable(getResources().getDrawable(R.drawable.qw1));
								}else{
									iv_count_percent.setImageDrawable(getResources().getDrawable(R.drawable.qw2));
								}
							}
							if(o.has("createdAt")){
								tx_createdAt.setText(CommonUtillity.dateFormat(o.getString("createdAt")));
							}
							if(o.has("redeemedAt")){
							}
							if(o.has("mediaLib")){
								JSONArray array = object.getJSONArray("mediaLib");
								if(array != null){
									if(array.getJSONObject(0) != null){
										if(array.getJSONObject(0).has("url")){
										}
									}
								}
							}
							if(o.has("numOfMembersCollected")){
								tx_numOfMembersCollected.setText("已有"+o.getString("numOfMembersCollected")+"人獲得此獎章");
							}
							// Only the text "true" shows layout_btn; getString turns a boolean
							// true into "true". tx_percent gets quantity/total, for example
							// memberMedalQuantity 3 and accumulableQuantity 10 give "3/10"; it is
							// left unchanged when either value is missing.
							if(o.has("getThatPrize")){
								String getThatPrize = o.getString("getThatPrize");
								if(getThatPrize.equals("true")){
									String memberMedalQuantity = "";
									String accumulableQuantity = "";// 共有多少個獎章
									if(o.has("memberMedalQuantity")){
										memberMedalQuantity = o.getString("memberMedalQuantity");
									}
									if(o.has("accumulableQuantity")){
										accumulableQuantity = o.getString("accumulableQuantity");
									}
									if(!accumulableQuantity.equals("") && !memberMedalQuantity.equals("")){
										tx_percent.setText(memberMedalQuantity+"/"+accumulableQuantity);
									}
									layout_btn.setVisibility(View.VISIBLE);
								}else{
									layout_btn.setVisibility(View.GONE);
								}
							}
							// Adds one circular avatar per collector that has an avatar key and
							// skips the others. The strip is appended to and never cleared here,
							// so a caller that renders again must clear layout_hscroll first, as
							// LoadData does.
							if(o.has("collectedMemberList")){
								JSONArray collectedMemberList = o.getJSONArray("collectedMemberList");
								if(collectedMemberList != null){
									if(collectedMemberList.length() > 0){
										for(int k = 0; k < collectedMemberList.length(); k++){
											JSONObject j = collectedMemberList.getJSONObject(k);
											if(j != null){
												if(j.has("memberId")){
												}
												if(j.has("name")){
												}
												if(j.has("avatar")){
													String avatar = j.getString("avatar");
													CircleImageView imageView = new CircleImageView(getActivity());
													imageView.setBorderWidth(2);
													imageView.setBorderColor(getResources().getColor(R.color.divider));
													LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
													lp.setMargins(0, 0, 0, 0);
													imageView.setLayoutParams(lp);
													imageView.setPadding(0, 0, 0, 0);
													// Each avatar loads asynchronously into its own
													// view, with no default or error image.
													AppController.getInstance().getImageLoader().get(avatar, ImageLoader.getImageListener(imageView, 0, 0));
													layout_hscroll.addView(imageView);
												}

											}
										}
									}
								}
							}

							// The redeem layout is shown only when toAppPage is exactly "18" and
							// allowToRedeemType is the text "true". If allowToRedeemType is
							// missing, the call throws into the outer catch and the layout keeps
							// its earlier visibility.
							if(o.has("toAppPage")){
								String toAppPage = o.getString("toAppPage");
								if(toAppPage != null){
									// 换取奖品；如果不允許兌換，就不顯示兌換按鈕
									if("18".equals(toAppPage) && "true".equals(o.getString("allowToRedeemType"))){
										layout_change.setVisibility(View.VISIBLE);
										// This listener replaces the fragment-wide one set in
										// setListener. A tap opens PriceActivity with the prizeId
										// and prizeName fields as they stand at tap time.
										layout_change.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												Intent intent = new Intent();
												intent.putExtra("prizeId", prizeId);
												intent.putExtra("prizeName", prizeName);
												intent.setClass(getActivity(), PriceActivity.class);
												startActivity(intent);
											}
										});
									}else{
										layout_change.setVisibility(View.GONE);
									}
								}
							}
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Besides binding views, this initialises the Facebook SDK and creates the callback manager
	 * and a ShareDialog tied to this fragment, so share() and onActivityResult rely on
	 * onCreateView having run.
	 */
	private void initView(View root) {
		iv_mediaLib = (ImageView) root.findViewById(R.id.iv_mediaLib);
		iv_count_percent = (ImageView) root.findViewById(R.id.iv_count_percent);

		tx_name = (TextView) root.findViewById(R.id.tx_name);
		tx_detail = (TextView) root.findViewById(R.id.tx_detail);
		tx_createdAt = (TextView) root.findViewById(R.id.tx_createdAt);
		tx_redeemedCount = (TextView) root.findViewById(R.id.tx_redeemedCount);
		tx_numOfMembersCollected = (TextView) root.findViewById(R.id.tx_numOfMembersCollected);
		tx_prizeName = (TextView) root.findViewById(R.id.tx_prizeName);

		layout_change = (RelativeLayout) root.findViewById(R.id.layout_change);
		sharelay=(RelativeLayout) root.findViewById(R.id.relativeLayout32);// 分享图标

		tx_percent = (TextView) root.findViewById(R.id.tx_percent);

		hScrollView = (HorizontalScrollView) root.findViewById(R.id.hScrollView);
		layout_hscroll = (LinearLayout) root.findViewById(R.id.layout_hscroll);
		layout_btn = (LinearLayout) root.findViewById(R.id.layout_btn);
		FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		shareDialog = new ShareDialog(this);
	}

	/**
	 * layout_change gets this fragment as its listener only until setViewData finds redemption
	 * allowed and installs its own.
	 */
	private void setListener() {
		layout_change.setOnClickListener(this);
		sharelay.setOnClickListener(this);
	}

	/**
	 * Dispatches by view id; only relativeLayout32 leads anywhere (share), and every other id
	 * falls through.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.relativeLayout32:// 分享
			share();
			break;

		default:
			break;
		}
	}
	/**
	 * Rebuilt on every getShareApps call and indexed by position in the share popup callback, so
	 * the popup and the click handler see the same list.
	 */
	ArrayList<AppInfoVo> appInfoVos ;
	/**
	 * Queries every activity that accepts a plain-text ACTION_SEND and keeps those whose package
	 * equals one of two fixed names or ends with "mail". For example "com.example.mail" matches,
	 * while "com.example.mailbox" does not. Each match fills a fresh AppInfoVo with its label,
	 * icon, package and activity name, in the package manager's order.
	 */
	public List<AppInfoVo> getShareApps(Context mContext) {
		PackageManager mPackageManager = mContext.getPackageManager();
		appInfoVos = new ArrayList<AppInfoVo>();
		List<AppInfoVo> mApps = new ArrayList<AppInfoVo>();
		Intent mIntent = new Intent(Intent.ACTION_SEND, null);
		mIntent.addCategory(Intent.CATEGORY_DEFAULT);
		mIntent.setType("text/plain");
		List<ResolveInfo> mInfos = mContext.getPackageManager()
				.queryIntentActivities(mIntent, 0);

		for (int i = 0; i < mInfos.size(); i++) {
			AppInfoVo appInfoVo = new AppInfoVo();
			ResolveInfo temp = mInfos.get(i);
			if (temp.activityInfo.packageName
					.equals("com.facebook.katana")
					) {
				appInfoVo.setAppName(temp.loadLabel(mPackageManager).toString());
				appInfoVo.setIcon(temp.loadIcon(mPackageManager));
				appInfoVo.setPackageName(temp.activityInfo.packageName);
				appInfoVo.setLauncherName(temp.activityInfo.name);
				appInfoVos.add(appInfoVo);
			}
			if (temp.activityInfo.packageName
					.equals("com.whatsapp")
					) {
				appInfoVo.setAppName(temp.loadLabel(mPackageManager).toString());
				appInfoVo.setIcon(temp.loadIcon(mPackageManager));
				appInfoVo.setPackageName(temp.activityInfo.packageName);
				appInfoVo.setLauncherName(temp.activityInfo.name);
				appInfoVos.add(appInfoVo);
			}
			if (temp.activityInfo.packageName.endsWith("mail")
					 ) {
				appInfoVo.setAppName(temp.loadLabel(mPackageManager).toString());
				appInfoVo.setIcon(temp.loadIcon(mPackageManager));
				appInfoVo.setPackageName(temp.activityInfo.packageName);
				appInfoVo.setLauncherName(temp.activityInfo.name);
				appInfoVos.add(appInfoVo);
			}
		}
		return appInfoVos;
	}

	private CallbackManager callbackManager;
	private ShareDialog shareDialog;
	ShareToPlat shareToPlat;
	/**
	 * 分享的平台
	 * */
	private void share() {
		getShareApps(getActivity());
		shareToPlat=new ShareToPlat(getActivity(),appInfoVos,new ShareToPlat.LikeIosMenuItemClickListener() {
			
			@Override
			public void buttomMenuItemClick(int position) {
				// The Facebook app gets a ShareLinkContent through the SDK dialog, titled with the
				// prize name and pointing at the download page, and only when the dialog can show
				// links; otherwise the tap does nothing. Every other app gets a plain-text intent
				// aimed at its package, with the prize name followed directly by the download
				// address and no separator.
				if("com.facebook.katana".equals(appInfoVos.get(position).getPackageName())){
					if (ShareDialog.canShow(ShareLinkContent.class)) {
						ShareContent content = new ShareLinkContent.Builder()
						.setContentTitle(tx_prizeName.getText().toString())
						.setContentUrl(Uri.parse("https://app.health-portal.example/app/download/download.html"))
						.build();

						shareDialog.show(content);
					}
				}else{
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT,
							tx_prizeName.getText().toString() + 
							"https://app.health-portal.example/app/download/download.html");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
					intent.setPackage(appInfoVos.get(position).getPackageName());  
					startActivity(intent);
				}
				
			}
		});
		shareToPlat.showAtLocation((View) getActivity().findViewById(R.id.parent),
				Gravity.CENTER,0, 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes every activity result to the Facebook callback manager; callbackManager is null
		// until initView has run.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/** 加载数据，并更新数据 */
	private void LoadData() {
		String url = "https://app.health-portal.example/AppWS/WCFService.svc/Get/MemberPrize";

		// Tag used to cancel the request
		String tag_json_obj = "/Get/MemberPrize";
		JSONObject jsonParams = new JSONObject();
		JSONObject request = new JSONObject();
		JSONObject data = new JSONObject();

		int apikey = 123;
		try {
			request.put("apikey", apikey);
			request.put("FWtoken", CommonUtillity.APP_TOKEN);
			request.put("data", data);
			jsonParams.put("request", request);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JsonObjectRequest jsonObjReq = new JsonObjectRequest(url, jsonParams,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// Called on both the success and the error path, so the loading state ends
						// either way.
						closeLoading();
						Log.e("/Get/MemberPrize", response.toString());
						// The token check runs on every reply, before the success test.
						CommonUtillity.isTokenFailure(getActivity(), response);
						if (CommonUtillity.requestSuccess(response)) {
							try {
								if(response.has("response")){
									JSONObject responseJSONObject = response.getJSONObject("response");
									if(responseJSONObject.has("data")){
										JSONArray jsonArray= responseJSONObject.getJSONArray("data");
										for (int i = 0; i < jsonArray.length(); i++) { // the data holds every medal: take this one
											// Ids are compared as text. If no entry matches,
											// object keeps its previous content and the page is
											// rendered again from it; if several match, the last
											// one wins.
											if (jsonArray.getJSONObject(i).getString("id").equals(object.getString("id"))) {
												object = jsonArray.getJSONObject(i);
											}
										}
										// Cleared before rendering again because setViewData only
										// appends avatars; without this each reload would
										// duplicate the strip.
										layout_hscroll.removeAllViews();
										if(object!=null){
											setViewData();
										}
										
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							// A reply that is not a success shows the same net_error toast as a
							// transport error.
							Toast.makeText(getActivity(), getString(R.string.net_error), Toast.LENGTH_SHORT).show();
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						closeLoading();
						Toast.makeText(getActivity(), getString(R.string.net_error), Toast.LENGTH_SHORT).show();
						Log.e("/Get/MemberPrize", "error", error);
					}
				});

		// With 20000 ms, that is 20 s, and zero retries, a slow or failed request reports
		// net_error once and is not resent.
		jsonObjReq
		.setRetryPolicy(
				new DefaultRetryPolicy(
						20000, // 这个是超时时间
						0, // 重试次数
						DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); // 退避倍数

		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(
				jsonObjReq, tag_json_obj);
	}


}
