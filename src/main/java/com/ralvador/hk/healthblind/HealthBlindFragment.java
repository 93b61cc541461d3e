/*
 * Shows four health-category tabs in a ViewPager linked to a SlidingTabLayout, and holds a request
 * routine that parses indicator data into static collections on MainFragment. onCreateView looks
 * up the views, shows a privacy dialog when CommonUtillity.isLogin is false, then builds the pager
 * and selects the page passed in the arguments. initView must run before initData, because
 * initData uses the pager and tab layout it assigns. The request routine posts a JSON envelope
 * through the shared Volley queue and walks category, subcategory, indicator and data-list levels,
 * appending per-subcategory lists to the matching MainFragment.requestData_bodyfat entry and a
 * flat per-indicator map to MainFragment.OverallHealthList.
 */
package com.ralvador.hk.healthblind;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralvador.hk.AbstractFragment;
import com.ralvador.hk.AppController;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.DialogUtil;
import com.ralvador.hk.main.MainFragment;
import com.ralvador.hk.taker.CommonUtillity;
import com.ralvador.hk.view.SlidingTabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthBlindFragment extends AbstractFragment implements View.OnClickListener {

    private TextView txtTitle;
    private SlidingTabLayout slidingTabLayout;
    /**
     * Assigned in initView; it is null until onCreateView has run, so setCurrentPage must not be
     * called before then.
     */
    private ViewPager vpHealthBlind;

    /**
     * A new adapter is built on every onCreateView call and is attached to the pager in initData.
     */
    private MyPagerAdapter myPagerAdapter;
    /**
     * Tab index taken from the "page" argument; 0 means the first tab, and initData then leaves
     * the pager on its default item.
     */
    private int page = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Stores the requested tab index in the arguments bundle under "page", the same key initData
     * reads back, so the selection survives the fragment being recreated from its arguments.
     */
    public static Fragment newInstance(Context context, int page) {
        Fragment f = new HealthBlindFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("page", page);
        f.setArguments(bundle);
        return f;
    }

    /**
     * Needs the view to exist, because vpHealthBlind is assigned only in initView; before
     * onCreateView it is null and this call throws.
     */
    public void setCurrentPage(int position) {
        vpHealthBlind.setCurrentItem(position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it to container; the fragment manager attaches
        // the returned view itself.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_health_blind, null);
        // Order matters: initView fills the view fields, and setListener and initData both run
        // after it, so they see non-null views.
        initView(root);
        setListener();
        // The privacy message is shown only when no user is logged in; the dialog gets no title or
        // button text here, only the message string.
        if (!CommonUtillity.isLogin){
            DialogUtil mDialogUtil = new DialogUtil(getActivity(), null, null, getString(R.string.health_blind_privacy_popup_msg));
            mDialogUtil.show();
        }
        initData();

        return root;
    }

    private void initData() {
        // The child fragment manager is used so the four tab fragments are nested in this fragment
        // and follow its lifecycle instead of the activity's.
        myPagerAdapter = new MyPagerAdapter(getChildFragmentManager());
        vpHealthBlind.setAdapter(myPagerAdapter);
        slidingTabLayout
                .setDistributeEvenly(true);
        slidingTabLayout
                .setCustomTabView(R.layout.custom_tab_title, R.id.tabtext);
        // The adapter is set on the pager first, so the pager already has its pages when it is
        // linked to the tab strip.
        slidingTabLayout.setViewPager(vpHealthBlind);
        // The colorizer ignores position and returns the same green for every tab, so the
        // indicator color never changes between tabs.
        slidingTabLayout
                .setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

                    @Override
                    public int getIndicatorColor(int position) {
                        return Color
                                .parseColor("#00ff00");
                    }
                });
        // getArguments() is non-null only when the fragment was made through newInstance; a
        // fragment built another way would fail here.
        page = getArguments().getInt("page");
        // Example: page 2 selects the third tab, the energy page. Page 0 is skipped because the
        // pager already starts there, and ViewPager clamps an index outside 0..3 to the nearest
        // valid item.
        if (page != 0){
            vpHealthBlind.setCurrentItem(page);
        }

    }

    /**
     * Builds the four tab fragments on demand; positions 0 to 3 map to overall health, body fat,
     * energy and skin type, in the same order in both switches.
     */
    private class MyPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * The page count is fixed; both switches below cover exactly positions 0 to 3, so changing
         * this count means adding cases to both of them.
         */
        int NumberOfPages = 4;

        public MyPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return NumberOfPages;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // A position outside 0 to 3 matches no case and returns a null title.
            String title = null;
            switch (position) {
                case 0:
                    title = getString(R.string.health_blind_overall_health);
                    break;
                case 1:
                    title = getString(R.string.health_blind_body_fat);
                    break;
                case 2:
                    title = getString(R.string.health_blind_energy);
                    break;
                case 3:
                    title = getString(R.string.health_blind_skin_type);
                    break;
            }
            return title;
        }

        @Override
        public Fragment getItem(int position) {
            // Each call returns a new fragment instance; the adapter decides when to call it and
            // keeps or restores the result.
            Fragment fragment = null;

            switch (position) {
                case 0:
                    fragment = OverallHealthFragment.newInstance(getActivity());
                    break;
                case 1:
                    fragment = BodyFatFragment.newInstance(getActivity());
                    break;
                case 2:
                    fragment = PhysicalFragment.newInstance(getActivity());
                    break;
                case 3:
                    fragment = CorticalFragment.newInstance(getActivity());
                    break;
                // Any unexpected position falls back to the overall health page instead of
                // returning null to the adapter.
                default:
                    fragment = OverallHealthFragment.newInstance(getActivity());
                    break;
            }
            return fragment;
        }
    }

    /**
     * Builds the body {"request":{"apikey","FWtoken","data":{"version"},"lastModifiedAt"}}, posts
     * it, and in the response listener fills the static collections on MainFragment.
     */
    private void requestInbodyIndexAPI(View root){
        // OverallHealthList is replaced before the request is sent, so the indicator maps added by
        // the response start from an empty list.
        MainFragment.OverallHealthList = new ArrayList<>();
        JSONObject total = new JSONObject();
        JSONObject request = new JSONObject();
        JSONObject temp = new JSONObject();
        // JSONObject.put throws only for a null key or a non-finite number, so with these literal
        // values the catch only logs.
        try {
            request.put("apikey", 123);
            request.put("FWtoken", CommonUtillity.APP_TOKEN);
            temp.put("version", "3.0");
            request.put("data", temp);
            request.put("lastModifiedAt", "0001-01-01 00:00:00");
            total.put("request", request);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // Because a JSON body is passed, Volley sends this request as a POST.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest("https://app.healthservice.example/ServiceWS/WCFService.svc/Get/Inbody/Indexes", total,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // The token check runs on every response before the success check; its
                        // result is not used here.
                        CommonUtillity.isTokenFailure(getActivity(), response);
                        // Only a response that CommonUtillity.requestSuccess accepts is parsed;
                        // any other shows the network-error toast and leaves the collections as
                        // they are.
                        if (CommonUtillity.requestSuccess(response)) {
                            try {
                                // Each level is checked with has() before it is read, so a missing
                                // "response" or "data" object just skips parsing without an error.
                                if (response.has("response")) {
                                    JSONObject responseJSONObject = response.getJSONObject("response");
                                    if (responseJSONObject.has("data")) {
                                        JSONObject data = responseJSONObject.getJSONObject("data");
                                        if (data.has("last4PointChartUrl")) {
                                            // Only last4PointChartUrl is checked, but all four
                                            // URLs are read with getString; if one of the other
                                            // three is missing, a JSONException jumps to the catch
                                            // and indicatorCatList is not parsed at all.
                                            MainFragment.last4PointChartUrl = data.getString("last4PointChartUrl");
                                            MainFragment.halfYearChartUrl = data.getString("halfYearChartUrl");
                                            MainFragment.oneYearChartUrl = data.getString("oneYearChartUrl");
                                            MainFragment.threeYearChartUrl = data.getString("threeYearChartUrl");
                                        }
                                        if (data.has("indicatorCatList")) {
                                            JSONArray indicatorCatList = data
                                                    .getJSONArray("indicatorCatList");
                                            // This loop's page is a local category index that
                                            // shadows the field; it picks which
                                            // MainFragment.requestData_bodyfat entry receives the
                                            // lists for this category.
                                            for (int page = 0; page < indicatorCatList
                                                    .length(); page++) {

                                                JSONObject object1 = indicatorCatList.getJSONObject(page);
                                                if (object1 != null) {
                                                    if (object1.has("description")) {
                                                        // Descriptions are appended in category order;
                                                        // categories without one add nothing, so indexes in
                                                        // this list can drift from category indexes.
                                                        MainFragment.bodyFatTopDescription.add(object1.getString("description"));
                                                    }
                                                    if (object1
                                                            .has("indicatorSubCatList")) {
                                                        JSONArray indicatorSubCatList = indicatorCatList
                                                                .getJSONObject(page)
                                                                .getJSONArray("indicatorSubCatList");

                                                        // For each subcategory four fresh lists are built:
                                                        // latest values, latest levels, per-indicator chart
                                                        // maps and per-indicator date histories, with one
                                                        // element per indicator in the order the indicators
                                                        // appear.
                                                        for (int i = 0; i < indicatorSubCatList
                                                                .length(); i++) {
                                                            List<String> tempList = new ArrayList<>();
                                                            List<Object> tempChartList = new ArrayList<>();
                                                            List<String> colorList = new ArrayList<>();
                                                            List<Object> creageAtList = new ArrayList<>();
                                                            if (indicatorSubCatList
                                                                    .getJSONObject(i)
                                                                    .has("indicatorList")) {
                                                                JSONArray indicatorList = indicatorSubCatList
                                                                        .getJSONObject(i)
                                                                        .getJSONArray("indicatorList");
                                                                if (indicatorList != null && indicatorList.length() > 0){
                                                                    for (int j = 0; j < indicatorList
                                                                            .length(); j++) {
                                                                        if (indicatorList
                                                                                .getJSONObject(j)
                                                                                .has("dataList")) {
                                                                            JSONArray dataList = indicatorList
                                                                                    .getJSONObject(j).getJSONArray("dataList");
                                                                            // Chart map for one indicator: "data" holds every
                                                                            // value in the data list, and "rangeSet" holds the
                                                                            // ranges of the first entry when it has them.
                                                                            Map<String, Object> tempMap = new HashMap<String, Object>();
                                                                            List<String> list1 = new ArrayList<>();
                                                                            List<Map<String, String>> list2 = new ArrayList<>();
                                                                            // the first entry of each data list holds the latest value, level and ranges
                                                                            for (int k = 0;k<dataList.length();k++){
                                                                                Map<String, String> createAtMap = new HashMap<String, String>();
                                                                                if (dataList
                                                                                        .getJSONObject(k)
                                                                                        .has("value")) {
                                                                                    String value = dataList
                                                                                            .getJSONObject(k).getString("value");
                                                                                    // Example: a data list of 5 entries that all have
                                                                                    // "value" gives list1 5 values, and only the first
                                                                                    // of them goes into tempList.
                                                                                    list1.add(value);
                                                                                    createAtMap.put("value", value);
                                                                                    if (k == 0) {
                                                                                        tempList.add(value);
                                                                                    }
                                                                                }
                                                                                if (dataList
                                                                                        .getJSONObject(k)
                                                                                        .has("createAt")) {
                                                                                    String createAt = dataList
                                                                                            .getJSONObject(k).getString("createAt");
                                                                                    createAtMap.put("createAt", createAt);
                                                                                }
                                                                                // The map is added even when it is empty, so list2
                                                                                // always has one map per data-list entry while list1
                                                                                // skips entries without a value.
                                                                                list2.add(createAtMap);
                                                                                if (dataList
                                                                                        .getJSONObject(k)
                                                                                        .has("level")) {
                                                                                    String level = dataList
                                                                                            .getJSONObject(k).getString("level");
                                                                                    if (k == 0) {
                                                                                        // Only the first entry's level is kept, so colorList
                                                                                        // gets at most one level per indicator, matching the
                                                                                        // single value in tempList.
                                                                                        colorList.add(level);
                                                                                    }
                                                                                }
                                                                                if (dataList
                                                                                        .getJSONObject(k)
                                                                                        .has("level")) {
                                                                                    String latest_level = dataList
                                                                                            .getJSONObject(k).getString("level");

                                                                                }
                                                                                // Ranges are read only from the first entry; each
                                                                                // needs both "min" and "color", and a missing one
                                                                                // throws and ends parsing through the outer catch.
                                                                                if (dataList.getJSONObject(k).has("rangeSet")){
                                                                                    if (k == 0){
                                                                                        JSONArray rangeSet = dataList.getJSONObject(k).getJSONArray("rangeSet");
                                                                                        if (rangeSet != null){
                                                                                            List<Map<String,String>> allrangeSet = new ArrayList<>();
                                                                                            for (int h = 0;h<rangeSet.length();h++){
                                                                                                Map<String,String> temp = new HashMap<>();
                                                                                                String min = rangeSet.getJSONObject(h).getString("min");
                                                                                                String color = rangeSet.getJSONObject(h).getString("color");
                                                                                                temp.put("min",min);
                                                                                                temp.put("color",color);
                                                                                                allrangeSet.add(temp);
                                                                                            }
                                                                                            tempMap.put("rangeSet",allrangeSet);

                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                            // These three additions run only for indicators that
                                                                            // have a data list, so tempChartList and
                                                                            // creageAtList stay index-aligned with each other
                                                                            // but can be shorter than the subcategory's
                                                                            // indicator list.
                                                                            tempMap.put("data", list1);
                                                                            creageAtList.add(list2);
                                                                            tempChartList.add(tempMap);


                                                                        }
                                                                        // Every indicator adds a map here, with or without a
                                                                        // data list; the map holds "id" and "latest_level"
                                                                        // only when present, and the list is flat across all
                                                                        // categories and subcategories.
                                                                        HashMap<String,String> map = new HashMap<>();
                                                                        if (indicatorList
                                                                                .getJSONObject(j)
                                                                                .has("id")) {
                                                                            String id = indicatorList
                                                                                    .getJSONObject(j).getString("id");
                                                                            map.put("id", id);
                                                                        }
                                                                        if (indicatorList
                                                                                .getJSONObject(j)
                                                                                .has("latest_level")) {
                                                                            String latest_level = indicatorList
                                                                                    .getJSONObject(j).getString("latest_level");
                                                                            map.put("latest_level", latest_level);
                                                                        }
                                                                        MainFragment.OverallHealthList.add(map);

                                                                    }
                                                                }
                                                            }
                                                            // Each subcategory appends one element to each of
                                                            // the four lists; example: a category with 2
                                                            // subcategories grows its bodyFatValue,
                                                            // bodyFatColor, bodyFatChart and bodyFatcreateAt by
                                                            // 2 entries each.
                                                            if (MainFragment.requestData_bodyfat.get(page) != null){
                                                                MainFragment.requestData_bodyfat.get(page).bodyFatValue.add(tempList);
                                                                MainFragment.requestData_bodyfat.get(page).bodyFatColor.add(colorList);
                                                                MainFragment.requestData_bodyfat.get(page).bodyFatChart.add(tempChartList);
                                                                MainFragment.requestData_bodyfat.get(page).bodyFatcreateAt.add(creageAtList);
                                                            }


                                                        }
                                                    }
                                                }
                                            }

                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                // A missing or mistyped field ends parsing here; whatever was
                                // already added to the MainFragment collections stays in place.
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(getActivity(),
                                    getString(R.string.net_error),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or server error only calls closeLoading; no message is shown and no
                // collection is changed.
                closeLoading();

            }
        }) {

        };
        // A 20-second timeout with 0 retries means each call sends the request exactly once.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request is queued on the app-wide queue with the endpoint path as its tag.
        AppController.getInstance().addToRequestQueue(jsonObjReq,
                "/Get/Inbody/Indexes");
    }

    private void initView(View root) {
        txtTitle = (TextView) root.findViewById(R.id.txtTitle);
        slidingTabLayout = (SlidingTabLayout) root.findViewById(R.id.sliding_tabs);
        vpHealthBlind = (ViewPager) root.findViewById(R.id.vpHealthBlind);
        // With 4 pages the farthest page is 3 positions away, so a limit of 4 keeps every tab
        // fragment alive after it is first created instead of letting the state adapter destroy
        // and restore it.
        vpHealthBlind.setOffscreenPageLimit(4);
    }

    private void setListener() {

    }

    @Override
    public void onClick(View view) {

    }
}
