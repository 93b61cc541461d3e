/*
 * Drives the app's home screen: today's date and avatar, a rotating health tip, three indicator
 * values with coloured level dots, the step count with a kilocalorie estimate, the diet tip title,
 * and a morning, afternoon and night supplement checklist. onCreateView first draws cached JSON.
 * It then starts a chain of Volley requests in which each callback launches the next: InitData,
 * Inbody indexes, indicator category levels, then diet tips and solutions, then the supplement
 * plan. Each step saves its reply to the ACasheStringUtil cache. Results are kept in public static
 * fields that setEmptyData resets, and two Timers post to Handlers every five seconds to refresh
 * the step display and rotate the tip until onDestroy cancels them. Once the solutions arrive,
 * judgeIsSelectPlan chooses between the plan selector and the checklist, then routes to a
 * first-login section, a pending push page or the promotion popup.
 */
package com.ralvador.hk.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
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
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralvador.hk.AppController;
import com.ralvador.hk.MainFragmentActivity;
import com.ralvador.hk.ProgressFragment;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.ACasheStringUtil;
import com.ralvador.hk.Utils.DialogUtil;
import com.ralvador.hk.Utils.FragmentHelper;
import com.ralvador.hk.Utils.LogUtil;
import com.ralvador.hk.Utils.MyGifView;
import com.ralvador.hk.Utils.SPUtils;
import com.ralvador.hk.Utils.TraceUtil;
import com.ralvador.hk.achievement.AchievementMainFragment;
import com.ralvador.hk.cart.CartMainFragment;
import com.ralvador.hk.dbdata.Database;
import com.ralvador.hk.dbdata.ProductItem;
import com.ralvador.hk.gcm.PopPrizeActivity;
import com.ralvador.hk.healthblind.HealthBlindFragment;
import com.ralvador.hk.login.LoginFragment;
import com.ralvador.hk.product.ProductMainFragment;
import com.ralvador.hk.product.ProductSuggestDetailFragment;
import com.ralvador.hk.solution.SolutionMainFragment;
import com.ralvador.hk.taker.CommonUtillity;
import com.ralvador.hk.treatment.ActivityTreatmentMain;
import com.ralvador.hk.treatment.PriceActivity;
import com.ralvador.hk.view.PopPromotionView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends ProgressFragment: onCreateView returns the base view and keeps the inflated layout in
 * root, which onActivityCreated hands to setContentView, while the base's showLoading and
 * closeLoading bracket the request chain. Implementing View.OnClickListener lets the single
 * onClick switch serve every view that setListener registers.
 */
public class MainFragment extends ProgressFragment implements View.OnClickListener {
    private ListViewAdapter mListViewAdapter;
    private RelativeLayout step_area;
    /**
     * timer drives the step refresh through hander, and tipTimer drives the tip rotation through
     * Timehander. Both are created in onActivityCreated only while null and are cancelled in
     * onDestroy.
     */
    Timer timer;
    Timer tipTimer;
    private AppController mApp;
    private TextView txtMorning;
    private TextView txtAfternoon;
    private TextView txtNight;
    private TextView txtDate;
    private TextView txtPercentFat;
    private TextView txtPercentFatSign;
    private TextView txtFat;
    private TextView txtPercentEnerg;
    private TextView txtPercentEnergSign;
    private TextView txtEnerg;
    private TextView txtPercentSkin;
    private TextView txtPercentSkinSign;
    private TextView txtSkin;
    private TextView txtChallenge;
    private TextView txtStepRecord;
    private TextView txtStep;
    private TextView txtTarget;
    private TextView txtTargetStep;
    private TextView txtDecrease;
    private TextView txtDecreaseKcal;
    private TextView txtSolution;
    private TextView txtDetails;
    private TextView txtTip;
    private TextView txtCup;
    private LinearLayout btnMorning;
    private LinearLayout btnAfternoon;
    private LinearLayout btnNight;
    private LinearLayout lvStepRecord;
    private LinearLayout lvChallenge;
    private LinearLayout btnDetails;
    private RelativeLayout btnMyFat;
    private RelativeLayout btnMyEnergy;
    private RelativeLayout btnMySkinType;
    private MyGifView gif2;
    private ListView lv_main1;
    private ListView lv_main2;
    private ListView lv_main3;
    private ImageView imgPercentFat;
    private ImageView imgPercentEnerg;
    private ImageView imgPercentSkin;
    private ImageView imgProfile;
    public View root;
    /**
     * Read from the fragment arguments in onCreateView; when true, the home screen opens the cart
     * on top of itself straight away.
     */
    private boolean isFromCartPage;
    private Activity _aActivity;
    /**
     * Holds one supplementList array per dosage period, in the order the server lists the periods.
     * Positions 0, 1 and 2 feed lv_main1, lv_main2 and lv_main3, their adapters send them as
     * dosagePeriodType "1", "2" and "3", and go2Detail picks one by clickPlan.
     */
    public ArrayList<JSONArray> bottomListViewData = new ArrayList<>();
    /**
     * Holds latest_createAt from the Inbody indexes data. It and the four chart URLs below are
     * filled by requestAPI from both the cache and the server reply; the URLs change only when the
     * data carries last4PointChartUrl.
     */
    public static String serverTime_bayinbay = "";
    public static String last4PointChartUrl;
    public static String halfYearChartUrl;
    public static String oneYearChartUrl;
    public static String threeYearChartUrl;
    /**
     * Rebuilt on each setTopTip call: arrays 1 to 3 receive the type-2 tips matched to categories
     * 1 to 3, and array 4 receives the type-1 tips that match a category.
     */
    public static JSONArray newMessageArray1;
    public static JSONArray newMessageArray2;
    public static JSONArray newMessageArray3;
    public static JSONArray newMessageArray4;
    /**
     * Raw tip groups from Get/Tips or its cache. Only a non-empty array replaces it, so an empty
     * reply keeps the groups already held.
     */
    public static JSONArray newMessageDataArray = new JSONArray();
    public static List bodyFatTopDescription = new ArrayList();
    /**
     * The complete, unfiltered type-1 tip list that Timehander cycles through; it stays null until
     * setTopTip or setEmptyData assigns it.
     */
    public static JSONArray topTipArray;
    /**
     * One entry per indicator category, in indicatorCatList order. initData fills titles, ids and
     * descriptions from InitData, and requestAPI appends the bodyFat history lists to the entry at
     * the same category index.
     */
    public static List<requestData_bodyfat> requestData_bodyfat = new ArrayList<requestData_bodyfat>();
    /**
     * Filled by requestAPI_getSolution, grouped by indicatorCatId 1, 2, 3. A non-empty selected
     * list makes judgeIsSelectPlan show the supplement checklist instead of the plan selector.
     */
    public static List solutionData_latestList = new ArrayList<>();
    public static List solutionData_selectedList = new ArrayList<>();
    /**
     * Every supplement object from Get/Supplements is appended here and also written to the local
     * database through CommonUtillity.setSqlData.
     */
    public static List productData = new ArrayList<>();
    /**
     * One map per indicator, holding its id and latest_level, built by requestAPI; initTopHealth
     * sends only the maps that have both keys.
     */
    public static ArrayList<HashMap> OverallHealthList = new ArrayList<>();
    /**
     * Category summaries (id, value, level) from Get/IndicatorCatLevel or its cache. setView draws
     * them, setTopTip and Timehander match tips against their levels, and initDiet posts them as
     * its indicatorCatList.
     */
    public static List<JSONObject> showList = new ArrayList<>();
    /**
     * The diet tips last shown, taken either from the server or from the resourcetaker_getdiettips
     * cache.
     */
    public static JSONArray DietPlanDataList = new JSONArray();
    public static List<JSONObject> messageList = new ArrayList<>();
    public static List messageLists = new ArrayList();
    public static boolean CropData_bodyfat= false;
    private SharedPreferences sharedPreferences;
    private SharedPreferences SPStoreage;
    /**
     * serverTime from the last IndicatorCatLevel reply or its cache, kept exactly as received.
     */
    public static String serverTime;
    /**
     * Daily step target from Get/Steps/Chart or its cache, kept as the text shown before the unit
     * suffix.
     */
    public static String targetDailyMaxValue;
    /**
     * The dateType of every diet tip as a string, rebuilt by each putDietData call.
     */
    public static ArrayList<String> dietData = new ArrayList<>();
    private RelativeLayout layout_select_plan;
    private LinearLayout layout_showData;
    /**
     * Selected period index: handleClickMorning, handleClickAfternoon and handleClickNight set 0,
     * 1 and 2, and go2Detail uses it to pick from bottomListViewData.
     */
    private int clickPlan = 0;
    /**
     * Title handed to ProductSuggestDetailFragment in getLocalData; each period handler overwrites
     * it with its own label.
     */
    private String txt_planTypeGroup = "早餐组合";//早午晚组合
    /**
     * Products of the selected period. go2Detail resets it, and getLocalData fills it before
     * opening the detail screen.
     */
    private ArrayList<ProductItem> dataPlanGroup = new ArrayList<>();
    /**
     * Promotion values copied by showPopBaner. Each is assigned only when its key is present, so a
     * key missing from a newer promotion leaves the earlier value in place.
     */
    public static String popImageUrl,popToAppPage,popPromotionText,popToExternalUrl,popReferenceId;
    /**
     * The promotion dialog; onDestroyView dismisses it if it is still showing.
     */
    PopPromotionView pop;
    /**
     * Scratch value that Timehander overwrites with the level of each showList entry it compares.
     */
    private int level=0;
    private int level2 = 0;
    // the latest plan of an indicator category (1 body fat, 2 energy, 3 skin), or null
    public static JSONObject latestSolution(String indicatorCatId) {
        // Scans in list order, which requestAPI_getSolution groups by category, and returns the
        // first match. optString gives an empty string for an entry without indicatorCatId, so
        // such an entry matches no non-empty id.
        for (Object latest : solutionData_latestList) {
            if (indicatorCatId.equals(((JSONObject) latest).optString("indicatorCatId"))) return (JSONObject) latest;
        }
        return null;
    }
    /**
     * Each static container is replaced by a new empty object rather than cleared, so a list
     * reference taken earlier keeps its old contents. The chart URLs, serverTime,
     * serverTime_bayinbay, targetDailyMaxValue, dietData and the pop values are left as they were.
     * The method also resets CommonUtillity.isClickGuestLogin to false.
     */
    public static void setEmptyData() {
        newMessageDataArray = new JSONArray();
        bodyFatTopDescription = new ArrayList();
        newMessageArray1 = new JSONArray();
        newMessageArray2 = new JSONArray();
        newMessageArray3 = new JSONArray();
        newMessageArray4 = new JSONArray();
        topTipArray = new JSONArray();
        requestData_bodyfat = new ArrayList<>();
        solutionData_latestList = new ArrayList<>();
        solutionData_selectedList = new ArrayList<>();
        productData = new ArrayList<>();
        OverallHealthList = new ArrayList<>();
        showList = new ArrayList<>();
        DietPlanDataList = new JSONArray();
        CropData_bodyfat= false;
        messageList = new ArrayList<>();
        messageLists = new ArrayList();
        CommonUtillity.isClickGuestLogin = false;
    }

