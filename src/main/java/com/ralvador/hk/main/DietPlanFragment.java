/*
 * Shows a pager of daily diet tips. Each page holds only a date label, while the selected tip's
 * title, HTML description and first image go into this fragment's own views. Tip data comes from
 * MainFragment's static array, or from a Volley request when that array is null or empty; both
 * paths end in putData. putData fills dataList, builds a new adapter and page listener, and jumps
 * to today's entry; the arrow buttons step through pages using current and pageCount. The share
 * button lists installed text-share apps in a popup and sends a Facebook link dialog or a send
 * intent.
 */
package com.ralvador.hk.main;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.ralvador.hk.taker.CommonUtillity;
import com.ralvador.hk.treatment.ActivityTreatmentMain;
import com.ralvador.hk.view.ShareToPlat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DietPlanFragment extends AbstractFragment implements OnClickListener {
    private TextView tx_today_challenge;
    /**
     * Filled by getShareApps on every share click; the popup's item index is used directly as an
     * index into this list.
     */
    ArrayList<AppInfoVo> appInfoVos;
    private RelativeLayout btnReservation;
    // Facebook
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;
    private RelativeLayout btnShare;
    //shareto plat
    ShareToPlat shareToPlat;

    /**
     * The context argument is not used; the fragment is created without arguments.
     */
    public static Fragment newInstance(Context context) {
        Fragment f = new DietPlanFragment();
        return f;
    }

    private ViewPager vp_diet;
    /**
     * One JSON object per tip, in server order; the pager's page count and the page-change
     * listener both index into this list.
     */
    private List<JSONObject> dataList = new ArrayList<JSONObject>();
    private MyPagerAdapter myPagerAdapter;

    private TextView tx_title, tx_description;
    private ImageView iv_pic,iv_left,iv_right;
    /**
     * Holds the length of the last non-empty array given to putData, and is the upper bound for
     * the right-arrow step in setVP2.
     */
    private int pageCount = 0;

    private ArrayList<Fragment> fragmentArrayList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without a parent, so nothing is attached here; the returned root is attached by
        // the fragment manager.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_diet_plan, null);
        initView(root);
        setListener();
        // Sent each time the view is created, so returning to this tab reports the event again.
        CommonUtillity.trackGoogleAnalytics(getActivity(), "Tracking_Meal_Details", "Click_Meal_Plan_Tab", "", 0);
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // facebook
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
        // Cached data is reused when present, so the network request runs only when MainFragment
        // has nothing for this screen.
        if (MainFragment.DietPlanDataList != null && MainFragment.DietPlanDataList.length() > 0) {
            LogUtil.w("有数据", "长度==" + MainFragment.DietPlanDataList.length());
            putData(MainFragment.DietPlanDataList);
        } else {
            LogUtil.w("没有有数据", "长度==");
            initData();
        }
    }

    private void setListener() {
        iv_left.setOnClickListener(this);
        iv_right.setOnClickListener(this);

        tx_today_challenge.setOnClickListener(this);
        btnShare.setOnClickListener(this);
        btnReservation.setOnClickListener(this);
    }

    private void initView(ViewGroup root) {

        tx_title = (TextView) root.findViewById(R.id.tx_title);
        tx_description = (TextView) root.findViewById(R.id.tx_description);
        iv_pic = (ImageView) root.findViewById(R.id.iv_pic);
        vp_diet = (ViewPager) root.findViewById(R.id.vp_diet);
        iv_left = (ImageView) root.findViewById(R.id.iv_left);
        iv_right = (ImageView) root.findViewById(R.id.iv_right);
        tx_today_challenge = (TextView) root.findViewById(R.id.tx_today_challenge);

        btnShare = (RelativeLayout) root.findViewById(R.id.btnShare);
        btnShare.setOnClickListener(this);
        btnReservation = (RelativeLayout) root.findViewById(R.id.btnReservation);

    }

    private void initData() {
        showLoading();
        // Request body shape:
        // {"request":{"apikey":…,"FWtoken":…,"lastModifiedAt":…,"data":{"indicatorCatList":[…]}}};
        // indicatorCatList copies every object of MainFragment.showList in order.
        JSONObject total = new JSONObject();
        JSONObject request = new JSONObject();
        JSONObject data = new JSONObject();
        JSONArray indicatorCatList = new JSONArray();
        try {
            request.put("apikey", 123);
            request.put("FWtoken", CommonUtillity.APP_TOKEN);
            for (int i = 0; i < MainFragment.showList.size(); i++) {
                JSONObject object3 = MainFragment.showList.get(i);
                indicatorCatList.put(object3);
            }
            // A minimal timestamp value is sent here, with no stored time being read or written.
            request.put("lastModifiedAt", "0001-01-01 00:00:00");
            data.put("indicatorCatList", indicatorCatList);
            request.put("data", data);
            total.put("request", request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                "https://app.healthshare.example/AppWS/WCFService.svc/Get/DietTips",
                total,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // The response can arrive after the fragment is detached; returning early
                        // avoids touching views or the activity after that point, though the
                        // loading indicator is then left as is.
                        if (!isAdded()) return;
                        Log.e("GetDietTips------>>>>>", response.toString());
                        // Only a successful reply with response.data as an array reaches putData;
                        // any other reply just closes the loading indicator.
                        if (CommonUtillity.requestSuccess(response)) {
                            try {
                                if (response.has("response")) {
                                    JSONObject responseJSONObject = response.getJSONObject("response");
                                    if (responseJSONObject.has("data")) {
                                        JSONArray data = responseJSONObject.getJSONArray("data");
                                        putData(data);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Runs for both successful and unsuccessful replies, so the loading
                        // indicator closes once a response of any kind is parsed.
                        closeLoading();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                closeLoading();
            }
        });
        // 20000 ms timeout with 0 retries, so a slow server fails once after 20 seconds instead of
        // being re-sent.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The tag groups this request in the shared queue, so it can be cancelled by tag
        // elsewhere.
        AppController.getInstance().addToRequestQueue(jsonObjReq, "/Get/DietTips");
    }


    /**
     * 将集合中的值付给vp,然后使用vp显示
     *
     * @param data
     */
    private void putData(JSONArray data) {
        // A null or empty array leaves the current pages, dataList and pageCount unchanged.
        if (data != null && data.length() > 0) {
            pageCount = data.length();
            // Cleared so that a second call, such as after a fresh network reply, replaces the
            // pages instead of appending to them.
            dataList.clear();
            try {
                for (int i = 0; i < data.length(); i++) {
                    JSONObject object = data.getJSONObject(i);
                    dataList.add(object);
                    LogUtil.w("瓦半个钟", dataList.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (dataList.size() > 0) {
                // A new adapter is built on each call because MyPagerAdapter computes its date
                // labels once, in its constructor, from the current dataList.
                myPagerAdapter = new MyPagerAdapter(getChildFragmentManager());
                vp_diet.setAdapter(myPagerAdapter);
                ViewPager.OnPageChangeListener showPage = new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset,
                                               int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        LogUtil.w("改变的位置", position + "");
                        // Records the visible page so the arrow buttons step from it; this is the
                        // only place current is set.
                        current = position;
                        try {
                            JSONObject object = dataList.get(position);
                            if (object != null) {
                                if (object.has("title")) {
                                    String title = object.getString("title");
                                    tx_title.setText(title);
                                }
                                if (object.has("description")) {
                                    String description = object.getString("description");
                                    // The description is treated as HTML, so the server's tags are
                                    // rendered as formatting rather than shown as text.
                                    tx_description.setText(Html.fromHtml(description));
                                }
                                if (object.has("mediaLib")) {
                                    LogUtil.w("object.has(\"mediaLib\")", "");
                                    JSONArray mediaLib = object.getJSONArray("mediaLib");
                                    LogUtil.w("object.has(\"mediaLib\")", "");
                                    // Only the first mediaLib entry's url is shown; an empty array
                                    // clears the picture, and a tip with no mediaLib key keeps the
                                    // previous tip's picture.
                                    if (!(mediaLib == null || mediaLib.length() <= 0)) {
                                        LogUtil.w("多张图片", "");
                                        if (mediaLib.getJSONObject(0) != null) {
                                            LogUtil.w("getJSONObject", "");
                                            String url = mediaLib.getJSONObject(0).getString("url");
                                            LogUtil.w("加载的图片链接", url);
                                            // Volley's ImageLoader fetches or reuses a cached
                                            // bitmap and sets it on iv_pic; the 0 arguments mean
                                            // no placeholder or error image.
                                            AppController.getInstance().getImageLoader().get(url, ImageLoader.getImageListener(iv_pic, 0, 0));
                                        }
                                    } else {
                                        iv_pic.setImageResource(0);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                };
                vp_diet.setOnPageChangeListener(showPage);
                // The whole list is scanned without stopping, so if several entries share today's
                // dateType the last one ends up selected.
                for (int i = 0; i < dataList.size(); i++) {
                    if (CommonUtillity.getTodayType() == dataList.get(i).optInt("dateType")) {
                        vp_diet.setCurrentItem(i);
                    }
                }
                // setCurrentItem does not call the listener when the index is unchanged, for
                // example when today's entry is at index 0 or none matches.
                showPage.onPageSelected(vp_diet.getCurrentItem()); // the page shown first (today's) is selected without a change
            }
        }
    }


    @Override
    public void onClick(final View view) {

        switch (view.getId()) {
            case R.id.btnShare:
                // The share target list is rebuilt on each click, so apps installed or removed
                // since the last click are reflected.
                getShareApps(getActivity());

                shareToPlat = new ShareToPlat(getActivity(), appInfoVos, new ShareToPlat.LikeIosMenuItemClickListener() {
                    @Override
                    public void buttomMenuItemClick(int i) {

                        // The chosen app is identified by package name: the Facebook app gets the
                        // SDK link dialog, and every other listed app gets a plain-text send
                        // intent.
                        if("com.facebook.katana".equals(appInfoVos.get(i).getPackageName())){

                            // When the dialog cannot show link content, the tap does nothing.
                            if (ShareDialog.canShow(ShareLinkContent.class)) {

                                ShareContent linkContent = new ShareLinkContent.Builder()
                                        .setContentTitle("即時啟動你的Smart Health App")
                                        .setContentDescription(
                                                "率先享用「InBody 身體成份分析」。瞬間透視你的內臟脂肪量、基礎代謝率、水腫指數等身體指標。Smart Health助你解除「體脂、體重、膚質」三大困擾")
                                        .setContentUrl(Uri.parse("https://app.healthshare.example/App/download/download.html"))
                                        .build();

                                shareDialog.show(linkContent);
                            }

                        }else {
                            //分享到whatsapp和email
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT,getActivity().getString(R.string.login_share_content)+
                                    "https://app.healthshare.example/App/download/download.html");
                            // setPackage limits the send intent to the chosen app, so the system
                            // chooser is skipped and that app opens directly.
                            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            shareIntent.setPackage(appInfoVos.get(i).getPackageName());
                            startActivity(shareIntent);
                        }
                    }
                });
                // The popup is centred on the activity's view with id parent, so the hosting
                // layout must contain that id.
                shareToPlat.showAtLocation((View) getActivity().findViewById(R.id.parent), Gravity.CENTER, 0, 0); //设置layout在PopupWindow中显示的位置
                break;
            case R.id.iv_left:
                CommonUtillity.trackGoogleAnalytics(getActivity(), "Tracking_Meal_Details", "View_PreviousOrNext_Challenge", "", 0);
                // setVP1 and setVP2 move the pager, which then fires onPageSelected and updates
                // current and the detail views.
                setVP1();
                break;
            case R.id.iv_right:
                CommonUtillity.trackGoogleAnalytics(getActivity(), "Tracking_Meal_Details", "View_PreviousOrNext_Challenge", "", 0);
                setVP2();
                break;
            case R.id.btnReservation:
                CommonUtillity.trackGoogleAnalytics(getActivity(), "Tracking_Meal_Details", "Click_Inbody_Booking", "Meal_Plan", 0);
                Intent intent = new Intent();
                intent.setClass(getActivity(), ActivityTreatmentMain.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Finds activities that accept a text/plain ACTION_SEND and keeps those whose package is the
     * Facebook or WhatsApp package or whose package name ends in "mail". Each kept ResolveInfo
     * adds its own entry, so an app exposing several share activities appears several times. The
     * result replaces appInfoVos and is also returned.
     */
    public List<AppInfoVo> getShareApps( Context context){
        PackageManager pm = context.getPackageManager();
        ResolveInfo info;
        appInfoVos = new ArrayList<>();
        List<ResolveInfo> resolveInfos ;
        resolveInfos = new ArrayList<>();
        AppInfoVo appInfoVo ;
        Intent intent=new Intent(Intent.ACTION_SEND, null);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("text/plain");

        resolveInfos = context.getPackageManager().queryIntentActivities(intent, 0);


        // A new AppInfoVo is made on each pass but added only when one of the three package tests
        // matches.
        for (int i = 0; i< resolveInfos.size(); i++){
            appInfoVo = new AppInfoVo();
            info = resolveInfos.get(i);
            if(info.activityInfo.packageName.equals("com.facebook.katana")){

                appInfoVo.setAppName(info.loadLabel(pm).toString());
                appInfoVo.setIcon(info.loadIcon(pm));
                appInfoVo.setPackageName(info.activityInfo.packageName);
                appInfoVo.setLauncherName(info.activityInfo.name);

                appInfoVos.add(appInfoVo);

            }


            if(info.activityInfo.packageName.equals("com.whatsapp")){

                appInfoVo.setAppName(info.loadLabel(pm).toString());

                appInfoVo.setIcon(info.loadIcon(pm));
                appInfoVo.setPackageName(info.activityInfo.packageName);
                appInfoVo.setLauncherName(info.activityInfo.name);
                appInfoVos.add(appInfoVo);
            }


            if(info.activityInfo.packageName.endsWith("mail")){

                appInfoVo.setAppName(info.loadLabel(pm).toString());
                appInfoVo.setIcon(info.loadIcon(pm));
                appInfoVo.setPackageName(info.activityInfo.packageName);
                appInfoVo.setLauncherName(info.activityInfo.name);
                appInfoVos.add(appInfoVo);
            }



        }




        return appInfoVos;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // Passes activity results on to the Facebook callback manager, so share dialog outcomes
        // reach the SDK.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
    private int current = 0;

    /**
     * Steps one page back; at the first page (current 0) nothing happens.
     */
    private void setVP1() {
        if (current > 0) {
            vp_diet.setCurrentItem(current - 1);
        }
    }

    /**
     * Steps one page forward; with pageCount 5 a move happens only while current is 3 or less, so
     * current 4 stays put.
     */
    private void setVP2() {
        if (current < pageCount - 1) {
            vp_diet.setCurrentItem(current + 1);
        }
    }


    /**
     * Each page's label is precomputed from its entry's dateType when the adapter is constructed.
     * The adapter destroys off-screen page fragments while keeping their saved state.
     */
    private class MyPagerAdapter extends FragmentStatePagerAdapter {

        List<String> list = new ArrayList<String>();

        public MyPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            for (int i = 0; i < dataList.size(); i++) {
                list.add(CommonUtillity.getDateData(dataList.get(i).optInt("dateType")));
            }
            Log.e("MyPagerAdapter----->>>", list.toString());
        }

        @Override
        public int getCount() {
            // Reads dataList directly, so the list must keep the size it had when the labels were
            // built; putData makes a new adapter whenever it refills the list.
            return dataList.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Pages receive only the date label; the tip's content is shown by this fragment's
            // page-change listener.
            return DietPlan_vpFragment.newInstance(getActivity(), list.get(position));
        }
    }
}
