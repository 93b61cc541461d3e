/*
 * Shows the user's meal plan for the day in a list and offers buttons to share a download link or
 * to open the booking screen. When the activity is created, the fragment takes the objects in
 * MainFragment.showList and posts them as "indicatorCatList" to the meal-plan web service through
 * the app's shared Volley queue. A non-empty "mealPlans" reply is stored in the array field and
 * drawn by OrderChallengeAdapter, one row per meal with its nested plan names. The share button
 * builds a list of installed send targets with getShareApps and hands it to a ShareToPlat menu. A
 * tapped entry goes either to the Facebook ShareDialog or to a plain-text intent aimed at that
 * package.
 */
package com.ralvador.hk.main;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.ralvador.hk.AppController;
import com.ralvador.hk.ProgressFragment;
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

public class OrderChallengeFragment extends ProgressFragment implements View.OnClickListener{
    /**
     * Share targets found by getShareApps; the ShareToPlat menu callback reads this same list by
     * position, so it must be filled before the menu is built.
     */
    ArrayList<AppInfoVo> appInfoVos;

    private ListView order_challenge_listview;
    private OrderChallengeAdapter orderChallengeAdapter;
    private RelativeLayout btnShare, btnReservation;
    private View root;
    private LayoutInflater inflater;
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;

    private ArrayList<Fragment> fragmentArrayList;
    /** share dialog frame */
    ShareToPlat shareToPlat;
    private String last_updated_time = "";
    /**
     * The context argument is not used; the fragment is created without an arguments bundle.
     */
    public static Fragment newInstance(Context context) {
        OrderChallengeFragment f = new OrderChallengeFragment();
        return f;
    }

    /**
     * Latest non-empty "mealPlans" array from the server; it starts empty so no adapter is set
     * until a reply carries at least one plan.
     */
    private JSONArray array = new JSONArray();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is kept in root and attached later through setContentView in
        // onActivityCreated; the returned view is the one built by the base class.
        root = inflater.inflate(R.layout.fragment_order_challenge, null);
        this.inflater = inflater;
        return super.onCreateView(inflater, container, savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Order matters here: content is set before its shown state is toggled, and views are
        // found in initView before setListener attaches click handlers to them.
        super.onActivityCreated(savedInstanceState);
        setContentView(root);
        setEmptyText(R.string.empty);
        setContentShown(false);

        initView(root);
        CommonUtillity.trackGoogleAnalytics(getActivity(),
                "Tracking_Meal_Details","Click_Today_Challenge_Tab","",0L);
        setListener();
        // The request runs only when the shared static list has entries; otherwise progress is
        // hidden at once and the list stays without an adapter.
        if(MainFragment.showList.size() > 0){
            initData(MainFragment.showList);
        }else{
            setContentShown(true);
        }

        // Share dialog
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
    }