    /**
     * Sets no arguments and ignores context, so isFromCartPage stays false unless the caller sets
     * arguments on the result.
     */
    public static Fragment newInstance(Context context) {
        MainFragment f = new MainFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("onCreate-----", "onCreate");
        // The user_setting preferences hold STEP, ACTIVITY_TIME and the other counters that
        // setStep and updateStepToServer read. They are opened here because both of those run
        // later, from onActivityCreated and from the timer.
        SPStoreage = getActivity().getSharedPreferences("user_setting",Context.MODE_PRIVATE);
        }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without a parent and kept in root, because onActivityCreated passes it to
        // setContentView instead of returning it from here.
        root = inflater.inflate(R.layout.fragment_main, null);
        Log.e("onCreateView-----", "onCreateView");
        mApp = (AppController) getActivity().getApplication();
        _aActivity = getActivity();
        // initView must run first, since setListener, setTopHead and initTotalStepCount all use
        // the views it looks up. initData then shows cached data and starts the request chain.
        initView(root);
        setListener();
        setTopHead();
        initTotalStepCount();
        initData();
        setListener();
        TraceUtil.sendScreenToAnalytics((AppController) getActivity().getApplication(),
                "Tracking");
        // When the caller passed isFromCartPage true, the cart opens as a child fragment and
        // receives the same flag, on top of a home screen whose requests are already started.
        if (getArguments() != null) {
            isFromCartPage = getArguments().getBoolean("isFromCartPage", false);
            if (isFromCartPage) { // 如果是从其他界面切换过来的
                Fragment mCartMainFragment = CartMainFragment.newInstance(getActivity());
                Bundle bundle = new Bundle();
                bundle.putBoolean("isFromCartPage", true);
                mCartMainFragment.setArguments(bundle);
                FragmentHelper.startChildFragment(getActivity(), mCartMainFragment);
            }
        }
        // Returns the base ProgressFragment view; root is attached to it later through
        // setContentView.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Asks Get/PromotionPopup for the current promotion and hands only the first data entry to
     * showPopBaner. judgeIsSelectPlan calls it only when this is not the first login and no push
     * target is pending. The request allows no retries and times out after 20 seconds, like the
     * other requests here that set a policy.
     */
    private void initPromotionPopup() {
        JSONObject total = new JSONObject();
        JSONObject request = new JSONObject();
        try {
            request.put("apikey", 123);
            request.put("FWtoken", CommonUtillity.APP_TOKEN);
            total.put("request", request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtil.w("返回来的参数", request.toString());
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                "https://app.healthservice.example/ServiceWS/WCFService.svc/Get/PromotionPopup ", total,
                 new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        LogUtil.w("返回来的参数",response.toString());
                        // Replies that CommonUtillity.requestSuccess rejects, or that have no data
                        // or an empty data array, show nothing; network errors are only logged.
                        if (CommonUtillity.requestSuccess(response) ) {
                            if(response.has("response")){
                                try {
                                    JSONObject responseJSONObject = response.getJSONObject("response");
                                    if(responseJSONObject.has("data")){
                                        JSONArray dataArray = responseJSONObject.getJSONArray("data");
                                        if(dataArray.length() > 0){
                                            JSONObject object =  (JSONObject)dataArray.get(0);
                                            if(object != null){
                                                showPopBaner(object);
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("/Get/PromotionPopup ", "error", error);
                    }
                });
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                20 * 1000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq,
                "/Get/PromotionPopup ");
    }

    /**
     * Copies ToAppPage, PromotionText, ToExternalUrl, ReferenceId and the first mediaLib url into
     * the static pop fields. It then shows PopPromotionView only when an image URL exists and
     * CommonUtillity's show flag is set.
     */
    private void showPopBaner(JSONObject object) {
        if(object.has("ToAppPage")){
            try {
                popToAppPage = object.getString("ToAppPage");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(object.has("PromotionText")){
            try {
                popPromotionText = object.getString("PromotionText");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(object.has("ToExternalUrl")){
            try {
                popToExternalUrl = object.getString("ToExternalUrl");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(object.has("ReferenceId")){
            try {
                popReferenceId = object.getString("ReferenceId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(object.has("mediaLib")){
            try {
                JSONArray mediaLibArray = object.getJSONArray("mediaLib");
                if(mediaLibArray.length() > 0){
                    JSONObject imagObject = mediaLibArray.getJSONObject(0);
                    if(imagObject.has("url")){
                        popImageUrl = imagObject.getString("url");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // With no image URL nothing is shown and the show flag is left untouched, so a later
        // promotion that has an image can still appear.
        if(!TextUtils.isEmpty(popImageUrl)){
            if(CommonUtillity.getShowPopBarner(mApp)){
                // A finishing activity gets no dialog, because its window is being torn down; the
                // show flag below is cleared in either case.
                if(!_aActivity.isFinishing()){
                    pop = new PopPromotionView(_aActivity, R.style.dialog);
                    pop.showDialog(popImageUrl,popPromotionText,popToAppPage);
                    pop.setOnMenuCheckChange(new PopPromotionView.OnMenuCheckChange() {
                        @Override
                        public void check(String toapppage) {
                            // ToAppPage "0" opens ToExternalUrl through an ACTION_VIEW intent. Any
                            // other code is wrapped in the same JSON shape as a push message and
                            // routed through gotoPageDetail, so both paths share one page mapping.
                            if("0".equals(popToAppPage)){
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri content_url = Uri.parse(popToExternalUrl);
                                intent.setData(content_url);
                                startActivity(intent);
                            }else{
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("ToAppPage",popToAppPage);
                                    jsonObject.put("ReferenceId",popReferenceId);
                                    jsonObject.put("ToExternalUrl",popToExternalUrl);
                                     gotoPageDetail(jsonObject.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
                // Clearing the flag makes the popup a one-time display until CommonUtillity's flag
                // is set true again.
                CommonUtillity.setShowPopBarner(mApp,false);
            }
        }
    }

    /**
     * Draws cached diet tips first, then posts the current showList as indicatorCatList with the
     * cached serverTime as lastModifiedAt. It must run after showList is filled, which is why
     * initTopHealth's callback calls it after replacing showList. The loading view is raised only
     * when there is no cache to show.
     */
    private void initDiet() {
        final String lastModifiedAt = ACasheStringUtil.getServerTime("resourcetaker_getdiettips",mApp);
        JSONObject localJsonObject = ACasheStringUtil.getJSONObjectCache("resourcetaker_getdiettips",mApp);
        if(localJsonObject != null){
            try {
                if(localJsonObject.has("response")){
                    JSONObject responseJSONObject = localJsonObject.getJSONObject("response");
                    if(responseJSONObject.has("data")){
                        JSONArray data = responseJSONObject.getJSONArray("data");
                        DietPlanDataList = data;
                        putDietData(data);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            showLoading();
        }
        JSONObject total = new JSONObject();
        JSONObject request = new JSONObject();
        JSONObject data = new JSONObject();
        JSONArray indicatorCatList = new JSONArray();
        try {
            request.put("apikey", 123);
            request.put("FWtoken", CommonUtillity.APP_TOKEN);
            for(int i =0;i<showList.size();i++){
                JSONObject object4 = showList.get(i);
                indicatorCatList.put(object4);
            }
            data.put("indicatorCatList", indicatorCatList);
            request.put("data", data);
            request.put("lastModifiedAt", lastModifiedAt);
            total.put("request", request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                "https://app.healthservice.example/ServiceWS/WCFService.svc/Get/DietTips", total,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        LogUtil.w(" ResourceTaker.GetDietTips ", response.toString());
                        LogUtil.e("/Get/DietTips", response.toString());
                        closeLoading();
                        boolean  requestSuccess = CommonUtillity.requestSuccess(response);
                        try {
                            // A non-empty data array replaces the tips, refreshes the cache and
                            // stores the reply's serverTime for the next lastModifiedAt. An empty
                            // array redraws from the cached copy instead, so the display keeps its
                            // earlier tips.
                            if (requestSuccess && response.has("response")) {
                                JSONObject responseJSONObject = response
                                        .getJSONObject("response");
                                if(responseJSONObject.has("data")){
                                    JSONArray data = responseJSONObject.getJSONArray("data");
                                    if(data.length() > 0){
                                        DietPlanDataList = data;
                                        putDietData(data);
                                        // The old cache entry is cleared before saving, so the key
                                        // holds only the latest reply.
                                        ACasheStringUtil.clearCacheByKey("resourcetaker_getdiettips",mApp);
                                        ACasheStringUtil.saveCache("resourcetaker_getdiettips",response,mApp);
                                        JSONObject responseObj = response.getJSONObject("response");
                                        if(responseJSONObject.has("serverTime")){
                                            ACasheStringUtil.setServerTime("resourcetaker_getdiettips", responseObj.getString("serverTime"),mApp);
                                        }
                                    }else{
                                       String serverTime = ACasheStringUtil.getServerTime("resourcetaker_getdiettips",mApp);
                                        JSONObject localJsonObject = ACasheStringUtil.getJSONObjectCache("resourcetaker_getdiettips",mApp);
                                        if(localJsonObject != null){
                                            try {
                                                if(localJsonObject.has("response")){
                                                    JSONObject responseJSONObject1 = localJsonObject.getJSONObject("response");
                                                    if(responseJSONObject1.has("data")){
                                                        JSONArray data1 = responseJSONObject1.getJSONArray("data");
                                                        DietPlanDataList = data1;
                                                        putDietData(data1);
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }else{
                                            closeLoading(); // no tips yet: nothing to wait for
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        closeLoading();
                        Log.e("/Get/DietTips", "error", error);
                    }
                });
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                20 * 1000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq,
                "/Get/DietTips");
    }

    /**
     * Sets txtCup to the title of the tip whose integer dateType equals
     * CommonUtillity.getTodayType(). If several match, the last one in array order wins; if none
     * match, txtCup is set to an empty string. A malformed entry throws before setText, leaving
     * the previous text.
     */
    private void putDietData(JSONArray data) {
        String title = "";
        dietData.clear(); // the dates of these tips only
        try {
            for(int i = 0;i<data.length(); i++){
                JSONObject jsonObject = data.getJSONObject(i);
                if(CommonUtillity.getTodayType() == jsonObject.getInt("dateType")){
                    title = jsonObject.getString("title");}
                dietData.add(jsonObject.getString("dateType"));
            }
            txtCup.setText(title);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the daily step target from cache, then asks Get/Steps/Chart for Daily, Weekly and
     * Monthly ranges with empty startDate values; only dailyMaxValue is used here. The reply is
     * cached only when it carries a non-empty dailyMaxValue, so a reply without one keeps the
     * earlier cache. Errors are ignored.
     */
    private void initTotalStepCount() {
        JSONObject stepObj = ACasheStringUtil.getJSONObjectCache("resourcetaker_getstepschart",mApp);
        if(stepObj != null){
            try {
                if(stepObj.has("response")){
                    JSONObject responseJSONObject = stepObj.getJSONObject("response");
                    if(responseJSONObject.has("data")){
                        JSONObject dataObject = responseJSONObject.getJSONObject("data");
                        if(dataObject != null){
                            if(dataObject.has("dailyMaxValue")){
                                String dailyMaxValue = dataObject.getString("dailyMaxValue");
                                if(dailyMaxValue != null && !dailyMaxValue.equals("")){
                                    // The target is shown with a fixed unit character appended,
                                    // and the bare value is kept in the static
                                    // targetDailyMaxValue.
                                    txtTargetStep.setText(dailyMaxValue+"步");
                                    targetDailyMaxValue = dailyMaxValue;}}}}}
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        JSONObject total = new JSONObject();
        JSONObject request = new JSONObject();
        JSONObject data = new JSONObject();
        JSONArray rangeList = new JSONArray();
        try {
            request.put("apikey", 123);
            request.put("FWtoken", CommonUtillity.APP_TOKEN);
            JSONObject temp = new JSONObject();
            temp.put("type", "Daily");
            temp.put("startDate", "");
            rangeList.put(temp);
            JSONObject temp1 = new JSONObject();
            temp1.put("type", "Weekly");
            temp1.put("startDate", "");
            rangeList.put(temp1);
            JSONObject temp2 = new JSONObject();
            temp2.put("type", "Monthly");
            temp2.put("startDate", "");
            rangeList.put(temp2);
            data.put("rangeList", rangeList);
            request.put("data", data);
            total.put("request", request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                "https://app.healthservice.example/ServiceWS/WCFService.svc/Get/Steps/Chart", total,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("/Get/Steps/Chart", response.toString());
                        // CommonUtillity.isTokenFailure sees every reply, successful or not,
                        // before the success check.
                        CommonUtillity.isTokenFailure(getActivity(), response);
                        if (CommonUtillity.requestSuccess(response)) {
                            try {
                                if(response.has("response")){
                                    JSONObject responseJSONObject = response.getJSONObject("response");
                                    if(responseJSONObject.has("data")){
                                        JSONObject dataObject = responseJSONObject.getJSONObject("data");
                                        if(dataObject != null){
                                            if(dataObject.has("dailyMaxValue")){
                                                String dailyMaxValue = dataObject.getString("dailyMaxValue");
                                                if(dailyMaxValue != null && !dailyMaxValue.equals("")){
                                                    txtTargetStep.setText(dailyMaxValue+"步");
                                                    targetDailyMaxValue = dailyMaxValue;
                                                    ACasheStringUtil.clearCacheByKey("resourcetaker_getstepschart",mApp);
                                                    ACasheStringUtil.saveCache("resourcetaker_getstepschart",response,mApp);
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                20 * 1000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq,
                "/Get/Steps/Chart");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.e("onActivityCreated-----", "onActivityCreated");
        // the tasks run once per fragment (a TimerTask can't be scheduled again), until onDestroy
        if (timer == null) {
            timer = new Timer();
            // First tick after 100 ms, then every 5000 ms. The tasks only post messages, because
            // views must not be touched from the Timer thread.
            timer.schedule(task, 100, 5000);
        }

        if (tipTimer == null) {
            tipTimer = new Timer();
            tipTimer.schedule(tipTimerTask, 100, 5000);
        }

        // Shows the inflated layout at once through ProgressFragment, with R.string.empty as the
        // empty-state text.
        setContentView(root);
        setEmptyText(R.string.empty);
        setContentShown(true);
        // setStep runs first, so the field Step holds the same STEP value that updateStepToServer
        // reads; getCal, used for totalCalorie in the upload, reads that field.
        setStep();
        updateStepToServer();
    }

    /**
     * Reads STEP and three activity counters from user_setting and submits them to Submit/Steps as
     * one stepsDataList entry stamped with the current time. The reply body is ignored, and errors
     * are only logged.
     */
    private void updateStepToServer() {
        final int Step_ = SPStoreage.getInt("STEP", 0);

    	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curren = new Date(System.currentTimeMillis());
        final String currDate = format.format(curren);

        SimpleDateFormat format_set = new SimpleDateFormat("yyyy-MM-dd");
        Date curren_set = new Date(System.currentTimeMillis());
        String currDate_set = format_set.format(curren_set);
        // Removing the dashes turns yyyy-MM-dd into a yyyyMMdd integer, so a later day compares
        // greater, including across month and year ends. stepstoreday defaults to 0, so the first
        // run on a device uploads.
        int curren_date = Integer.valueOf(currDate_set.replace("-", ""));
        
        stepSetSP = getActivity().getSharedPreferences("user_setting",Context.MODE_PRIVATE);
        stepStoreDay = stepSetSP.getInt("stepstoreday",0);
        // upload at most once per day
        if(curren_date - stepStoreDay > 0){
           
        		 // The day is committed before the request is built and sent, so a failed upload
        		 // is not repeated until the date changes.
        		 stepSPEditor = stepSetSP.edit();
				 stepSPEditor.putInt("stepstoreday",  curren_date);
				 stepSPEditor.commit();
        	
    		final JSONObject request = new JSONObject();
    		JSONObject data = new JSONObject();
    		JSONObject steplist_main = new JSONObject();
    		JSONArray steplist_array = new JSONArray();
    		JSONObject steplist_obj = new JSONObject();
    		try {
    			data.put("apikey", "123");
    			data.put("FWtoken", CommonUtillity.APP_TOKEN);
    			int activityTime = SPStoreage.getInt("ACTIVITY_TIME", 0);
    			int maxActivityTime = SPStoreage.getInt("MAX_ACTIVITY_TIME",0);
    			int maxNoActivityTime = SPStoreage.getInt("MAX_NOACTIVITY_TIME",0);
    			// Each counter is multiplied by 10 and then divided by 60 with integer division; a
    			// positive result below one becomes 1, and zero stays 0. Example: activityTime 20
    			// gives 200 / 60 = 3, while activityTime 3 gives 30 / 60 = 0, which is raised to
    			// 1.
    			int totalEventMin = activityTime * 10;
    			int maxEventMin = maxActivityTime *10;
    			int maxIdleMin = maxNoActivityTime *10;
    			if(activityTime > 0){
    				int temp = totalEventMin / 60;
    				if(temp > 0){
    					totalEventMin = totalEventMin / 60;
    				}else{
    					totalEventMin = 1;
                	}
    			}
    			if(maxEventMin > 0){
    				int temp = maxEventMin / 60;
    				if(temp > 0){
    					maxEventMin = maxEventMin / 60;
    				}else{
    					maxEventMin = 1;
    				}
    			}
    			if(maxIdleMin > 0){
    				int temp = maxIdleMin / 60;
    				if(temp > 0){
    					maxIdleMin = maxIdleMin / 60;
    				}else{
    					maxIdleMin = 1;
    				}
    			}
    			steplist_obj.put("steps", Step_);
    			steplist_obj.put("totalEventMin", totalEventMin);
    			steplist_obj.put("maxEventMin", maxEventMin);
    			steplist_obj.put("totalCalorie",getCal(Step_));
    			steplist_obj.put("maxIdleMin", maxIdleMin);
    			// The date carries the full yyyy-MM-dd HH:mm:ss time of this call, not the start
    			// of the day.
    			steplist_obj.put("date", currDate);
    			steplist_array.put(0,steplist_obj);
    			steplist_main.put("stepsDataList",steplist_array );
    			data.put("data", steplist_main);
    			request.put("request", data);
    			JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                        "https://app.healthservice.example/ServiceWS/WCFService.svc/Submit/Steps", request,
                        new Response.Listener<JSONObject>() {
    			@Override
            	public void onResponse(JSONObject response) {
                }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("/Submit/Steps", "error", error);
                    }
                });
                jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                AppController.getInstance().addToRequestQueue(jsonObjReq, "/Submit/Steps");
                } catch (JSONException e) {
                e.printStackTrace();
                }
        
           }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e("onPause---------", "onPause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("onDestroy---------", "onDestroy");
        // Cancelling stops further ticks; a message already posted to a Handler can still be
        // handled once afterwards.
        if (timer != null) {
            timer.cancel();
        }
        if (tipTimer != null) {
            tipTimer.cancel();
        }
    }
    /**
     * Truncates Step × 0.0326 to an int. For example, 2500 steps gives 81.5 and returns 81, and an
     * argument of zero or below returns 0.
     */
    private int getCal(int step){
    	int i = 0;
		if(step > 0){
			double cal = Step*0.0326;
			i = (int)cal;
		}
    	return i;
    }
    /**
     * Runs on the Timer thread and only sends message 1 to hander, which calls setStep on the
     * thread that created the fragment.
     */
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            hander.sendEmptyMessage(1);
        }
    };

    TimerTask tipTimerTask = new TimerTask() {
        @Override
        public void run() {
            Timehander.sendEmptyMessage(1);
        }
    };
    private int tipTopIndex = 0;

    // rotates through the top tips, one per tick
    private Handler Timehander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Does nothing until topTipArray holds tips. The tip at tipTopIndex is shown only when
            // its dateType equals CommonUtillity.getTodayType() and, for indicatorType 1, 2 or 3,
            // some showList entry has the same level as the tip's indicatorLevel. Otherwise the
            // previous text stays, and the index still advances.
            if(topTipArray != null && topTipArray.length() > 0){
                try {
                    JSONObject ba = topTipArray.getJSONObject(tipTopIndex);
                    if(ba != null){
                        JSONObject object = topTipArray.getJSONObject(tipTopIndex);
                        if(object.has("description") && object.has("dateType") && object.has("indicatorLevel") && object.has("indicatorType")){
                            String description = object.getString("description");
                            String dateType = object.getString("dateType");
                            String indicatorLevel = object.getString("indicatorLevel");
                            String indicatorType = object.getString("indicatorType");
                            if(CommonUtillity.getTodayType() == Integer.valueOf(dateType)) {
                                if(showList != null && showList.size() > 0) {
                                    for (int i = 0; i < showList.size(); i++) {
                                        JSONObject object1 = showList.get(i);
                                        // Unlike setTopTip, which pairs type n with showList entry
                                        // n−1, this loop compares the tip with every entry's
                                        // level.
                                        level = Integer.parseInt(object1.getString("level"));
                                        boolean ba1 = "1".equals(indicatorType) && level == Integer.valueOf(indicatorLevel);
                                        boolean ba2 = "2".equals(indicatorType) && level == Integer.valueOf(indicatorLevel);
                                        boolean ba3 = "3".equals(indicatorType) && level == Integer.valueOf(indicatorLevel);
                                        if ((ba1 || ba2 || ba3) && (description != null && !description.equals(""))) {
                                            txtTip.setText(Html.fromHtml(description));
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // With three tips the index goes 0, 1, 2 and back to 0. setTopTip resets it to 0
                // whenever it rebuilds the tips, which keeps it inside a replaced array.
                if(tipTopIndex < topTipArray.length() - 1){
                    tipTopIndex = tipTopIndex + 1;
                }else{
                    tipTopIndex = 0;
                }
            }
        }
    };

    /**
     * Handles hander's ticks from timer on the fragment's creating thread, so setStep can update
     * views.
     */
    private Handler hander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            setStep();
        }
    };

    /**
     * The latest STEP value read by setStep; getCal also reads it.
     */
    private int Step;
    /**
     * Refreshes the step count, the kilocalorie text and the animation size from user_setting on
     * each tick. Kilocalories are Step × 0.0326 with two decimals: 1000 steps shows "32.60Kcal",
     * and 10 steps gives 0.326, which "#.00" renders as ".33", so a leading 0 makes "0.33Kcal".
     */
    private void setStep() {
        int height1 = CommonUtillity.getViewHeight(step_area);
        Step = SPStoreage.getInt("STEP", 0);
        DecimalFormat df = new DecimalFormat("#.00");
        if(Step > 0){
        	double cal = Step*0.0326;
            String value = df.format(cal);
            if (value.startsWith(".")){
                value = "0" + value;
            }
            txtDecreaseKcal.setText(value+"Kcal");
        }else{
        	txtDecreaseKcal.setText("0.00Kcal");
        }
        txtStep.setText(""+Step);
        try {
            // Reloads the animation and makes gif2 a square whose side is step_area's height from
            // CommonUtillity.getViewHeight. Any failure here, including a failed cast of the
            // layout params, is only logged.
            gif2.setMovieResource(R.drawable.unnamed);
            RelativeLayout.LayoutParams para;
            para = (RelativeLayout.LayoutParams) gif2.getLayoutParams();
            para.height = height1;
            para.width = height1;
            gif2.setLayoutParams(para);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * updateStepToServer opens these on the same user_setting file as SPStoreage; stepstoreday
     * holds the last upload day as a yyyyMMdd integer.
     */
    protected SharedPreferences stepSetSP;
    private int stepStoreDay;
    protected SharedPreferences.Editor stepSPEditor;
    @Override
    public void onResume() {
        super.onResume();
        Log.e("onResume-----", "onResume");
    }

    /**
     * Looks up every view once from root and opens the CommonUtillity.APP_NAME preferences that
     * setTopHead and judgeIsSelectPlan read. The period buttons start with morning fully opaque
     * and the others at 0.2 alpha, the same convention the period handlers apply later.
     */
    private void initView(View root) {
        sharedPreferences = getActivity().getSharedPreferences(CommonUtillity.APP_NAME, Context.MODE_PRIVATE);

        btnMyFat = (RelativeLayout) root.findViewById(R.id.btnMyFat);
        btnMyEnergy = (RelativeLayout) root.findViewById(R.id.btnMyEnergy);
        btnMySkinType = (RelativeLayout) root.findViewById(R.id.btnMySkinType);
        txtTip = (TextView) root.findViewById(R.id.txtTip);
        txtDate = (TextView) root.findViewById(R.id.txtDate);
        txtPercentFat = (TextView) root.findViewById(R.id.txtPercentFat);
        txtPercentFatSign = (TextView) root.findViewById(R.id.txtPercentFatSign);
        txtFat = (TextView) root.findViewById(R.id.txtFat);
        txtPercentEnerg = (TextView) root.findViewById(R.id.txtPercentEnerg);
        txtPercentEnergSign = (TextView) root
                .findViewById(R.id.txtPercentEnergSign);
        txtEnerg = (TextView) root.findViewById(R.id.txtEnerg);
        txtPercentSkin = (TextView) root.findViewById(R.id.txtPercentSkin);
        txtPercentSkinSign = (TextView) root
                .findViewById(R.id.txtPercentSkinSign);
        txtSkin = (TextView) root.findViewById(R.id.txtSkin);
        txtChallenge = (TextView) root.findViewById(R.id.txtChallenge);
        txtStepRecord = (TextView) root.findViewById(R.id.txtStepRecord);
        txtStep = (TextView) root.findViewById(R.id.txtStep);
        txtTarget = (TextView) root.findViewById(R.id.txtTarget);
        txtTargetStep = (TextView) root.findViewById(R.id.txtTargetStep);
        txtDecrease = (TextView) root.findViewById(R.id.txtDecrease);
        txtDecreaseKcal = (TextView) root.findViewById(R.id.txtDecreaseKcal);
        txtSolution = (TextView) root.findViewById(R.id.txtSolution);
        txtMorning = (TextView) root.findViewById(R.id.txtMorning);
        txtAfternoon = (TextView) root.findViewById(R.id.txtAfternoon);
        txtNight = (TextView) root.findViewById(R.id.txtNight);
        txtDetails = (TextView) root.findViewById(R.id.txtDetails);
        btnMorning = (LinearLayout) root.findViewById(R.id.btnMorning);
        btnAfternoon = (LinearLayout) root.findViewById(R.id.btnAfternoon);
        btnNight = (LinearLayout) root.findViewById(R.id.btnNight);
        lvStepRecord = (LinearLayout) root.findViewById(R.id.lvStepRecord);
        lvChallenge = (LinearLayout) root.findViewById(R.id.lvChallenge);
        btnDetails = (LinearLayout) root.findViewById(R.id.btnDetails);
        lv_main1 = (ListView) root.findViewById(R.id.lv_main1);
        lv_main2 = (ListView) root.findViewById(R.id.lv_main2);
        lv_main3 = (ListView) root.findViewById(R.id.lv_main3);
        imgPercentFat = (ImageView) root.findViewById(R.id.imgPercentFat);
        imgPercentEnerg = (ImageView) root.findViewById(R.id.imgPercentEnerg);
        imgPercentSkin = (ImageView) root.findViewById(R.id.imgPercentSkin);
        imgProfile = (ImageView) root.findViewById(R.id.imgProfile);
        gif2 = (MyGifView) root.findViewById(R.id.gif2);
        step_area = (RelativeLayout) root.findViewById(R.id.step_area);
        layout_showData = (LinearLayout) root.findViewById(R.id.layout_showData);
        layout_select_plan = (RelativeLayout) root.findViewById(R.id.layout_select_plan);
        txtCup = (TextView) root.findViewById(R.id.txtCup);

        btnMorning.setAlpha(1.0f);
        btnAfternoon.setAlpha(0.2f);
        btnNight.setAlpha(0.2f);

    }

    /**
     * Shows today's date as MM/dd/yyyy. When user_info is stored, it copies data.Avatar and
     * data.name_nick into CommonUtillity's static fields and loads the avatar into imgProfile. A
     * user_info without data, Avatar or name_nick throws and skips the rest of that block, but
     * loadingTopTip still runs.
     */
    private void setTopHead() {
        SimpleDateFormat sFormat = new SimpleDateFormat("MM/dd/yyyy");
        txtDate.setText(sFormat.format(new Date(new Date().getTime())));

        String userinfo = sharedPreferences.getString("user_info", ""); //没有数据就返回空
        if (!userinfo.equals("")) {

            JSONObject userinfoObject;
            try {
                userinfoObject = new JSONObject(userinfo);
                if (userinfoObject != null) {
                    String url = userinfoObject.getJSONObject("data").getString(
                            "Avatar");
                    String name_nick = userinfoObject.getJSONObject("data").getString("name_nick");
                    CommonUtillity.UserHeadurl = url;
                    CommonUtillity.User_NickName = name_nick;

                    if (!url.isEmpty()) {
                        // Passing 0 for both resource ids means ImageLoader sets no placeholder or
                        // error image, so imgProfile keeps its layout drawable until the avatar
                        // arrives.
                        AppController.getInstance().getImageLoader()
                                .get(url, ImageLoader.getImageListener(imgProfile, 0, 0));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        loadingTopTip();
    }

    /**
     * Asks Get/Tips for the current tip groups. Unlike most requests here, it shows a toast both
     * on a rejected reply and on a network error.
     */
    private void loadingTopTip() {
        JSONObject total = new JSONObject();
        JSONObject request = new JSONObject();
        try {
            request.put("apikey", 123);
            request.put("FWtoken", CommonUtillity.APP_TOKEN);
            total.put("request", request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtil.w("头部的请求数据", total.toString());
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                "https://app.healthservice.example/ServiceWS/WCFService.svc/Get/Tips", total,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("/Get/Tips", response.toString());
                        // On success the raw groups are replaced only if the new data is
                        // non-empty, setTopTip rebuilds the derived arrays, and the whole reply is
                        // cached for initData's next cached pass even when its data was empty.
                        if (CommonUtillity.requestSuccess(response)) {

                            try {
                                if (response.has("response")) {
                                    JSONObject responseJSONObject = response.getJSONObject("response");
                                    if(responseJSONObject.has("data")) {
                                        JSONArray data = responseJSONObject.getJSONArray("data");
                                        if(data != null && data.length() > 0){
                                            newMessageDataArray = data;
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if(newMessageDataArray.length() > 0){
                                setTopTip();
                            }
                            ACasheStringUtil.clearCacheByKey("resourcetaker_gettips",mApp);
                            ACasheStringUtil.saveCache("resourcetaker_gettips",response,mApp);

                        } else {

                            Toast.makeText(getActivity(),
                                    getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getActivity(), error.getMessage(),
                                Toast.LENGTH_SHORT).show();
                    }
                });
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                20 * 1000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq,
                "/Get/Tips");
    }

    /**
     * Splits newMessageDataArray by tipsType. Type 1 becomes topTipArray in full, and its matching
     * tips go to newMessageArray4; type-2 tips are sorted into newMessageArray1 to 3. A tip
     * matches when its dateType equals today's type and its indicatorType n pairs with the level
     * of showList entry n−1, so entries 0, 1 and 2 are read as categories 1, 2 and 3 whenever
     * showList is non-empty.
     */
    private void setTopTip() {
        tipTopIndex = 0;
        newMessageArray1 = new JSONArray();
        newMessageArray2 = new JSONArray();
        newMessageArray3 = new JSONArray();
        newMessageArray4 = new JSONArray();
        try {
            for(int i=0;i<newMessageDataArray.length();i++){
                JSONObject temp = newMessageDataArray.getJSONObject(i);
                String tipsType = "";
                if(temp.has("tipsType")){
                    tipsType = temp.getString("tipsType");
                }
                if(temp.has("list")){
                    JSONArray list = temp.getJSONArray("list");
                    if(list != null && list.length() > 0){
                        // Groups whose tipsType is neither "1" nor "2" are ignored; a group
                        // without tipsType keeps the empty default and is ignored too.
                        if(tipsType.equals("1")){
                            topTipArray = list;
                            for(int g = 0;g<list.length(); g++){
                                JSONObject object = list.getJSONObject(g);
                                String description;
                                String dateType;
                                String indicatorLevel;
                                String indicatorType;
                                if(object.has("description") && object.has("dateType") && object.has("indicatorLevel")
                                        && object.has("indicatorType")){
                                    description = object.getString("description");
                                    dateType = object.getString("dateType");
                                    indicatorLevel = object.getString("indicatorLevel");
                                    indicatorType = object.getString("indicatorType");
                                    if(CommonUtillity.getTodayType() == Integer.valueOf(dateType)) {
                                        if(showList != null && showList.size() > 0) {
                                                JSONObject object1 = showList.get(0);
                                                int level0 = Integer.parseInt(object1.getString("level"));
                                            JSONObject object2 = showList.get(1);
                                            int level1 = Integer.parseInt(object2.getString("level"));
                                            JSONObject object3 = showList.get(2);
                                            int level2 = Integer.parseInt(object3.getString("level"));
                                            boolean ba1 = "1".equals(indicatorType) && level0 == Integer.valueOf(indicatorLevel);
                                            boolean ba2 = "2".equals(indicatorType) && level1 == Integer.valueOf(indicatorLevel);
                                            boolean ba3 = "3".equals(indicatorType) && level2 == Integer.valueOf(indicatorLevel);
                                            if (ba1 || ba2 || ba3) {
                                                newMessageArray4.put(object);
                                                if (description != null && !description.equals("")) {
                                                    // Every matching type-1 tip writes txtTip in turn,
                                                    // so the last match in list order is what shows
                                                    // until Timehander's next tick.
                                                    txtTip.setText(Html.fromHtml(description));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }else{
                            if(tipsType.equals("2")){
                                for(int k = 0;k<list.length(); k++){
                                    JSONObject object = list.getJSONObject(k);
                                    if(object != null){
                                        if(object.has("indicatorType") && object.has("dateType") && object
                                                .has("indicatorLevel")){
                                            String indicatorType = object.getString("indicatorType");
                                            String dateType = object.getString("dateType");
                                            String indicatorLevel = object.getString("indicatorLevel");
                                            if(CommonUtillity.getTodayType() == Integer.valueOf(dateType)) {
                                                if(showList != null && showList.size() > 0) {
                                                    JSONObject object1 = showList.get(0);
                                                    int level0 = Integer.parseInt(object1.getString("level"));
                                                    JSONObject object2 = showList.get(1);
                                                    int level1 = Integer.parseInt(object2.getString("level"));
                                                    JSONObject object3 = showList.get(2);
                                                    int level2 = Integer.parseInt(object3.getString("level"));
                                                    boolean ba1 = "1".equals(indicatorType) && level0 == Integer.valueOf(indicatorLevel);
                                                    boolean ba2 = "2".equals(indicatorType) && level1 == Integer.valueOf(indicatorLevel);
                                                    boolean ba3 = "3".equals(indicatorType) && level2 == Integer.valueOf(indicatorLevel);
                                                    // The else-if chain puts a type-2 tip into at most
                                                    // one of the three arrays.
                                                    if (ba1) {
                                                        newMessageArray1.put(object);
                                                    } else if (ba2) {
                                                        newMessageArray2.put(object);
                                                    } else if (ba3) {
                                                        newMessageArray3.put(object);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads Inbody indicator history, first from the resourcetaker_inbodyindexes cache, then from
     * Get/Inbody/Indexes with version 3.0 and the cached serverTime as lastModifiedAt. Both passes
     * parse the same shape into OverallHealthList, bodyFatTopDescription, the chart URLs and the
     * bodyFat lists of requestData_bodyfat. The callback then moves on to initTopHealth.
     */
    private void requestAPI() {
        // OverallHealthList starts empty on each call, so the cached pass and the reply pass below
        // both append to a fresh list.
        OverallHealthList = new ArrayList<>();
        final String lastModifiedAt = ACasheStringUtil.getServerTime("resourcetaker_inbodyindexes",mApp);
        JSONObject localJsonObject = ACasheStringUtil.getJSONObjectCache("resourcetaker_inbodyindexes",mApp);
        if(localJsonObject != null){
            try {
                if(localJsonObject.has("response")){
                    JSONObject responseJSONObject = localJsonObject.getJSONObject("response");
                    if(responseJSONObject.has("data")){
                        JSONObject data = responseJSONObject.getJSONObject("data");
                        if(data.has("last4PointChartUrl")){
                            last4PointChartUrl = data.getString("last4PointChartUrl");
                            halfYearChartUrl = data.getString("halfYearChartUrl");
                            oneYearChartUrl = data.getString("oneYearChartUrl");
                            threeYearChartUrl = data.getString("threeYearChartUrl");
                        }
                        if(data.has("latest_createAt")){
                            serverTime_bayinbay = data.getString("latest_createAt");
                        }
                    if(data.has("indicatorCatList")){
                        JSONArray indicatorCatList = data.getJSONArray("indicatorCatList");
                        for(int i = 0; i< indicatorCatList.length(); i++){
                            JSONObject object1 = indicatorCatList.getJSONObject(i);
                            if(object1 != null){
                                if(object1.has("description")){
                                    // One description is appended per category that has one, in
                                    // category order.
                                    bodyFatTopDescription.add(object1.getString("description"));
                                }
                                if(object1.has("indicatorSubCatList")){
                                    JSONArray indicatorSubCatList = indicatorCatList.getJSONObject(i).getJSONArray
                                            ("indicatorSubCatList");
                                    // For each sub-category, five parallel lists are built:
                                    // indicator ids, the first value per indicator, the first
                                    // level per indicator ("null" when absent), chart maps with
                                    // all values plus the first entry's rangeSet, and
                                    // per-indicator lists of value and createAt maps. Ids and
                                    // values are added under separate key checks, so positions
                                    // line up only when each indicator carries both id and
                                    // dataList.
                                    for(int j = 0; j < indicatorSubCatList.length(); j++){
                                        List tempIdList = new ArrayList();
                                        List tempList = new ArrayList();
                                        List tempChartList = new ArrayList();
                                        List colorList = new ArrayList();
                                        List creageAtList = new ArrayList();
                                        if(indicatorSubCatList.getJSONObject(j).has("indicatorList")){
                                            JSONArray indicatorList = indicatorSubCatList.getJSONObject(j).getJSONArray
                                                    ("indicatorList");
                                            if(indicatorList != null && indicatorList.length() > 0){
                                                for(int k =0; k< indicatorList.length(); k++){
                                                    if(indicatorList.getJSONObject(k).has("dataList")){
                                                        JSONArray dataList = indicatorList.getJSONObject(k).getJSONArray
                                                                ("dataList");
                                                        Map tempMap = new HashMap();
                                                        List<String> list1 = new ArrayList<>();
                                                        List list2 = new ArrayList<>();
                                                        for(int l = 0;l<dataList.length(); l++){
                                                            Map createAtMap = new HashMap();
                                                            if(dataList.getJSONObject(l).has("value")){
                                                                String value = dataList.getJSONObject(l).getString("value");
                                                                list1.add(value);
                                                                createAtMap.put("value",value);
                                                               // Only the first dataList entry (l == 0) supplies
                                                               // the latest value, the colour level and the
                                                               // rangeSet; later entries feed only the chart data
                                                               // and the createAt lists.
                                                               if(l == 0){
                                                                   tempList.add(value);
                                                               }
                                                            }
                                                            if(dataList.getJSONObject(l).has("createAt")){
                                                                String createAt = dataList.getJSONObject(l).getString
                                                                        ("createAt");
                                                                createAtMap.put("createAt",createAt);
                                                            }
                                                            list2.add(createAtMap);
                                                            if(dataList.getJSONObject(l).has("level")) {
                                                                String level = dataList.getJSONObject(l).getString
                                                                        ("level");
                                                                if(l == 0){
                                                                    colorList.add(level);
                                                                }
                                                            }else{
                                                                if(l == 0){
                                                                    colorList.add("null");
                                                                }
                                                            }
                                                            if(dataList.getJSONObject(l).has("level")){
                                                                dataList.getJSONObject(l).getString("level");
                                                            }
                                                            if(dataList.getJSONObject(l).has("rangeSet")){
                                                                if(l == 0){
                                                                    JSONArray rangeSet = dataList.getJSONObject(l).getJSONArray("rangeSet");
                                                                    if(rangeSet != null){
                                                                        List allrangeSet = new ArrayList();
                                                                        for(int m = 0;m<rangeSet.length(); m++){
                                                                            Map temp = new HashMap();
                                                                            // min and color are read with getString, so a range
                                                                            // entry missing either one throws, and the catch
                                                                            // abandons the rest of the parse with whatever was
                                                                            // already appended.
                                                                            String min = rangeSet.getJSONObject(m).getString("min");
                                                                            String color2 = rangeSet.getJSONObject(m).getString("color");
                                                                            temp.put("min",min);
                                                                            temp.put("color",color2);
                                                                            allrangeSet.add(temp);
                                                                        }
                                                                        tempMap.put("rangeSet",allrangeSet);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        tempMap.put("data",list1);
                                                        creageAtList.add(list2);
                                                        tempChartList.add(tempMap);
                                                    }
                                                    // A map is added for every indicator, even one
                                                    // without dataList; initTopHealth later skips maps
                                                    // missing id or latest_level.
                                                    HashMap map = new HashMap();
                                                    if (indicatorList.getJSONObject(k).has("id")) {
                                                        String id = indicatorList.getJSONObject(k).getString
                                                                ("id");
                                                        map.put("id", id);
                                                        Log.v("", "sam indicatorList id " + id + " j " + k);
                                                        tempIdList.add(id);
                                                    }
                                                    if (indicatorList.getJSONObject(k).has("latest_level")) {
                                                        String latest_level = indicatorList.getJSONObject(k).getString
                                                                ("latest_level");
                                                        map.put("latest_level", latest_level);
                                                    }
                                                    OverallHealthList.add(map);
                                                }
                                            }
                                        }
                                        // Categories beyond the entries that initData built from
                                        // InitData are skipped, so this history reaches
                                        // requestData_bodyfat only for categories InitData
                                        // described.
                                        if(i < requestData_bodyfat.size()){
                                            requestData_bodyfat.get(i).bodyFatId.add(tempIdList);
                                            requestData_bodyfat.get(i).bodyFatValue.add
                                                    (tempList);
                                            requestData_bodyfat.get(i).bodyFatColor.add
                                                    (colorList);
                                            requestData_bodyfat.get(i).bodyFatChart.add
                                                    (tempChartList);
                                            requestData_bodyfat.get(i).bodyFatcreateAt.add
                                                    (creageAtList);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSONObject total = new JSONObject();
        JSONObject request = new JSONObject();
        JSONObject temp = new JSONObject();
        try {
            request.put("apikey", 123);
            request.put("FWtoken", CommonUtillity.APP_TOKEN);
            temp.put("version", "3.0");
            request.put("data", temp);
            // lastModifiedAt is the serverTime saved from the last stored reply, read before the
            // cached pass above.
            request.put("lastModifiedAt", lastModifiedAt);
            total.put("request", request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtil.w("提交的请求=", total.toString());
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                "https://app.healthservice.example/ServiceWS/WCFService.svc/Get/Inbody/Indexes", total,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        CommonUtillity.isTokenFailure(getActivity(), response);
                        if (CommonUtillity.requestSuccess(response)) {
                            try {
                                // an empty first indicator list means nothing new to store
                                boolean isChange = true;
                                if (response.has("response")) {
                                    JSONObject judgementObj = response
                                            .getJSONObject("response");
                                    if (judgementObj.has("data")) {
                                        JSONObject judgementData = judgementObj
                                                .getJSONObject("data");
                                        if (judgementData.has("indicatorCatList")) {
                                            JSONArray indicatorCatList = judgementData
                                                    .getJSONArray("indicatorCatList");
                                            // Only the first sub-category of the first category is
                                            // checked. An empty indicatorCatList makes
                                            // getJSONObject(0) throw, and the catch then skips
                                            // storing and caching; initTopHealth still runs
                                            // afterwards.
                                            JSONObject object1 = indicatorCatList.getJSONObject(0);
                                            if(object1.has("indicatorSubCatList")){
                                                JSONArray indicatorSubCatList = object1.getJSONArray
                                                        ("indicatorSubCatList");
                                                if(indicatorSubCatList.getJSONObject(0).has("indicatorList")){
                                                    JSONArray indicatorList = indicatorSubCatList.getJSONObject(0)
                                                            .getJSONArray("indicatorList");
                                                    if(indicatorList.length() > 0){
                                                        isChange = true;
                                                    }else{
                                                        isChange = false;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                if(isChange) {
                                    if (response.has("response")) {
                                        JSONObject responseJSONObject = response.getJSONObject("response");
                                        if (responseJSONObject.has("data")) {
                                            JSONObject data = responseJSONObject.getJSONObject("data");
                                            if (data.has("last4PointChartUrl")) {
                                                last4PointChartUrl = data.getString("last4PointChartUrl");
                                                halfYearChartUrl = data.getString("halfYearChartUrl");
                                                oneYearChartUrl = data.getString("oneYearChartUrl");
                                                threeYearChartUrl = data.getString("threeYearChartUrl");
                                            }
                                            if (data.has("latest_createAt")) {
                                                serverTime_bayinbay = data.getString("latest_createAt");
                                            }
                                            if (data.has("indicatorCatList")) {
                                                JSONArray indicatorCatList = data.getJSONArray("indicatorCatList");
                                                for (int i = 0; i < indicatorCatList.length(); i++) {
                                                    JSONObject object1 = indicatorCatList.getJSONObject(i);
                                                    if (object1 != null) {
                                                        if (object1.has("description")) {
                                                            bodyFatTopDescription.add(object1.getString("description"));
                                                        }
                                                        if (object1.has("indicatorSubCatList")) {
                                                            JSONArray indicatorSubCatList = indicatorCatList.getJSONObject(i).getJSONArray
                                                                    ("indicatorSubCatList");
                                                            for (int j = 0; j < indicatorSubCatList.length(); j++) {
                                                                List tempIdList = new ArrayList();
                                                                List tempList = new ArrayList();
                                                                List tempChartList = new ArrayList();
                                                                List colorList = new ArrayList();
                                                                List creageAtList = new ArrayList();
                                                                if (indicatorSubCatList.getJSONObject(j).has("indicatorList")) {
                                                                    JSONArray indicatorList = indicatorSubCatList.getJSONObject(j).getJSONArray
                                                                            ("indicatorList");
                                                                    if (indicatorList != null && indicatorList.length() > 0) {
                                                                        for (int k = 0; k < indicatorList.length(); k++) {
                                                                            if (indicatorList.getJSONObject(k).has("dataList")) {
                                                                                JSONArray dataList = indicatorList.getJSONObject(k).getJSONArray
                                                                                        ("dataList");
                                                                                Map tempMap = new HashMap();
                                                                                List<String> list1 = new ArrayList<>();
                                                                                List list2 = new ArrayList<>();
                                                                                for (int l = 0; l < dataList.length(); l++) {
                                                                                    Map createAtMap = new HashMap();
                                                                                    if (dataList.getJSONObject(l).has("value")) {
                                                                                        String value = dataList.getJSONObject(l).getString("value");
                                                                                        list1.add(value);
                                                                                        createAtMap.put("value", value);
                                                                                        if (l == 0) {
                                                                                            tempList.add(value);
                                                                                        }
                                                                                    }
                                                                                    if (dataList.getJSONObject(l).has("createAt")) {
                                                                                        String createAt = dataList.getJSONObject(l).getString
                                                                                                ("createAt");
                                                                                        createAtMap.put("createAt", createAt);
                                                                                    }
                                                                                    list2.add(createAtMap);
                                                                                    if (dataList.getJSONObject(l).has("level")) {
                                                                                        String level = dataList.getJSONObject(l).getString
                                                                                                ("level");
                                                                                        if (l == 0) {
                                                                                            colorList.add(level);
                                                                                        }
                                                                                    } else {
                                                                                        if (l == 0) {
                                                                                            colorList.add("null");
                                                                                        }
                                                                                    }
                                                                                    if (dataList.getJSONObject(l).has("level")) {
                                                                                        dataList.getJSONObject(l).getString("level");
                                                                                    }
                                                                                    if (dataList.getJSONObject(l).has("rangeSet")) {
                                                                                        if (l == 0) {
                                                                                            JSONArray rangeSet = dataList.getJSONObject(l).getJSONArray("rangeSet");
                                                                                            if (rangeSet != null) {
                                                                                                List allrangeSet = new ArrayList();
                                                                                                for (int m = 0; m < rangeSet.length(); m++) {
                                                                                                    Map temp = new HashMap();
                                                                                                    String min = rangeSet.getJSONObject(m).getString("min");
                                                                                                    String color2 = rangeSet.getJSONObject(m).getString("color");
                                                                                                    temp.put("min", min);
                                                                                                    temp.put("color", color2);
                                                                                                    allrangeSet.add(temp);
                                                                                                }
                                                                                                tempMap.put("rangeSet", allrangeSet);
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                                tempMap.put("data", list1);
                                                                                creageAtList.add(list2);
                                                                                tempChartList.add(tempMap);
                                                                            }
                                                                            HashMap map = new HashMap();
                                                                            if (indicatorList.getJSONObject(k).has("id")) {
                                                                                String id = indicatorList.getJSONObject(k).getString
                                                                                        ("id");
                                                                                map.put("id", id);
                                                                                Log.v("", "sam indicatorList id " + id + " j " + k);
                                                                                tempIdList.add(id);
                                                                            }
                                                                            if (indicatorList.getJSONObject(k).has("latest_level")) {
                                                                                String latest_level = indicatorList.getJSONObject(k).getString
                                                                                        ("latest_level");
                                                                                map.put("latest_level", latest_level);
                                                                            }
                                                                            OverallHealthList.add(map);
                                                                        }
                                                                    }
                                                                }
                                                                if (i < requestData_bodyfat.size()) {
                                                                    requestData_bodyfat.get(i).bodyFatId.add(tempIdList);
                                                                    requestData_bodyfat.get(i).bodyFatValue.add
                                                                            (tempList);
                                                                    requestData_bodyfat.get(i).bodyFatColor.add
                                                                            (colorList);
                                                                    requestData_bodyfat.get(i).bodyFatChart.add
                                                                            (tempChartList);
                                                                    requestData_bodyfat.get(i).bodyFatcreateAt.add
                                                                            (creageAtList);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // The cache and its serverTime are refreshed only when
                                        // isChange holds, so the next lastModifiedAt stays at the
                                        // last stored reply.
                                        ACasheStringUtil.clearCacheByKey("resourcetaker_inbodyindexes", mApp);
                                        ACasheStringUtil.saveCache("resourcetaker_inbodyindexes", response, mApp);
                                        JSONObject responseObj = response.getJSONObject("response");
                                        if(responseObj.has("serverTime")){
                                            ACasheStringUtil.setServerTime("resourcetaker_inbodyindexes", responseObj.getString("serverTime"), mApp);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {

                            Toast.makeText(getActivity(),
                                    getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                        }
                        // Called for every reply, successful or not. Only a network error, handled
                        // by the ErrorListener, ends the chain and closes the loading view.
                        initTopHealth();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.w("error", error.toString());
                closeLoading();
            }
        }) {

        };

        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                20 * 1000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq,
                "/Get/Inbody/Indexes");
    }

    /**
     * Sends the id and latest_level of each indicator in OverallHealthList to
     * Get/IndicatorCatLevel and receives per-category summaries. Maps lacking either key are left
     * out, so with no Inbody data the indicator list is empty. This request sets no retry policy,
     * so Volley's default policy applies.
     */
    private void initTopHealth() {
        JSONObject total = new JSONObject();
        JSONObject request = new JSONObject();
        JSONObject data = new JSONObject();
        JSONArray indicatorList = new JSONArray();
        try {
            request.put("apikey", 123);
            for(int i =0;i<OverallHealthList.size();i++){
                JSONObject object3 = new JSONObject();
                HashMap map = OverallHealthList.get(i);
                if(map.get("id") != null && map.get("latest_level") != null){
                    object3.put("id", map.get("id").toString());
                    object3.put("level",map.get("latest_level").toString());
                    indicatorList.put(object3);
                }
            }
            data.put("indicatorList",indicatorList);
            request.put("data", data);
            total.put("request", request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                "https://app.healthservice.example/ServiceWS/WCFService.svc/Get/IndicatorCatLevel", total,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        CommonUtillity.isTokenFailure(getActivity(), response);
                        Log.e("/Get/IndicatorCatLevel", response.toString());
                        if (CommonUtillity.requestSuccess(response)) {
                            try {
                                if (response.has("response")) {
                                    JSONObject responseJSONObject = response.getJSONObject("response");
                                    if(responseJSONObject.has("data")){
                                        JSONObject data = responseJSONObject.getJSONObject("data");
                                        if(data.has("indicatorCatList")){
                                            // showList is cleared only when the reply carries
                                            // indicatorCatList, so a reply without it keeps the
                                            // cached summaries that initData loaded.
                                            showList.clear();
                                            JSONArray indicatorCatList = data.getJSONArray("indicatorCatList");
                                            if(indicatorCatList.length() >0){
                                                for(int i = 0;i<indicatorCatList.length(); i++){
                                                    showList.add(indicatorCatList.getJSONObject(i));
                                                }
                                            }
                                        }
                                    }
                                    if(responseJSONObject.has("serverTime")){
                                        serverTime = responseJSONObject.getString("serverTime");
                                        serverTime.substring(0,serverTime.indexOf(" "));
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The cache is refreshed on every successful reply, even one whose
                            // parse failed partway.
                            ACasheStringUtil.clearCacheByKey("resourcetaker_getindicatorcatlevel",mApp);
                            ACasheStringUtil.saveCache("resourcetaker_getindicatorcatlevel",response,mApp);
                        }
                        // setView, initDiet and requestAPI_getSolution run for every reply.
                        // initDiet must follow the showList update above, because it posts
                        // showList as its indicatorCatList.
                        setView();
                        initDiet();
                        requestAPI_getSolution();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        closeLoading();
                    }
                }) {

        };
        AppController.getInstance().addToRequestQueue(jsonObjReq,
                "/Get/IndicatorCatLevel");

    }

    /**
     * Fetches the home supplement plan; judgeIsSelectPlan calls it only when a selected solution
     * exists. Like initTopHealth, it uses Volley's default retry policy.
     */
    private void callListViewAPI() {
        JSONObject total = new JSONObject();
        JSONObject request = new JSONObject();
        try {
            request.put("apikey", 123);
            request.put("FWtoken", CommonUtillity.APP_TOKEN);
            total.put("request", request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                "https://app.healthservice.example/ServiceWS/WCFService.svc/Get/Home/SupplementPlan", total,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        CommonUtillity.isTokenFailure(getActivity(),response);
                        Log.e("HomeSupplementPlan", response.toString());
                        if (CommonUtillity.requestSuccess(response)) {
                            try {
                                if(response.has("response")){
                                    JSONObject responseJSONObject = response.getJSONObject("response");
                                    if(responseJSONObject.has("data")){
                                        JSONObject data = responseJSONObject.getJSONObject("data");
                                        if(data.has("dosagePeriodList")){
                                            JSONArray dosagePeriodList = data.getJSONArray("dosagePeriodList");
                                            // An empty dosagePeriodList keeps the previous
                                            // bottomListViewData. Periods without supplementList
                                            // are skipped, which moves later periods to lower
                                            // positions, and so onto lv_main1 or lv_main2 with
                                            // dosagePeriodType "1" or "2".
                                            if(dosagePeriodList.length() > 0){
                                                bottomListViewData.clear();
                                                for(int i = 0;i<dosagePeriodList.length(); i++){
                                                    JSONObject object = dosagePeriodList.getJSONObject(i);
                                                    if(object != null){
                                                        if(object.has("supplementList")){
                                                            JSONArray supplementList = object.getJSONArray("supplementList");
                                                            if(supplementList != null){
                                                                bottomListViewData.add(supplementList);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                    }
                                }
                                ACasheStringUtil.clearCacheByKey("resourcetaker_homesupplementplan",mApp);
                                ACasheStringUtil.saveCache("resourcetaker_homesupplementplan",response,mApp);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Runs for every reply, so the lists are rebound and the loading view
                        // closes even after a rejected reply.
                        setListView();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        closeLoading();
                    }
                });
        AppController.getInstance().addToRequestQueue(jsonObjReq,
                "/Get/Home/SupplementPlan");
    }

    /**
     * Binds up to three arrays to lv_main1 to lv_main3 with dosagePeriodType "1", "2" and "3" by
     * position; a missing or empty array leaves that list's previous adapter in place.
     * mListViewAdapter ends up pointing at the last adapter created. Afterwards the period for the
     * current hour is selected and the loading view is hidden.
     */
    private void setListView() {
        if(bottomListViewData.size() > 0){
            JSONArray array1 = bottomListViewData.get(0);
            if(array1 != null && array1.length() > 0){
                mListViewAdapter = new ListViewAdapter(getActivity(),array1,"1");
                lv_main1.setAdapter(mListViewAdapter);
            }
            if(bottomListViewData.size() >= 2){
                JSONArray array2 = bottomListViewData.get(1);
                if(array2 != null && array2.length() > 0){
                    mListViewAdapter = new ListViewAdapter(getActivity(),array2,"2");
                    lv_main2.setAdapter(mListViewAdapter);
                }
            }
            if(bottomListViewData.size() >= 3){
                JSONArray array3 = bottomListViewData.get(2);
                if(array3 != null && array3.length() > 0){
                    mListViewAdapter = new ListViewAdapter(getActivity(),array3,"3");
                    lv_main3.setAdapter(mListViewAdapter);
                }
            }
        }
        setCurrentShowListView();
        closeLoading();
    }

    /**
     * Hours 0 to 11 select morning, 12 to 17 afternoon, and 18 to 23 night; for example, 14:30
     * selects afternoon. Date.getHours reads the device's default time zone.
     */
    private void setCurrentShowListView() {
        Date curDate =  new Date(System.currentTimeMillis());
        int currentHour = curDate.getHours();//获取小时
        int currentMinute = curDate.getMinutes();//获取分钟
        if(currentHour>=0&&currentHour<12){
            handleClickMorning();
        }else if(currentHour>=12&&currentHour<18){
            handleClickAfternoon();
        }else{
            handleClickNight();
        }
    }

    /**
     * Replaces the main section with HealthBlindFragment at the given tab index and highlights
     * bottom tab 2. Without an APP_TOKEN a privacy message dialog is shown, but the navigation
     * still happens.
     */
    private void open2Section(int index) {
        if (CommonUtillity.APP_TOKEN == null) {
            new DialogUtil(getActivity(), null, null,
                    getString(R.string.health_blind_privacy_popup_msg)).show();
        }

        Fragment mFragmentHealthBlind = HealthBlindFragment.newInstance(
                getActivity(), index);
        FragmentHelper.changeSection(getActivity(), mFragmentHealthBlind);

        MainFragmentActivity.SetBottomTabOn(2);
    }

    /**
     * Replaces the main section with SolutionMainFragment at the given tab index and highlights
     * bottom tab 3.
     */
    private void open3Section(int index) {
        Fragment mSolutionMainFragment = SolutionMainFragment.newInstance(
                getActivity(), index);
        FragmentHelper.changeSection(getActivity(), mSolutionMainFragment);

        MainFragmentActivity.SetBottomTabOn(3);
    }

    /**
     * Replaces the main section with ProductMainFragment at the given tab index and highlights
     * bottom tab 5.
     */
    private void open5Section(int index) {
        Fragment mProductMainFragment = ProductMainFragment.newInstance(
                getActivity(), index);
        FragmentHelper.changeSection(getActivity(), mProductMainFragment);

        MainFragmentActivity.SetBottomTabOn(5);
    }

    /**
     * Opens ProductMainFragment on tab 0 in its detail mode for item, with index as the category
     * the item was found under, and highlights bottom tab 5.
     */
    private void openProductDetailSection(ProductItem item,int index) {
        Fragment mProductMainFragment = ProductMainFragment.newInstance(
                getActivity(), 0,true,index,item);
        FragmentHelper.changeSection(getActivity(), mProductMainFragment);

        MainFragmentActivity.SetBottomTabOn(5);
    }

    /**
     * For each showList entry, ids 1, 2 and 3 select the fat, energy and skin views. value is
     * rounded to a whole number with BigDecimal mode 4 (ROUND_HALF_UP), so 23.5 shows as 24 and
     * 23.49 as 23. Levels 1, 2 and 3 pick the green, yellow and red dots; 0 or any other level
     * leaves the image as it was.
     */
    private void setView() {
        imgPercentFat = (ImageView) root.findViewById(R.id.imgPercentFat);
        imgPercentEnerg = (ImageView) root.findViewById(R.id.imgPercentEnerg);
        imgPercentSkin = (ImageView) root.findViewById(R.id.imgPercentSkin);

        JSONObject object ;
        int id;
        int level;
        try{
            if(showList != null && showList.size() > 0){
                for(int i =0; i<showList.size(); i++) {
                    object = showList.get(i);
                    id = Integer.parseInt(object.getString("id"));
                    double value = Double.parseDouble(object.getString("value"));
                    level = Integer.parseInt(object.getString("level"));
                    if (id == 1) {
                        txtPercentFat.setText("" + new BigDecimal(value).setScale(0, 4));
						if(level != 0){
                            if(level == 1){
                                imgPercentFat.setImageResource(R.drawable.health_point_green);
                            }else if(level == 2){
                                imgPercentFat.setImageResource(R.drawable.health_point_yellow);
                            }else if(level == 3){
                                imgPercentFat.setImageResource(R.drawable.health_point_red);
                            }
                        }
                    }
                    if (id == 2) {
                        txtPercentEnerg.setText("" + new BigDecimal(value).setScale(0, 4));
						if(level != 0){
                            if(level == 1){
                                imgPercentEnerg.setImageResource(R.drawable.health_point_green);
                            }else if(level == 2){
                                imgPercentEnerg.setImageResource(R.drawable.health_point_yellow);
                            }else if(level == 3){
                                imgPercentEnerg.setImageResource(R.drawable.health_point_red);
                            }
                        }

                    }
                    if (id == 3) {

                        txtPercentSkin.setText("" + new BigDecimal(value).setScale(0, 4));
						if(level != 0){
                            if(level == 1){
                                imgPercentSkin.setImageResource(R.drawable.health_point_green);
                            }else if(level == 2){
                                imgPercentSkin.setImageResource(R.drawable.health_point_yellow);
                            }else if(level == 3){
                                imgPercentSkin.setImageResource(R.drawable.health_point_red);
                            }
                        }

                    }
                }
            }

        }catch (JSONException e){
            e.printStackTrace();
        }


    }

    /**
     * Requests both the selected and the latest solutions. On a successful reply both static lists
     * are cleared, then filled with three passes over each array that take category 1, then 2,
     * then 3. The lists therefore come out grouped in that order, and entries with any other
     * category id are dropped.
     */
    private void requestAPI_getSolution() {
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
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                "https://app.healthservice.example/ServiceWS/WCFService.svc/Get/Solutions", total,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        CommonUtillity.isTokenFailure(getActivity(), response);
                        if (CommonUtillity.requestSuccess(response)) {

                            solutionData_latestList.clear();
                            solutionData_selectedList.clear();
                            try {
                                if(response.has("response")){
                                    JSONObject responseJSONObject = response.getJSONObject("response");
                                    if(responseJSONObject.has("data")){
                                        JSONObject data = responseJSONObject.getJSONObject("data");
                                        if(data.has("latestList")) {
                                            JSONArray latestList = data.getJSONArray("latestList");
                                            for(int i = 0;i<latestList.length(); i++){
                                                if("1".equals((((JSONObject) latestList.get(i)).getString("indicatorCatId")))){
                                                    solutionData_latestList.add(latestList.getJSONObject(i));
                                                }
                                            }
                                            for(int i = 0;i<latestList.length(); i++){
                                                if("2".equals((((JSONObject) latestList.get(i)).getString("indicatorCatId")))){
                                                    solutionData_latestList.add(latestList.getJSONObject(i));
                                                }
                                            }
                                            for(int i = 0;i<latestList.length(); i++){
                                                if("3".equals((((JSONObject) latestList.get(i)).getString("indicatorCatId")))){
                                                    solutionData_latestList.add(latestList.getJSONObject(i));
                                                }
                                            }
                                        }
                                        if(data.has("selectedList")){
                                            JSONArray selectedList = data.getJSONArray("selectedList");
                                            for(int i = 0;i<selectedList.length(); i++){
                                                if("1".equals((((JSONObject) selectedList.get(i)).getString("indicatorCatId")))){
                                                    solutionData_selectedList.add(selectedList.getJSONObject(i));
                                                }
                                            }
                                            for(int i = 0;i<selectedList.length(); i++){
                                                if("2".equals((((JSONObject) selectedList.get(i)).getString("indicatorCatId")))){
                                                    solutionData_selectedList.add(selectedList.getJSONObject(i));
                                                }
                                            }
                                            for(int i = 0;i<selectedList.length(); i++){
                                                if("3".equals((((JSONObject) selectedList.get(i)).getString("indicatorCatId")))){
                                                    solutionData_selectedList.add(selectedList.getJSONObject(i));
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Runs for every reply; after a rejected reply the lists keep their
                        // previous contents, which then decide the layout.
                        judgeIsSelectPlan();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        closeLoading();
                    }
                });
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq, "/Get/Solutions");
    }

    /**
     * Shows the checklist and fetches the plan when a selected solution exists; otherwise it shows
     * the plan selector and closes loading. Each branch tags the analytics screen view through
     * custom dimension 7. The navigation that follows runs in both cases.
     */
    private void judgeIsSelectPlan() {
        if(solutionData_selectedList.size()>0){
            Tracker tracker2 = mApp.getTracker();
            tracker2.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(7,"With Inbody").build());
            layout_select_plan.setVisibility(View.GONE);
            layout_showData.setVisibility(View.VISIBLE);
            callListViewAPI();
        }else{
            Tracker tracker2 = mApp.getTracker();
            tracker2.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(7,"Without Inbody").build());
            layout_select_plan.setVisibility(View.VISIBLE);
            layout_showData.setVisibility(View.GONE);
           closeLoading();
        }
        // The first-login flag defaults to true, so the HealthBlind section opens once and false
        // is then saved. commit writes synchronously, so the flag is stored before this method
        // returns.
        MainFragmentActivity.isFirstIn = sharedPreferences.getBoolean(CommonUtillity.isFirstLoginTag,true);
        if(MainFragmentActivity.isFirstIn){
            open2Section(0);
            MainFragmentActivity.isFirstIn = false;
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(CommonUtillity.isFirstLoginTag, false);
            editor.commit();
        }else {
            // Otherwise a stored push target from CommonUtillity.getToPage takes priority over the
            // promotion popup; only one of the two runs per call.
            String pushMessage = CommonUtillity.getToPage(mApp);
            LogUtil.w("获取到的信息是",pushMessage);
            closeLoading();
            if(!TextUtils.isEmpty(pushMessage)){
                gotoPageDetail(pushMessage);
            }else{
                initPromotionPopup();
            }
        }
    }

    /**
     * Parses a push-style JSON string and opens the page named by ToAppPage. Codes 2 to 5 open
     * HealthBlind tabs 0 to 3, 6 to 8 open Solution tabs 0 to 2, 9 to 12 open Product tabs 0 to 3,
     * 13 opens the product ReferenceId, 15 and 16 start ActivityTreatmentMain (16 with
     * ReferenceId), 17 slides in AchievementMainFragment, and 18 starts PriceActivity with the
     * ReferenceId as prizeId. Codes 1, 14 and unknown codes open nothing.
     */
    private void gotoPageDetail(String pushMessage) {
        try {
            JSONObject jsonObject = new JSONObject(pushMessage);
            if(jsonObject.has("ToAppPage")){
                String topge = jsonObject.getString("ToAppPage");
                LogUtil.w("去到的界面值---",topge);
                if("1".equals(topge)){
                }else if("2".equals(topge)){
                    open2Section(0);
                }else if("3".equals(topge)){
                    open2Section(1);
                }else if("4".equals(topge)){
                    open2Section(2);
                }else if("5".equals(topge)){
                    open2Section(3);
                }else if("6".equals(topge)){
                    open3Section(0);
                }else if("7".equals(topge)){
                    open3Section(1);
                }else if("8".equals(topge)){
                    open3Section(2);
                }else if("9".equals(topge)){
                    open5Section(0);
                }else if("10".equals(topge)){
                    open5Section(1);
                }else if("11".equals(topge)){
                    open5Section(2);
                }else if("12".equals(topge)){
                    open5Section(3);
                }else if("13".equals(topge)){
                    openProductItem(jsonObject.getString("ReferenceId"));
                }else if("14".equals(topge)){
                }else if("15".equals(topge)){
                    Intent intent = new Intent();
                    intent.setClass(getActivity(),
                            ActivityTreatmentMain.class);
                    startActivity(intent);
                }else if("16".equals(topge)){
                    Intent intent = new Intent();
                    intent.putExtra("ReferenceId", jsonObject.getString("ReferenceId"));
                    intent.setClass(getActivity(),
                            ActivityTreatmentMain.class);
                    startActivity(intent);
                }else if("17".equals(topge)){
                    Fragment mAchievementMainFragment = AchievementMainFragment
                            .newInstance(getActivity(), 0);
                    FragmentHelper.startSlideFragment(getActivity(),
                            mAchievementMainFragment);
                }
                else if("18".equals(topge)){
                    Intent intent = new Intent();
                    intent.setClass(getActivity(),
                            PriceActivity.class);
                    intent.putExtra("prizeId",jsonObject.getString("ReferenceId"));
                    intent.putExtra("isGetDataByIdPush",true);
                    startActivity(intent);
                }
            }else{
                // A message without ToAppPage opens the achievement screen.
                Fragment mAchievementMainFragment = AchievementMainFragment
                        .newInstance(getActivity(), 0);
                FragmentHelper.startSlideFragment(getActivity(),
                        mAchievementMainFragment);
            }
            // The stored target is cleared after handling, but an exception above skips this line,
            // leaving the target to be tried on the next judgeIsSelectPlan.
            CommonUtillity.setToPage(mApp,"");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Looks up the product whose id2 matches for the logged-in member and reads its
     * indicatorCatIdList JSON text. The first id of 1, 2 or 3 opens the product detail under that
     * category; other ids are skipped, and no match or a parse failure opens nothing.
     */
    private void openProductItem(String id2) {
        try{

            ProductItem productItem = (ProductItem) Database.getDatasAtFirst1(_aActivity,ProductItem.class, "id2", id2,
                    "member_id", LoginFragment.member_id);
            if(productItem != null){
                JSONArray indicatorCatIdList = new JSONArray(productItem.indicatorCatIdList);
                for(int j =0;j<indicatorCatIdList.length(); j++){
                    int temp = Integer.parseInt(indicatorCatIdList.getString(j));
                    if (1 == temp) {

                        openProductDetailSection(productItem,1);
                        return;
                    }else if (2 == temp) {
                        openProductDetailSection(productItem,2);
                        return;
                    }else if (3 == temp) {
                        openProductDetailSection(productItem,3);
                        return;
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Starts PopPrizeActivity in a new task with the raw message as its "message" extra.
     */
    private void gotoPrizePopActivity(String message) {
        Intent mainIntent = new Intent(getActivity(), PopPrizeActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainIntent.putExtra("message", message);
        startActivity(mainIntent);
    }

    /**
     * Raises the loading view, then draws everything it can from cache: top tips, the supplement
     * plan, the indicator levels, and the category structure from InitData. After that it requests
     * Get/InitData with the cached serverTime. The reply callback calls requestAPI, which starts
     * the rest of the chain.
     */
    private void initData() {
        showLoading();
        JSONObject toptips = ACasheStringUtil.getJSONObjectCache("resourcetaker_gettips",mApp);
        if(toptips != null){
            try {
                if (toptips.has("response")) {
                    JSONObject responseJSONObject = toptips.getJSONObject("response");
                    if(responseJSONObject.has("data")) {
                        JSONArray data = responseJSONObject.getJSONArray("data");
                        if(data != null && data.length() > 0){
                            newMessageDataArray = data;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // This runs before the cached indicator levels are added to showList below, so the tip
            // matching in setTopTip uses whatever showList already holds at this point.
            if(newMessageDataArray.length() > 0){
                setTopTip();
            }

        }
        JSONObject planObj = ACasheStringUtil.getJSONObjectCache("resourcetaker_homesupplementplan",mApp);
        if(planObj != null){
            try {
                if(planObj.has("response")){
                    JSONObject responseJSONObject = planObj.getJSONObject("response");
                    if(responseJSONObject.has("data")){
                        JSONObject data = responseJSONObject.getJSONObject("data");
                        if(data.has("dosagePeriodList")){
                            JSONArray dosagePeriodList = data.getJSONArray("dosagePeriodList");
                            if(dosagePeriodList.length() > 0){
                                for(int i = 0;i<dosagePeriodList.length(); i++){
                                    JSONObject object = dosagePeriodList.getJSONObject(i);
                                    if(object != null){
                                        if(object.has("supplementList")){
                                            JSONArray supplementList = object.getJSONArray("supplementList");
                                            if(supplementList != null){
                                                bottomListViewData.add(supplementList);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Called whenever the cached reply has a response object, so the period
                    // selection runs and the loading view closes even when no plan arrays were
                    // cached.
                    setListView();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSONObject topObj = ACasheStringUtil.getJSONObjectCache("resourcetaker_getindicatorcatlevel",mApp);
        if(topObj != null){
            try {
                if(topObj.has("response")){
                    JSONObject responseJSONObject = topObj.getJSONObject("response");
                    if(responseJSONObject.has("data")){
                        JSONObject data = responseJSONObject.getJSONObject("data");
                        if(data.has("indicatorCatList")){
                            JSONArray indicatorCatList = data.getJSONArray("indicatorCatList");
                            if(indicatorCatList.length() > 0){
                                for(int i = 0;i<indicatorCatList.length(); i++){
                                    // Appended without clearing first; initTopHealth's reply
                                    // clears and refills showList later.
                                    showList.add(indicatorCatList.getJSONObject(i));
                                }
                            }
                        }
                    }
                    if(responseJSONObject.has("serverTime")){
                        serverTime = responseJSONObject.getString("serverTime");
                        serverTime.substring(0,serverTime.indexOf(" "));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            setView();
        }
        final String lastModifiedAt = ACasheStringUtil.getServerTime("resourcetaker_getinit",mApp);
        JSONObject localJsonObject = ACasheStringUtil.getJSONObjectCache("resourcetaker_getinit",mApp);
        if(localJsonObject != null){
            try {
                if(localJsonObject.has("response")){
                    JSONObject responseJSONObject = localJsonObject.getJSONObject("response");
                    if(responseJSONObject.has("data")){
                        JSONObject data = responseJSONObject.getJSONObject("data");
                        if(data.has("indicatorCatList")){
                            JSONArray indicatorCatList = data.getJSONArray("indicatorCatList");
                            for(int i = 0;i<indicatorCatList.length();i++){
                                // One requestData_bodyfat entry is built per category. Each
                                // sub-category adds its title and four parallel lists of indicator
                                // ids, TC titles, EN titles and descriptions; an indicator missing
                                // any of these four keys throws and stops the parse.
                                requestData_bodyfat temp = new requestData_bodyfat();
                                if(indicatorCatList.getJSONObject(i).has("indicatorSubCatList")){
                                    JSONArray indicatorSubCatList = indicatorCatList.getJSONObject(i).getJSONArray("indicatorSubCatList");
                                    for(int j = 0;j<indicatorSubCatList.length();j++){
                                        if(indicatorSubCatList.getJSONObject(j).has("title")){
                                            temp.titles.add(indicatorSubCatList.getJSONObject(j).getString("title"));
                                        }
                                        if(indicatorSubCatList.getJSONObject(j).has("indicatorList")){
                                            JSONArray indicatorList = indicatorSubCatList.getJSONObject(j).getJSONArray("indicatorList");
                                            List tempidlist = new ArrayList();
                                            List templist = new ArrayList();
                                            List tempList2 = new ArrayList();
                                            List templisten = new ArrayList();
                                            for(int k = 0;k<indicatorList.length(); k++ ){
                                                tempidlist.add(indicatorList.getJSONObject(k).getString("id"));
                                                templist.add(indicatorList.getJSONObject(k).getString("titleTC"));
                                                templisten.add(indicatorList.getJSONObject(k).getString("titleEN"));
                                                tempList2.add(indicatorList.getJSONObject(k).getString("description"));
                                            }
                                            temp.id.add(tempidlist);
                                            temp.titleTCs.add(templist);
                                            temp.titleENs.add(templisten);
                                            temp.bodyFatDescription.add(tempList2);
                                        }
                                    }
                                }
                                requestData_bodyfat.add(temp);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSONObject total = new JSONObject();
        JSONObject request = new JSONObject();
        try {
            request.put("apikey",123);
            request.put("lastModifiedAt",lastModifiedAt);
            total.put("request",request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                "https://app.healthservice.example/ServiceWS/WCFService.svc/Get/InitData", total,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        CommonUtillity.isTokenFailure(getActivity(), response);
                        if (CommonUtillity.requestSuccess(response)) {
                            try {
                                if(response.has("response")){
                                    JSONObject responseJSONObject = response.getJSONObject("response");
                                    if(responseJSONObject.has("data")){
                                        JSONObject data = responseJSONObject.getJSONObject("data");
                                        if(data.has("indicatorCatList")){
                                          // getString turns a JSON null into the text "null",
                                          // which this check treats as nothing to store; the cache
                                          // and serverTime are then left unchanged.
                                          String res =   data.getString("indicatorCatList");
                                            if(res.equals("null")){
                                            }else{
                                                if(res != null){
                                                    JSONArray indicatorCatList = data.getJSONArray("indicatorCatList");
                                                    for(int i = 0;i<indicatorCatList.length();i++){
                                                        requestData_bodyfat temp = new requestData_bodyfat();
                                                        if(indicatorCatList.getJSONObject(i).has("indicatorSubCatList")){
                                                            JSONArray indicatorSubCatList = indicatorCatList.getJSONObject(i)
                                                                    .getJSONArray("indicatorSubCatList");
                                                            for(int j = 0;j<indicatorSubCatList.length();j++){
                                                                if(indicatorSubCatList.getJSONObject(j).has("title")){
                                                                    temp.titles.add(indicatorSubCatList
                                                                            .getJSONObject(j).getString("title"));
                                                                }
                                                                if(indicatorSubCatList.getJSONObject(j).has("indicatorList")){
                                                                    JSONArray indicatorList = indicatorSubCatList.getJSONObject(j)
                                                                            .getJSONArray("indicatorList");
                                                                    List tempidlist = new ArrayList();
                                                                    List templist = new ArrayList();
                                                                    List tempList2 = new ArrayList();
                                                                    List templisten = new ArrayList();
                                                                    for(int k = 0;k<indicatorList.length(); k++ ){
                                                                        tempidlist.add(indicatorList.getJSONObject(k).getString("id"));
                                                                        templist.add(indicatorList.getJSONObject(k).getString("titleTC"));
                                                                        templisten.add(indicatorList.getJSONObject(k).getString("titleEN"));
                                                                        tempList2.add(indicatorList.getJSONObject(k).getString("description"));
                                                                    }
                                                                    temp.id.add(tempidlist);
                                                                    temp.titleTCs.add(templist);
                                                                    temp.titleENs.add(templisten);
                                                                    temp.bodyFatDescription.add(tempList2);
                                                                }
                                                            }
                                                        }
                                                        // Entries from the reply are appended after any
                                                        // entries built from the cache above.
                                                        requestData_bodyfat.add(temp);
                                                    }
                                                    ACasheStringUtil.clearCacheByKey("resourcetaker_getinit",mApp);
                                                    ACasheStringUtil.saveCache("resourcetaker_getinit",response,mApp);
                                                    JSONObject responseObj = response.getJSONObject("response");
                                                    if(responseJSONObject.has("serverTime")){
                                                        ACasheStringUtil.setServerTime("resourcetaker_getinit", responseObj.getString("serverTime"),mApp);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // requestAPI runs for every reply, successful or not; only a network error
                        // stops the chain and closes loading.
                        requestAPI();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                closeLoading();
            }
        }) {

        };
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                20 * 1000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq,
                "/Get/InitData");
    }

    /**
     * Registers this fragment as the click handler for the indicator cards, step and challenge
     * rows, period buttons, details button and plan selector; onClick dispatches by view id.
     */
    private void setListener() {
        btnMyFat.setOnClickListener(this);
        btnMyEnergy.setOnClickListener(this);
        btnMySkinType.setOnClickListener(this);
        lvStepRecord.setOnClickListener(this);
        lvChallenge.setOnClickListener(this);
        btnMorning.setOnClickListener(this);
        btnAfternoon.setOnClickListener(this);
        btnNight.setOnClickListener(this);
        btnDetails.setOnClickListener(this);
        layout_select_plan.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnMyFat:
                CommonUtillity.trackGoogleAnalytics(getActivity(),"Tracking","Click_Weight_index","",0);
                Fragment f1 = HealthBlindFragment.newInstance(getActivity(), 1);
                FragmentHelper.startChildFragment(getActivity(), f1);
                break;
            case R.id.btnMyEnergy:
                CommonUtillity.trackGoogleAnalytics(getActivity(),"Tracking","Click_Energy_index","",0);
                Fragment f2 = HealthBlindFragment.newInstance(getActivity(), 2);
                FragmentHelper.startChildFragment(getActivity(), f2);
                break;
            case R.id.btnMySkinType:
                CommonUtillity.trackGoogleAnalytics(getActivity(),"Tracking","Click_Skin_index","",0);
                Fragment f3 = HealthBlindFragment.newInstance(getActivity(), 3);
                FragmentHelper.startChildFragment(getActivity(), f3);
                break;
            case R.id.lvChallenge:
                CommonUtillity.trackGoogleAnalytics(getActivity(),"Tracking","Click_Meal_Details","{Meal_ID}",0);
                Fragment mMenuChallengeFragment = MenuChallengeFragment
                        .newInstance(getActivity(), 0);
                FragmentHelper.startChildFragment(getActivity(), mMenuChallengeFragment);
                break;
            case R.id.lvStepRecord:
                CommonUtillity.trackGoogleAnalytics(getActivity(),"Tracking","Click_Step_Details","",0);
                Fragment mStepRecordFragment = StepRecordFragment.newInstance(getActivity());
                FragmentHelper.startChildFragment(getActivity(), mStepRecordFragment);
                break;
            case R.id.btnMorning:
                CommonUtillity.trackGoogleAnalytics(getActivity(),"Tracking","View_Next_Supplement","",0);
                handleClickMorning();
                break;
            case R.id.btnAfternoon:
                CommonUtillity.trackGoogleAnalytics(getActivity(),"Tracking","View_Next_Supplement","",0);
                handleClickAfternoon();
                break;
            case R.id.btnNight:
                CommonUtillity.trackGoogleAnalytics(getActivity(),"Tracking","View_Next_Supplement","",0);
                handleClickNight();
                break;
            case R.id.btnDetails:
                CommonUtillity.trackGoogleAnalytics(getActivity(),"Tracking","View_Supplement_Plan","",0);
                go2Detail(clickPlan);
                break;
            case R.id.layout_select_plan:
                // The no-argument open3Section does not highlight a tab, so tab 3 is set here.
                open3Section();
                MainFragmentActivity.SetBottomTabOn(3);
                break;
            default:
                break;
        }
    }

    /**
     * Replaces the main section with SolutionMainFragment at tab 0.
     */
    private void open3Section() {
        Fragment mSolutionMainFragment = SolutionMainFragment.newInstance(getActivity(), 0);
        FragmentHelper.changeSection(getActivity(), mSolutionMainFragment);
    }

    /**
     * Marks night as selected by alpha. The lists are switched only when a third period array
     * exists, but clickPlan and the title change regardless, so go2Detail later finds no array and
     * does nothing.
     */
    private void handleClickNight() {
        btnMorning.setAlpha(0.2f);
        btnAfternoon.setAlpha(0.2f);
        btnNight.setAlpha(1.0f);
        if(bottomListViewData.size() >= 3){
            lv_main1.setVisibility(View.GONE);
            lv_main2.setVisibility(View.GONE);
            lv_main3.setVisibility(View.VISIBLE);
        }
        clickPlan = 2;
        txt_planTypeGroup = "晚上组合";
    }

    /**
     * Marks afternoon as selected. The lists are switched only when a second period array exists,
     * while clickPlan and the title always change.
     */
    private void handleClickAfternoon() {
        btnMorning.setAlpha(0.2f);
        btnAfternoon.setAlpha(1.0f);
        btnNight.setAlpha(0.2f);
        if(bottomListViewData.size() >= 2){
            lv_main1.setVisibility(View.GONE);
            lv_main2.setVisibility(View.VISIBLE);
            lv_main3.setVisibility(View.GONE);
        }
        clickPlan = 1;
        txt_planTypeGroup = "下午组合";
    }

    /**
     * Marks morning as selected. The lists are switched only when at least one period array
     * exists, while clickPlan and the title always change.
     */
    private void handleClickMorning() {
        btnMorning.setAlpha(1.0f);
        btnAfternoon.setAlpha(0.2f);
        btnNight.setAlpha(0.2f);
        if(bottomListViewData.size() >= 1){
            lv_main1.setVisibility(View.VISIBLE);
            lv_main2.setVisibility(View.GONE);
            lv_main3.setVisibility(View.GONE);
        }
        clickPlan = 0;
        txt_planTypeGroup = "早上组合";
    }

    /**
     * Resets dataPlanGroup and fetches supplements only when the period index exists and its array
     * is non-empty; otherwise the tap does nothing.
     */
    private void go2Detail(int clickplan) {
        dataPlanGroup = new ArrayList<>();
        JSONArray array = clickplan < bottomListViewData.size() ? bottomListViewData.get(clickplan) : null;
        if(array != null && array.length() > 0){
            requestAPI_getSupplements(array);
        }
    }

    /**
     * Syncs supplements changed since the serverTime stored under "productServerTime" plus
     * login_id, storing each one in productData and the local database. It then matches the
     * selected period against the database in getLocalData. Only a successful reply reaches
     * getLocalData; errors are ignored.
     */
    private void requestAPI_getSupplements(final JSONArray array) {
        String requestTime = SPUtils.get(getActivity(), "productServerTime" + LoginFragment.login_id, "").toString();
        if(requestTime == null){
            requestTime = "0001-01-01 00:00:00";
        }
        JSONObject total = new JSONObject();
        JSONObject request = new JSONObject();
        try {
            request.put("apikey", 123);
            request.put("lastModifiedAt", requestTime);
            total.put("request", request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                "https://app.healthservice.example/ServiceWS/WCFService.svc/Get/Supplements", total,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (CommonUtillity.requestSuccess(response)) {
                            try {
                                if(response.has("response")){
                                    JSONObject responseJSONObject = response.getJSONObject("response");
                                    if(responseJSONObject.has("data")){
                                        JSONArray data = responseJSONObject.getJSONArray("data");
                                        if(data.length() > 0){
                                            for (int i = 0; i < data.length(); i++) {
                                                productData.add(data.getJSONObject(i));
                                                CommonUtillity.setSqlData(data.getJSONObject(i),getActivity());
                                            }
                                        }
                                    }
                                    if(responseJSONObject.has("serverTime")){
                                        // The new serverTime is stored per login_id, so each
                                        // account keeps its own sync point.
                                        SPUtils.put(getActivity(), "productServerTime" + LoginFragment.login_id, responseJSONObject.getString("serverTime"));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            getLocalData(array);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq, "/Get/Supplements");
    }

    /**
     * Loads the member's ProductItems from the database and keeps those whose id2 equals a
     * supplementId in the period array. An item that matches several entries is added once per
     * match. When anything matches, ProductSuggestDetailFragment opens in main_smart_health with
     * the period title, and loading closes in every case.
     */
    private void getLocalData(JSONArray array) {
        try {
            List<Database> SQList = Database.getDatas(getActivity(), ProductItem.class, "member_id",LoginFragment.member_id);
            if(SQList != null){
                for(int i =0; i<SQList.size(); i++){
                    ProductItem item = (ProductItem) SQList.get(i);
                    if(item != null){
                        String id = item.id2;
                        if(id != null && !id.equals("")){
                            if(array != null){
                                try {
                                    if(array.length() > 0){
                                        for(int k = 0;k<array.length(); k++){
                                            JSONObject jsonObject = array.getJSONObject(k);
                                            if(jsonObject != null){
                                                if(jsonObject.has("supplementId")){
                                                    String supplementId = jsonObject.getString("supplementId");
                                                    if(id.equals(supplementId)){
                                                        dataPlanGroup.add(item);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
            if(dataPlanGroup.size() > 0){
                FragmentHelper.fragmentStartChildFragmentByLayoutID(getActivity(), ProductSuggestDetailFragment.newInstance(getActivity(),
                        dataPlanGroup,txt_planTypeGroup), R.id.main_smart_health);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        closeLoading();
    }

    /**
     * Dismisses a promotion dialog that is still showing, so it does not outlive the fragment's
     * view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.e("onDestoryView------", "onDestoryView");
        if(pop != null){
            if(pop.isShowing()){
                pop.dismiss();
            }
        }
    }
    /**
     * Renders one dosage period's supplements: name, dose count, and a unit icon and sign chosen
     * by unitId. Each row has a checkbox that reports the intake to the server once and then stays
     * ticked.
     */
    private class ListViewAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {
        private Context context;
        private JSONArray array;
        private String dosagePeriodType;
        ListViewAdapter(Context context,JSONArray array,String dosagePeriodType){
            this.context = context;
            this.array = array;
            this.dosagePeriodType = dosagePeriodType;
        }

        public void setNewList(JSONArray array,String dosagePeriodType) {
            this.array = array;
            this.dosagePeriodType = dosagePeriodType;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // One row per supplement in the array; the adapter is built only for non-empty arrays.
            return array.length();
        }
        @Override
        public Object getItem(int position) {
            // Returns the position itself; rows read their data from array directly in getView.
            return position;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder mViewHolder;
            // A recycled row reuses the ViewHolder stored in its tag, which avoids repeated
            // findViewById calls.
            if (convertView != null) {
                mViewHolder = (ViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.main_page_solution_item, null);
                mViewHolder = new ViewHolder();
                mViewHolder.txtCount = (TextView) convertView
                        .findViewById(R.id.txtCount);
                mViewHolder.txtSign = (TextView) convertView
                        .findViewById(R.id.txtSign);
                mViewHolder.txtName = (TextView) convertView
                        .findViewById(R.id.txtName);
                mViewHolder.imgIcon = (ImageView) convertView
                        .findViewById(R.id.imgIcon);
                mViewHolder.imgTick = (ImageView) convertView
                        .findViewById(R.id.imgTick);
                mViewHolder.iv_checkbox = (ImageView)convertView.findViewById(R.id.iv_checkbox);
                convertView.setTag(mViewHolder);
            }
            try {
                final JSONObject object = array.getJSONObject(position);
                String supplementId = "";
                if(object != null){
                    if(object.has("supplementId")){
                        supplementId = object.getString("supplementId");
                    }
                    if(object.has("name")){
                        String name = object.getString("name");
                        mViewHolder.txtName.setText(name);
                    }
                    if(object.has("unitId")){
                        // unitId 9 picks the cup icon and sign, 10 and 13 the spoon, and 11 and 14
                        // the grain; any other id sets neither, leaving what a recycled row showed
                        // before.
                        int unitId = Integer.parseInt(object.getString("unitId"));
                        if(unitId == 9){
                            mViewHolder.imgIcon.setBackgroundResource(R.drawable.homepage_icon_cup);
                            mViewHolder.txtSign.setText(getString(R.string.cup));
                        }
                        if(unitId == 10 || unitId == 13){
                            mViewHolder.imgIcon.setBackgroundResource(R.drawable.homepage_icon_spoon);
                            mViewHolder.txtSign.setText(getString(R.string.spoon));
                        }
                        if(unitId == 11 || unitId == 14){
                            mViewHolder.imgIcon.setBackgroundResource(R.drawable.homepage_icon_grain);
                            mViewHolder.txtSign.setText(getString(R.string.grain));
                        }
                    }

                    if(object.has("unitName")){
                        String unitName = object.getString("unitName");
                    }
                    if(object.has("noOfDosage")){
                        mViewHolder.txtCount.setText(object.getString("noOfDosage"));
                    }
                    // Only unfinished rows get a click listener on the checkbox, and it captures
                    // this row's supplementId, position and object for requestApI.
                    if(object.has("isFinished")){
                        String isFinished = object.getString("isFinished");
                        final ImageView iv_temp = mViewHolder.iv_checkbox;
                        if(isFinished.equals("true")){
                            mViewHolder.iv_checkbox.setImageResource(R.drawable.homepage_icon_select_on);
                        }else{
                            mViewHolder.iv_checkbox.setImageResource(R.drawable.homepage_icon_select_off);
                            final String finalSupplementId = supplementId;
                            mViewHolder.iv_checkbox.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    requestApI(finalSupplementId,dosagePeriodType,iv_temp,position,object);
                                }
                            });

                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        /**
         * Posts supplementId and this adapter's dosagePeriodType to Update/Home/SupplementPlan
         * behind the loading view. On success it ticks the box, removes its listener so the intake
         * cannot be sent twice from this row, and marks the object finished.
         */
        private void requestApI(String supplementId,final String dosagePeriodType,final ImageView iv_temp,final int position,final JSONObject object) {
            showLoading();
            JSONObject total = new JSONObject();
            JSONObject request = new JSONObject();
            JSONObject data = new JSONObject();
            try {
                request.put("apikey", 123);
                request.put("FWtoken", CommonUtillity.APP_TOKEN);
                data.put("supplementId",supplementId);
                data.put("dosagePeriodType",dosagePeriodType);
                request.put("data", data);
                total.put("request", request);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                    "https://app.healthservice.example/ServiceWS/WCFService.svc/Update/Home/SupplementPlan", total,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            CommonUtillity.isTokenFailure(getActivity(), response);
                            Log.e("UpdateHomePlan", response.toString());
                            if (CommonUtillity.requestSuccess(response)) {
                                CommonUtillity.trackGoogleAnalytics(getActivity(),"Tracking","Submit_Intake_Supplement","",0);
                                Toast.makeText(getActivity(), getString(R.string.select_success), Toast.LENGTH_SHORT).show();
                                iv_temp.setImageResource(R.drawable.homepage_icon_select_on);
                                iv_temp.setOnClickListener(null);
                                if(object != null){
                                    try {
                                        // Writing isFinished "true" back into array makes the row
                                        // draw as ticked when it is recycled or rebound later.
                                        object.put("isFinished","true");
                                        if(array != null){
                                            array.put(position,object);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            closeLoading();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("UpdateHomePlan", "error", error);
                    closeLoading();
                }
            });
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                    20 * 1000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            AppController.getInstance().addToRequestQueue(jsonObjReq,
                    "UpdateHomePlan");
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
        class ViewHolder {
            TextView txtCount;
            TextView txtSign;
            TextView txtName;
            ImageView imgIcon;
            ImageView imgTick;
            ImageView iv_checkbox;
        }
    }

    /**
     * Per-category data shared through the static requestData_bodyfat list. initData fills id,
     * titles, titleENs, titleTCs and bodyFatDescription with one list per sub-category. requestAPI
     * appends the bodyFat lists in the same per-sub-category layout.
     */
    public class requestData_bodyfat{
       public List id = new ArrayList();
       public List titles = new ArrayList();
       public List titleENs = new ArrayList();
       public List titleTCs = new ArrayList();
       public List bodyFatDescription = new ArrayList();
       public List bodyFatId =  new ArrayList();
       public List bodyFatColor =  new ArrayList();
       public List bodyFatValue = new ArrayList();
       public List bodyFatChart = new ArrayList();
       public List bodyFatcreateAt = new ArrayList();
    }
}
