/*
 * Shows a pager of prize pages for the "medalId,prizeId" pairs passed in the "message" extra,
 * separated by semicolons. onCreate splits that extra and starts a member-prize web request. The
 * response callback keeps only entries whose pair matches a token and fills seven parallel lists,
 * and setViewPager then builds one page per list index. A redeemable page opens PriceActivity with
 * its prize name and id. Any other page offers sharing through a popup of installed apps: Facebook
 * goes through ShareDialog and the others through a text ACTION_SEND intent.
 */
package com.ralvador.hk.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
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
import com.ralvador.hk.AppController;
import com.ralvador.hk.R;
import com.ralvador.hk.domain.AppInfoVo;
import com.ralvador.hk.taker.CommonUtillity;
import com.ralvador.hk.treatment.PriceActivity;
import com.ralvador.hk.view.ShareToPlat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopPrizeActivity extends FragmentActivity {
	private RelativeLayout patent;
	private ImageView btnClose;
	private ViewPager guidePages;
	/**
	 * Tokens taken from the "message" extra, each compared with a "medalId,prizeId" string built
	 * from the response.
	 */
	private String[] prizeStr;
	private String message;
	
	private CallbackManager callbackManager;
	private ShareDialog shareDialog;
	/**
	 * One inflated view per matched prize, in the same order as the parallel lists;
	 * GuidePageAdapter serves pages straight from this list.
	 */
	private ArrayList<View> pageViews = new ArrayList<View>();
	/**
	 * Rebuilt on each getShareApps call; the share popup reports a clicked position that is used
	 * as an index into this list, so both must keep the same order.
	 */
	private ArrayList<AppInfoVo> appInfoVos;
	ShareToPlat shareToPlat;
	public AppController mApp;
	
	/**
	 * Parallel lists: each matched prize appends exactly one entry to each of the seven lists
	 * below, and page i reads index i from all of them.
	 */
	private ArrayList<String> medalImages = new ArrayList<String>();
	private ArrayList<String> productImages = new ArrayList<String>();
	private ArrayList<Boolean> isShowTwoPic = new ArrayList<Boolean>();
	private ArrayList<String> titles = new ArrayList<String>();
	private ArrayList<String> PrizeId = new ArrayList<String>();
	private ArrayList<String> PrizeName = new ArrayList<String>();
	private ArrayList<String> onPopUps = new ArrayList<String>();
	private JSONArray dataArray;
	/**
	 * Page arrows, hidden when exactly one page is built.
	 */
	private ImageView solution_arrow_left,solution_arrow_right;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pop_prize_page);
		btnClose = (ImageView) findViewById(R.id.btnClose);
		solution_arrow_left =(ImageView) findViewById(R.id.solution_arrow_left);
		solution_arrow_right =(ImageView) findViewById(R.id.solution_arrow_right);
		mApp = (AppController) getApplication();
		// A missing extra ends the activity at once; the return keeps the rest of setup from
		// running on a finishing activity.
		message = getIntent().getStringExtra("message");
		if (message == null) {
			finish();
			return;
		}
		if(!TextUtils.isEmpty(message)){
			// For example "3,7;5,9" gives ["3,7", "5,9"], while "3,7" alone becomes a one-element
			// array.
			if(message.indexOf(";") != -1){
				prizeStr = message.split(";");
			}else{
				prizeStr = new String[1];
				prizeStr[0] = message;
			}
			
		}
		// The Facebook SDK is initialised before the CallbackManager and ShareDialog below are
		// created.
		FacebookSdk.sdkInitialize(getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		shareDialog = new ShareDialog(this);
		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The pager is looked up before initData because the response callback builds its pages
		// into it.
		guidePages = (ViewPager) findViewById(R.id.guidePages);
		patent = (RelativeLayout) findViewById(R.id.parent);
		
		// Only queues the request; pages are built later, on the response or error callback.
		initData();
	}

	@SuppressWarnings({ "unused", "deprecation" })
	public List<AppInfoVo> getShareApps(Context context) {
		AppInfoVo appInfoVo = null;
        PackageManager mPackageManager=context.getPackageManager();//应用程序包管理类
        appInfoVos = new ArrayList<AppInfoVo>();//应用程序实体类的集合
        List<AppInfoVo> appInfoVos2 = new ArrayList<AppInfoVo>();

    	Intent intent = new Intent(Intent.ACTION_SEND, null);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The type restricts the query to share targets that take plain text.
        intent.setType("text/plain");
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);  
        
        for(int i=0;i<resInfo.size();i++){
        	appInfoVo = new AppInfoVo();
            ResolveInfo ri = resInfo.get(i); 
        	if(ri.activityInfo.packageName.equals("com.facebook.katana")){
        		appInfoVo.setAppName(ri.loadLabel(mPackageManager).toString());//获取应用程序名称
        		appInfoVo.setIcon(ri.loadIcon(mPackageManager));//获取应用程序图标
        		appInfoVo.setPackageName(ri.activityInfo.packageName);//获取应用程序包名
        		appInfoVo.setLauncherName(ri.activityInfo.name);//获取应用程序主类名
        		appInfoVos.add(appInfoVo);
        	}
        	if(ri.activityInfo.packageName.equals("com.whatsapp")){
        		appInfoVo.setAppName(ri.loadLabel(mPackageManager).toString());//获取应用程序名称
        		appInfoVo.setIcon(ri.loadIcon(mPackageManager));//获取应用程序图标
        		appInfoVo.setPackageName(ri.activityInfo.packageName);//获取应用程序包名
        		appInfoVo.setLauncherName(ri.activityInfo.name);//获取应用程序主类名
        		appInfoVos.add(appInfoVo);
        	}
        	if(ri.activityInfo.packageName.endsWith("mail")){
        		appInfoVo.setAppName(ri.loadLabel(mPackageManager).toString());//获取应用程序名称
        		appInfoVo.setIcon(ri.loadIcon(mPackageManager));//获取应用程序图标
        		appInfoVo.setPackageName(ri.activityInfo.packageName);//获取应用程序包名
        		appInfoVo.setLauncherName(ri.activityInfo.name);//获取应用程序主类名
        		appInfoVos.add(appInfoVo);
        	}
        	
        }
        
        return  appInfoVos;
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the result on to the Facebook CallbackManager so the SDK sees results of dialogs
		// it started.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds the body {"request": {"apikey", "FWtoken", "data": {}}} and queues it through the
	 * shared Volley queue; Volley sends a JsonObjectRequest that carries a body as a POST.
	 */
	private void initData() {
        JSONObject jObject = new JSONObject();
        JSONObject jObject1 = new JSONObject();
        JSONObject jObject2 = new JSONObject();
        // If a put fails, the stack trace is printed and the request still goes out with whatever
        // was built.
        try {
            jObject1.put("apikey", 123);
            jObject1.put("FWtoken", CommonUtillity.APP_TOKEN);
            jObject1.put("data", jObject2);
            jObject.put("request", jObject1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

		final JsonObjectRequest jsonObjReq = new JsonObjectRequest("https://app.example/ServiceWS/WCFService.svc/Get/MemberPrize",
				jObject, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.e("/Get/MemberPrize", response.toString());
						
						//check whether the token is failed
                        CommonUtillity.isTokenFailure(PopPrizeActivity.this, response);

						// setViewPager runs after both branches, so the pager always gets an
						// adapter, even with no pages.
						if(CommonUtillity.requestSuccess(response)) {
							try {
                                JSONObject responseJSONObject = null;
                                if(response.has("response")) {
                                	  responseJSONObject = response.getJSONObject("response");
                                	  if(responseJSONObject.has("data")) {
                                		  dataArray = responseJSONObject.getJSONArray("data");
                                		  
                                		  
                                		  // For each medal entry, the first memberPrizeList
                                		  // element gives medalId and prizeId. For example medalId
                                		  // "3" and prizeId "7" form "3,7", which matches the
                                		  // token "3,7".
                                		  for(int i = 0; i < dataArray.length(); i++){
                                			  JSONObject obj = dataArray.getJSONObject(i);
                                			  
                                			  
                                			  JSONArray memberPrizeListArray = obj.getJSONArray("memberPrizeList");
                                			  JSONObject memberPrizeList = memberPrizeListArray.optJSONObject(0); // none when the medal has no prize
                                              if (memberPrizeList != null && memberPrizeList.has("medalId") && memberPrizeList.has("prizeId")) {
                                            	  
                                                  String mediaId = memberPrizeList.getString("medalId");
                                                  String prizeId = memberPrizeList.getString("prizeId");
                                                  String temp = mediaId+","+prizeId;
                                                  // Each equal token adds the prize again, so a pair
                                                  // repeated in the message yields one page per
                                                  // repeat.
                                                  for (int j = 0; j < prizeStr.length; j++) {
                                                	  if(prizeStr[j].equals(temp)){
                                                		  JSONArray medalLibArray = obj.getJSONArray("mediaLib");
                                                		  // The medal image is the first element of the
                                                		  // entry's own "mediaLib"; getJSONObject throws if it
                                                		  // is absent, which ends parsing.
                                                		  JSONObject medalLib = medalLibArray.getJSONObject(0);
                                                		  titles.add(memberPrizeList.getString("name"));
                                                		  onPopUps.add(obj.optString("onPopUp"));
                                                		  PrizeId.add(memberPrizeList.getString("prizeId"));
                                                		  PrizeName.add(memberPrizeList.getString("prizeName"));
                                                		  medalImages.add(medalLib.getString("url"));
                                                		  
                                                		  // optString returns "" for a missing key, so an
                                                		  // absent flag counts as not redeemable and leads to
                                                		  // a share page.
                                                		  String allowToRedeemType = memberPrizeList.optString("allowToRedeemType");
                                                		  if("true".equals(allowToRedeemType)){
                                                			  JSONArray mediaLibArray = memberPrizeList.optJSONArray("mediaLib");
                                                			  JSONObject mediaLib = mediaLibArray == null ? null : mediaLibArray.optJSONObject(0);
                                                			  productImages.add(mediaLib == null ? "" : mediaLib.optString("url")); // every list gets this page's entry
                                                			  isShowTwoPic.add(true);
                                                		  }else{
                                                			  isShowTwoPic.add(false);
                                                			  productImages.add("");
                                                		  }
                                                	  }
                                                  }
                                              }
                                              
                                              
                                		  }
                                		  
                                		  
                                	  }
                                }

                            } catch (Exception e) {
								// Parsing stops at the first exception, and the pager is built
								// from whatever the lists hold at that point.
								e.printStackTrace();
							}

						}else {
                            Toast.makeText(PopPrizeActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                        }
                        setViewPager();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// On a network error the pager is still built, from lists that are empty
						// unless an earlier response filled them.
						setViewPager();
					}
				});
		// 20-second timeout with zero retries, so one failure goes straight to onErrorResponse.
		jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		AppController.getInstance().addToRequestQueue(jsonObjReq,
				"/Get/Supplements");
	}
	
	
	@SuppressWarnings("deprecation")
	private void setViewPager(){
			for(int i=0;i<titles.size();i++){
			View view = LayoutInflater.from(this).inflate(R.layout.view_pop_prize_item, null);
			final ImageView prize_image = (ImageView) view.findViewById(R.id.medal_image);
			final ImageView medal_record = (ImageView) view.findViewById(R.id.medal_record);
			final TextView title = (TextView) view.findViewById(R.id.title);
			final TextView changge = (TextView) view.findViewById(R.id.changge);
			final ImageView btnShare = (ImageView) view.findViewById(R.id.btnShare);
			final TextView onPopUp= (TextView) view.findViewById(R.id.onPopUp);
			final TextView title_bottom =(TextView) view.findViewById(R.id.title_bottom);
			
			
			onPopUp.setText(onPopUps.get(i)); // this page's own medal


				title.setText(titles.get(i));
				title_bottom.setText("您可獲得一個"+titles.get(i)+"!");
				if(isShowTwoPic.get(i)){
					// Copied into final locals so the click listener keeps this page's values
					// rather than reading the lists later.
					final String prizename = PrizeName.get(i);
					final String prizeid = PrizeId.get(i);
					btnShare.setVisibility(View.GONE);
					changge.setVisibility(View.VISIBLE);
					prize_image.setVisibility(View.VISIBLE);
					medal_record.setVisibility(View.VISIBLE);
					
					// A default and error resource of 0 leaves the view unchanged until a bitmap
					// arrives.
					AppController.getInstance().getImageLoader().get(medalImages.get(i), ImageLoader.getImageListener(prize_image, 0, 0));
					// The product URL may be "" when the prize carries no product image.
					AppController.getInstance().getImageLoader().get(productImages.get(i), ImageLoader.getImageListener(medal_record, 0, 0));
					
					changge.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Intent intent  = new Intent();
							intent.setClass(PopPrizeActivity.this,PriceActivity.class);
							intent.putExtra("prizeName", prizename);
							intent.putExtra("prizeId", prizeid);
							startActivity(intent);
							
						}
					});
					
				}else{
					btnShare.setVisibility(View.VISIBLE);
					changge.setVisibility(View.GONE);
					medal_record.setVisibility(View.VISIBLE);
					prize_image.setVisibility(View.GONE);
					
					// A non-redeemable page shows the medal image in medal_record, since
					// prize_image is hidden.
					AppController.getInstance().getImageLoader().get(medalImages.get(i), ImageLoader.getImageListener(medal_record, 0, 0));
					
					btnShare.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// Rebuilds the app list at click time, and the popup is created from
							// that fresh list so its positions match appInfoVos.
							getShareApps(PopPrizeActivity.this);
		                	shareToPlat = new ShareToPlat(PopPrizeActivity.this, appInfoVos, new ShareToPlat.LikeIosMenuItemClickListener() {
								
								@Override
								public void buttomMenuItemClick(int i) {
									if ("com.facebook.katana".equals(appInfoVos
											.get(i).getPackageName())) {
										
										   // When ShareDialog cannot show link content, the click
										   // does nothing.
										   if (ShareDialog.canShow(ShareLinkContent.class)) {

										           ShareContent content = new ShareLinkContent.Builder()
									                       .setContentTitle("即時啟動你的Smart Health App")
									                       .setContentDescription("率先享用「InBody 身體成份分析」。瞬間透視你的內臟脂肪量、基礎代謝率、水腫指數等身體指標。Smart Health助你解除「體脂、體重、膚質」三大困擾")
									                       .setContentUrl(Uri.parse("https://app.example/app/download/download.html"))
									                       .build();

										          shareDialog.show(content);
										   }
									}else {
										// Other apps get a plain-text intent limited to the chosen
										// package with setPackage, so no chooser appears.
										Intent shareIntent = new Intent(Intent.ACTION_SEND);
										shareIntent.setType("text/plain");
										shareIntent.putExtra(Intent.EXTRA_TEXT,
												getString(R.string.login_share_content)+"https://app.example/app/download/download.html");
										shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										shareIntent.setPackage(appInfoVos
												.get(i).getPackageName());
										startActivity(shareIntent);
									}
								}
							});
		                	// The popup is shown centred over the root layout.
		                	shareToPlat.showAtLocation((View) findViewById(R.id.parent), Gravity.CENTER, 0, 0);
						}
					});
					
				}
				pageViews.add(view);
			}
			
		
			// The adapter is set only after pageViews is filled, because it reads that list
			// directly.
			guidePages.setAdapter(new GuidePageAdapter());
			guidePages.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
					
				}

				@Override
				public void onPageSelected(int arg0) {
					
				}

				@Override
				public void onPageScrollStateChanged(int arg0) {

				}
			});
			// Arrows are hidden only for exactly one page; zero pages or several pages leave them
			// visible.
			if(titles.size()==1){
				solution_arrow_left.setVisibility(View.GONE);
				solution_arrow_right.setVisibility(View.GONE);
			}
	}

	/**
	 * Each page's key object is its prebuilt view: instantiateItem adds the stored view and
	 * returns it, destroyItem removes it, and isViewFromObject compares identity.
	 */
	class GuidePageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public int getItemPosition(Object object) {

			// The PagerAdapter default reports every page as unchanged, so notifyDataSetChanged
			// would not rebuild existing pages.
			return super.getItemPosition(object);
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(pageViews.get(arg1));

		}

		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(pageViews.get(arg1));
			return pageViews.get(arg1);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved, so restoreState has nothing to restore.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

		@Override
		public void finishUpdate(View arg0) {
		}
	}

}