    /**
     * Builds the body
     * {"request":{"apikey":123,"FWtoken":token,"data":{"indicatorCatList":[...]}}}, copying each
     * showList object in order. If a put throws, the exception is only printed and the partly
     * built body is still sent.
     */
    private void initData(List<JSONObject> showList) {
        JSONObject total = new JSONObject();
        JSONObject request = new JSONObject();
        JSONObject data = new JSONObject();
        JSONArray indicatorCatList = new JSONArray();
        try {
            request.put("apikey", 123);
            request.put("FWtoken", CommonUtillity.APP_TOKEN);
            for (int i = 0; i < showList.size(); i++)
            {
                JSONObject object3 = showList.get(i);
                indicatorCatList.put(object3);
            }
            data.put("indicatorCatList",indicatorCatList);
            request.put("data", data);
            total.put("request", request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtil.w("请求的数据==", data.toString());
        // A JsonObjectRequest given a non-null body and no method is sent by Volley as a POST;
        // both listeners run on the main thread, so they can touch views directly.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest("https://app.healthshop.example/WS/WCFService.svc/Get/MealPlan",total,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // The reply is parsed only when the helper reports success; otherwise
                        // array keeps what it held before, which is empty on the first load.
                        if(CommonUtillity.requestSuccess(response)){
                            try {
                                if(response.has("response")){
                                    JSONObject responseJSONObject = response.getJSONObject("response");
                                    if(responseJSONObject.has("data")){
                                        JSONObject data = responseJSONObject.getJSONObject("data");
                                        if(data.has("mealPlans")){
                                            JSONArray mealPlans = data.getJSONArray("mealPlans");
                                            // An empty "mealPlans" array does not replace the
                                            // stored one, so a previous non-empty result would
                                            // stay on screen.
                                            if(mealPlans.length() > 0 && mealPlans != null){
                                                array = mealPlans;
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The progress indicator is dismissed whether or not rows were set,
                        // leaving the empty text visible when nothing arrived.
                        if(array.length() > 0){
                            setData();
                        }
                        setContentShown(true);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error
            ) {
                // On a network or server error the content area is shown with whatever list was
                // already present; no message is displayed.
                setContentShown(true);
            }
        });
        // 20,000 ms socket timeout and zero retries, so a single slow reply ends in
        // onErrorResponse instead of being resent.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20 * 1000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The endpoint path is passed as the request tag to the app-wide queue.
        AppController.getInstance().addToRequestQueue(jsonObjReq, "/Get/MealPlan");
    }


    private void initView(View view) {
        order_challenge_listview=(ListView) view.findViewById(R.id.order_challenge_listview);
        // The buttons are looked up on the root field rather than the view parameter;
        // onActivityCreated passes root, so both refer to the same layout.
        btnShare = (RelativeLayout) root.findViewById(R.id.btnShare);
        btnReservation = (RelativeLayout) root.findViewById(R.id.btnReservation);
    }





    private void setListener() {
        btnShare.setOnClickListener(this);
        btnReservation.setOnClickListener(this);
    }



    /**
     * Lists activities that accept an ACTION_SEND text/plain intent and keeps those whose package
     * is the Facebook app, "com.whatsapp", or any name ending in "mail" (for example "x.y.mail"
     * matches but "x.y.mailer" does not). Each matching activity becomes one entry, so a package
     * with two send activities appears twice. The appInfoVos field is replaced on every call and
     * returned.
     */
    public List<AppInfoVo> getShareApps(Context context) {


        PackageManager packageManager = context.getPackageManager();
        appInfoVos = new ArrayList<AppInfoVo>();
        List<AppInfoVo> mApps = new ArrayList<AppInfoVo>();
        Intent intent = new Intent(Intent.ACTION_SEND, null);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("text/plain");

        List<ResolveInfo> resolveInfos = context.getPackageManager()
                .queryIntentActivities(intent, 0);

        for (int i = 0 ; i < resolveInfos.size(); i++)
        {
            AppInfoVo appInfoVo = new AppInfoVo();
            ResolveInfo resolveInfo = resolveInfos.get(i);

            if (resolveInfo.activityInfo.packageName.equals("com.facebook.katana"))
            {
                appInfoVo.setAppName(resolveInfo.loadLabel(packageManager).toString());
                appInfoVo.setIcon(resolveInfo.loadIcon(packageManager));
                appInfoVo.setPackageName(resolveInfo.activityInfo.packageName);
                appInfoVo.setLauncherName(resolveInfo.activityInfo.name);
                appInfoVos.add(appInfoVo);
            }
            if (resolveInfo.activityInfo.packageName.equals("com.whatsapp"))
            {
                appInfoVo.setAppName(resolveInfo.loadLabel(packageManager).toString());
                appInfoVo.setIcon(resolveInfo.loadIcon(packageManager));
                appInfoVo.setPackageName(resolveInfo.activityInfo.packageName);
                appInfoVo.setLauncherName(resolveInfo.activityInfo.name);
                appInfoVos.add(appInfoVo);
            }
            if (resolveInfo.activityInfo.packageName.endsWith("mail"))
            {
                appInfoVo.setAppName(resolveInfo.loadLabel(packageManager).toString());
                appInfoVo.setIcon(resolveInfo.loadIcon(packageManager));
                appInfoVo.setPackageName(resolveInfo.activityInfo.packageName);
                appInfoVo.setLauncherName(resolveInfo.activityInfo.name);
                appInfoVos.add(appInfoVo);
            }
        }
        return appInfoVos;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding to the CallbackManager lets the Facebook SDK finish a share started by
        // ShareDialog from this fragment.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnShare:
                // The return value is ignored; the call is made for its side effect of refreshing
                // appInfoVos, which the menu and its callback then share.
                getShareApps(getActivity());
                shareToPlat = new ShareToPlat(getActivity(), appInfoVos,
                        new ShareToPlat.LikeIosMenuItemClickListener() {
                            @Override
                            public void buttomMenuItemClick(int position) {
                                // The Facebook entry uses the SDK dialog with link content; when
                                // canShow is false the tap does nothing.
                                if ("com.facebook.katana".equals(appInfoVos.get(position).getPackageName()))
                                {
                                    if (ShareDialog.canShow(ShareLinkContent.class))
                                    {
                                        ShareContent linkContent = new ShareLinkContent.Builder()
                                                .setContentTitle("即時啟動你的Smart Health App")
                                                .setContentDescription(
                                                        "率先享用「InBody 身體成份分析」。瞬間透視你的內臟脂肪量、基礎代謝率、水腫指數等身體指標。Smart Health助你解除「體脂、體重、膚質」三大困擾")
                                                .setContentUrl(Uri.parse("https://app.healthshop.example/download/download.html"))
                                                .build();
                                        shareDialog.show(linkContent);
                                    }

                                } else
                                {
                                    // Other targets get a plain-text intent with the localized
                                    // share message followed by the download link; setPackage
                                    // sends it straight to the chosen app with no chooser.
                                    Intent share = new Intent(android.content.Intent.ACTION_SEND);
                                    share.setType("text/plain");
                                    share.putExtra(Intent.EXTRA_TEXT,
                                            getActivity().getString(R.string.login_share_content) + "https://app.healthshop.example/download/download.html");
                                    share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    share.setPackage(appInfoVos.get(position).getPackageName());
                                    startActivity(share);
                                }
                            }
                        });
                // The popup is centered over the activity view with id parent, so that id must
                // exist in the hosting activity's layout.
                shareToPlat.showAtLocation((View) getActivity().findViewById(R.id.parent),
                        Gravity.CENTER, 0, 0);
                break;
            case R.id.btnReservation:
                // Records an analytics event before opening the treatment booking screen.
                CommonUtillity.trackGoogleAnalytics(getActivity(),
                        "Tracking_Meal_Details","Click_Inbody_Booking","Challenge",0L);
                Intent intent = new Intent();
                intent.setClass(getActivity(), ActivityTreatmentMain.class);
                startActivity(intent);
                break;
        }
    }
    /**
     * A new adapter is created on every successful load, wrapping the current array reference.
     */
    private void setData() {
        orderChallengeAdapter = new OrderChallengeAdapter(array);
        order_challenge_listview.setAdapter(orderChallengeAdapter);
    }

    /**
     * Renders one row per meal-plan object; getItem and getItemId are stubs, so rows are read
     * straight from the array by position.
     */
    private class OrderChallengeAdapter extends BaseAdapter{
        private JSONArray array = new JSONArray();

        public OrderChallengeAdapter(JSONArray array){
            this.array = array;
        }
        @Override
        public int getCount() {
            return array.length();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call instead of reusing convertView, so the plan
            // container below starts empty and nested plan views never pile up.
            View view = inflater.inflate(R.layout.fragment_order_challenge_adapter_new, null);
            ImageView iv_type;
            LinearLayout lv_mealplan;
            TextView tx_functions;
            TextView tx_type;
            ImageView iv_mediaLib;
            iv_type = (ImageView) view.findViewById(R.id.iv_type);
            lv_mealplan = (LinearLayout) view.findViewById(R.id.lv_mealplan);
            tx_functions = (TextView) view.findViewById(R.id.tx_functions);
            tx_type = (TextView) view.findViewById(R.id.tx_type);
            iv_mediaLib = (ImageView) view.findViewById(R.id.iv_mediaLib);
            try {
                JSONObject object = array.getJSONObject(position);
                if(object != null){
                    if(object.has("type")){
                        String type = object.getString("type");
                        // the meal type code selects the icon
                        if(type.equals("1")){
                            iv_type.setImageResource(R.drawable.everyday_icon_morning);
                        }else if(type.equals("2")){
                            iv_type.setImageResource(R.drawable.everyday_icon_noon);
                        }else if(type.equals("3")){
                            iv_type.setImageResource(R.drawable.everyday_icon_night);
                        }else if(type.equals("4")){
                            iv_type.setImageResource(R.drawable.everyday_icon_morning);
                        }else{
                            iv_type.setImageResource(R.drawable.everyday_icon_morning);
                        }
                    }
                    if(object.has("name")){
                        tx_type.setText(object.getString("name"));
                    }
                    if(object.has("plans")){
                        // One plan item view is added per entry; an entry with a missing or empty
                        // name still gets a row with the layout's default text.
                        JSONArray plans = object.getJSONArray("plans");
                        if(plans != null && plans.length() > 0){
                            for (int i = 0; i < plans.length() ; i++){
                                View new_view = inflater.inflate(R.layout.orderchallenge_mealplan_item, null);
                                TextView tx_mealplan = (TextView) new_view.findViewById(R.id.tx_mealplan);
                                JSONObject obj = plans.getJSONObject(i);
                                if(obj.has("name")){
                                    String name = obj.getString("name");
                                    if(name != null && !name.equals("")){
                                        tx_mealplan.setText(name);
                                    }
                                }
                                lv_mealplan.addView(new_view);
                            }
                        }
                    }



                    // Only the first mediaLib entry's url is loaded; the 0, 0 arguments mean no
                    // default or error image is set while loading or on failure.
                    if(object.has("mediaLib")){
                        JSONArray mediaLib = object.getJSONArray("mediaLib");
                        if(mediaLib.length() > 0){
                            if(mediaLib.getJSONObject(0) != null){
                                if(mediaLib.getJSONObject(0).has("url")){
                                    String url = mediaLib.getJSONObject(0).getString("url");
                                    AppController.getInstance().getImageLoader().get(url,ImageLoader.getImageListener(iv_mediaLib, 0, 0));
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return view;
        }
    }


    /**
     * Adapter that shows one row per object in the given array, filling the text with its "name"
     * when non-empty.
     */
    class AppAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context context;
        private JSONArray array = new JSONArray();

        public AppAdapter(Context context, JSONArray array) {
            this.context = context;
            this.array = array;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return array.length();
        }

        @Override
        public ApplicationInfo getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Unlike OrderChallengeAdapter, the row id here is its position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = mInflater.inflate(R.layout.orderchallenge_mealplan_item, null);
            TextView tx_mealplan = (TextView) view.findViewById(R.id.tx_mealplan);
            try {
                JSONObject object = array.getJSONObject(position);
                if(object != null){
                    if(object.has("name")){
                        String name = object.getString("name");
                        LogUtil.w("名字是,,",name);
                        if(name != null && !name.equals("")){
                            tx_mealplan.setText(name);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return view;
        }
    }


}
