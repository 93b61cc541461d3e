/*
 * Shows three summary panels for indicators with ids 1, 2 and 3, each with a rounded percentage, a
 * colour and image chosen by level, and a list of sub-indicators ordered by level. The data lives
 * in static lists on MainFragment that outlive this fragment. When MainFragment.showList already
 * holds entries the panels are drawn straight away. Otherwise two requests run in a chain: the
 * first fills MainFragment.OverallHealthList with id and latest_level maps, and the second sends
 * those pairs back and appends the returned categories to showList before setView draws them. The
 * loading indicator shown by initData is closed on each way the flow can end, and tapping a panel
 * switches the parent HealthBlindFragment to page 1, 2 or 3.
 */
package com.ralvador.hk.healthblind;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralvador.hk.AppController;
import com.ralvador.hk.ProgressFragment;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.FontUtil;
import com.ralvador.hk.Utils.MyGifView;
import com.ralvador.hk.Utils.TraceUtil;
import com.ralvador.hk.main.MainFragment;
import com.ralvador.hk.taker.CommonUtillity;

import java.math.BigDecimal;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends ProgressFragment, so the inflated layout is not returned from onCreateView but is handed
 * to setContentView later, in onActivityCreated.
 */
public class OverallHealthFragment extends ProgressFragment implements View.OnClickListener {

    /**
     * Set in onCreateView and read again in onActivityCreated, so it must stay assigned between
     * those two lifecycle calls.
     */
    private View root;

    /**
     * The context argument is not used; each call returns a new fragment with no arguments bundle.
     */
    public static Fragment newInstance(Context context) {
        OverallHealthFragment f = new OverallHealthFragment();
        return f;
    }

    private SharedPreferences sharedPreferences;
    private FontUtil mFontUtil;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The order matters: initView must find the views before setListener attaches click handlers
     * to them, and before initData, which may draw the cached data at once.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.fragment_overall_health, null);
        initView(root);
        setListener();
        initData();

        // Returns the superclass's progress container, not root; root is put inside it by
        // setContentView in onActivityCreated.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private TextView txtTitle;
    private TextView txtSkinType1,txtSkinType2,txtSkinType3,txtSkinType4,txtSkinType5,txtSkinType6;
    private LinearLayout layout_FatLastUpdate, layout_physical,layout_cortical;
    private LinearLayout layout_body_fat;
    private TextView tx_percent1,tx_percent2,tx_percent3, tx_date1, tx_date2, tx_date3;
    private ImageView iv1,iv2,iv3;
    private MyGifView gif_1,gif_2,gif_3;
    private ListView lv_1,lv_2,lv_3;
    /**
     * Uses MainFragment.showList as a cache shared across fragment instances, so once a fetch has
     * filled it no request is made again. The loading view stays visible until setView or one of
     * the request callbacks calls closeLoading.
     */
    private void initData() {
        showLoading();
        if(MainFragment.showList.size()>0)//如果已经access到server了,直接setview,不用再重新access server
        {
            setView();
            closeLoading();
        }else//如果没有access过server，重新access
        {
            requestAPI();
        }
    }

    /**
     * setContentView(root) replaces the progress container's content with the layout inflated in
     * onCreateView, and setContentShown(true) makes it visible.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setContentView(root);
        setEmptyText(R.string.empty);
        setContentShown(true);
        // The cast assumes the application object is an AppController; the screen name is sent to
        // analytics each time the activity is created.
        AppController application = (AppController) getActivity().getApplication();
        TraceUtil.sendScreenToAnalytics(application, "Visualize Listing");
    }




    /**
     * Only looks up views and reads shared preferences; it draws nothing.
     */
    private void initView(View root) {
        sharedPreferences = getActivity().getSharedPreferences(CommonUtillity.APP_NAME, Context.MODE_PRIVATE);

        txtTitle = (TextView) root.findViewById(R.id.txtTitle);
        tx_percent1 = (TextView) root.findViewById(R.id.tx_percent1);
        tx_percent2 = (TextView) root.findViewById(R.id.tx_percent2);
        tx_percent3 = (TextView) root.findViewById(R.id.tx_percent3);
        tx_date1 = (TextView) root.findViewById(R.id.tx_date1);
        tx_date2 = (TextView) root.findViewById(R.id.tx_date2);
        tx_date3 = (TextView) root.findViewById(R.id.tx_date3);
        iv1 = (ImageView) root.findViewById(R.id.iv_1);
        iv2 = (ImageView) root.findViewById(R.id.iv_2);
        iv3 = (ImageView) root.findViewById(R.id.iv_3);

        //init ui contens
        layout_FatLastUpdate = (LinearLayout) root.findViewById(R.id.layout_body_fat);
        layout_physical = (LinearLayout) root.findViewById(R.id.layout_physical);
        layout_cortical= (LinearLayout) root.findViewById(R.id.layout_cortical);
        gif_1 = (MyGifView) root.findViewById(R.id.gif_1);
        gif_2 = (MyGifView) root.findViewById(R.id.gif_2);
        gif_3 = (MyGifView) root.findViewById(R.id.gif_3);
        txtSkinType1 = (TextView) root.findViewById(R.id.txtSkinType1);
        txtSkinType2 = (TextView) root.findViewById(R.id.txtSkinType2);
        txtSkinType3 = (TextView) root.findViewById(R.id.txtSkinType3);
        txtSkinType4 = (TextView) root.findViewById(R.id.txtSkinType4);
        txtSkinType5 = (TextView) root.findViewById(R.id.txtSkinType5);
        txtSkinType6 = (TextView) root.findViewById(R.id.txtSkinType6);


        lv_1= (ListView) root.findViewById(R.id.lv_1);
        lv_2= (ListView) root.findViewById(R.id.lv_2);
        lv_3= (ListView) root.findViewById(R.id.lv_3);

        layout_body_fat = (LinearLayout) root.findViewById(R.id.layout_body_fat);
    }


    /**
     * Builds a body of the form {"request": {"apikey", "FWtoken", "data": {"version": "2.0"},
     * "lastModifiedAt"}}. If a put throws, the exception is only logged and the request is still
     * sent with whatever keys were set.
     */
    private void requestAPI() {
        // 建构rest api的json query
        JSONObject total = new JSONObject();
        JSONObject request = new JSONObject();
        JSONObject temp = new JSONObject();
        try {
            request.put("apikey", 123);
            request.put("FWtoken", CommonUtillity.APP_TOKEN);
            temp.put("version", "2.0");
            request.put("data", temp);
            request.put("lastModifiedAt", "0001-01-01 00:00:00");
            total.put("request", request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        /**************************** 跟server存取資料 ***************************/
        JsonObjectRequest jsonObjReq = new JsonObjectRequest("https://app.healthservice.example/HealthWS/WCFService.svc/Get/Inbody/Indexes", total, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The envelope check is left to CommonUtillity.requestSuccess; the tree is parsed
                // only when it accepts the response.
                if (CommonUtillity.requestSuccess(response)) {
                    try {
                        if (response.has("response")) {
                            JSONObject responseJSONObject = response.getJSONObject("response");
                            if (responseJSONObject.has("data")) {
                                JSONObject data = responseJSONObject.getJSONObject("data");
                                if(data.has("indicatorCatList"))
                                {
                                    JSONArray indicatorCatList = data.getJSONArray("indicatorCatList");
                                    // Walks three levels, indicatorCatList, then
                                    // indicatorSubCatList, then indicatorList, and turns each leaf
                                    // indicator into one map. For example, two categories that
                                    // each hold one subcategory of three indicators add six maps.
                                    for(int page=0; page<indicatorCatList.length(); page++)
                                    {
                                        if(indicatorCatList.getJSONObject(page).has("indicatorSubCatList"))
                                        {
                                            JSONArray indicatorSubCatList =  indicatorCatList.getJSONObject(page).getJSONArray("indicatorSubCatList");
                                            for(int i =0; i<indicatorSubCatList.length(); i++)
                                            {
                                                if(indicatorSubCatList.getJSONObject(i).has("indicatorList"))
                                                {
                                                    JSONArray indicatorList = indicatorSubCatList.getJSONObject(i).getJSONArray("indicatorList");
                                                    // An empty or absent indicatorList adds nothing for
                                                    // that subcategory.
                                                    if(indicatorList!=null&&indicatorList.length()>0)
                                                    {
                                                        for(int j=0; j<indicatorList.length(); j++)
                                                        {
                                                            // A map gets only the keys the indicator actually
                                                            // has, so it may lack id or latest_level;
                                                            // initDataIndicatorCatLevel skips those maps.
                                                            HashMap map = new HashMap();
                                                            if(indicatorList.getJSONObject(j).has("id"))
                                                            {
                                                                String id = indicatorList.getJSONObject(j).getString("id");
                                                                map.put("id", id);
                                                            }
                                                            if(indicatorList.getJSONObject(j).has("latest_level"))
                                                            {
                                                                String latest_level = indicatorList.getJSONObject(j).getString("latest_level");
                                                                map.put("latest_level", latest_level);
                                                            }

                                                            // Appends to the static list and never clears it, so
                                                            // its contents build up across calls.
                                                            MainFragment.OverallHealthList.add(map);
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

                } else {
                    // Closes loading on a rejected response, but the size check below still runs,
                    // so the second request can start if the shared list already holds entries
                    // from earlier.
                    closeLoading();
                }

              // A non-empty list starts the second request, which later draws the panels; an empty
              // list ends the flow here with only the loading view closed.
              if(MainFragment.OverallHealthList!=null&&MainFragment.OverallHealthList.size()>0)
              {
                  initDataIndicatorCatLevel();
              }
              else
              {
                  closeLoading();
              }
            }
        }, new Response.ErrorListener() {

            // On a network error or timeout nothing is drawn; showList stays empty, so the next
            // initData tries again.
            @Override
            public void onErrorResponse(VolleyError error) {
                closeLoading();
            }
        });

        // A 20000 ms timeout with zero retries means each call makes exactly one attempt.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        // 工作完成 將request送出
        AppController.getInstance().addToRequestQueue(jsonObjReq,"/Get/Inbody/Indexes");
    }

    /**
     * Sends one {"id", "level"} pair for each map that has both keys, taking level from
     * latest_level. For example, maps {id: 5, latest_level: 2} and {id: 7} give indicatorList
     * [{"id": "5", "level": "2"}]. The values are sent as strings because toString is called on
     * them.
     */
    private void initDataIndicatorCatLevel() {
        // 建构rest api的json query
        JSONObject total = new JSONObject();
        JSONObject request = new JSONObject();
        JSONObject data = new JSONObject();
        JSONArray indicatorList = new JSONArray();
        try {
            request.put("apikey", 123);

            // Reads the whole of OverallHealthList, including any entries added by earlier
            // fetches.
            for(int i=0; i<MainFragment.OverallHealthList.size(); i++)
            {
                JSONObject object2 = new JSONObject();
                HashMap map = MainFragment.OverallHealthList.get(i);
                if(map.get("id")!=null&&map.get("latest_level")!=null)
                {
                    object2.put("id", map.get("id").toString());
                    object2.put("level", map.get("latest_level").toString());
                    indicatorList.put(object2);
                }
            }
            data.put("indicatorList", indicatorList);
            request.put("data", data);
            total.put("request", request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        /**************************** 跟server存取資料 ***************************/
        JsonObjectRequest jsonObjReq = new JsonObjectRequest("https://app.healthservice.example/HealthWS/WCFService.svc/Get/IndicatorCatLevel", total, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Each object appended to showList must later give setView the keys id, value,
                // level and indicatorList.
                if (CommonUtillity.requestSuccess(response)) {
                    try {
                        if (response.has("response")) {
                            JSONObject responseJSONObject = response.getJSONObject("response");
                            if (responseJSONObject.has("data")) {
                                JSONObject data = responseJSONObject.getJSONObject("data");
                                if(data.has("indicatorCatList"))
                                {
                                    JSONArray indicatorList = data.getJSONArray("indicatorCatList");
                                    if(indicatorList.length()>0)
                                    {
                                        for(int i=0; i<indicatorList.length(); i++)
                                        {
                                            // Appends without clearing, in the order the server
                                            // returned them.
                                            MainFragment.showList.add(indicatorList.getJSONObject(i));
                                        }
                                    }
                                }
                            }
                            // Stored on MainFragment; setView checks that it is non-null before
                            // writing the date labels.
                            if(responseJSONObject.has("serverTime"))
                            {
                                MainFragment.serverTime = responseJSONObject.getString("serverTime");
                                String temp_date =MainFragment.serverTime;
                                temp_date.substring(0,temp_date.indexOf(" "));
                            }

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    // setView still runs after this branch, and with an empty showList it only
                    // closes loading again.
                    closeLoading();
                }
                setView();
            }
        }, new Response.ErrorListener() {

            // Unlike the success path, an error does not call setView; it only hides the loading
            // view.
            @Override
            public void onErrorResponse(VolleyError error) {
                closeLoading();
            }
        }) {
        };
        // Adding request to request queue
        // 工作完成 將request送出
        AppController.getInstance().addToRequestQueue(jsonObjReq,"/Get/IndicatorCatLevel");

    }
    /**
     * Overwritten for each panel; each ListView keeps the adapter instance it was given.
     */
    private AppAdapter mAdapter;
    /**
     * Draws each showList entry into the panel matching its id; ids other than 1, 2 and 3 are
     * ignored. Any absent key or number that fails to parse throws into the outer catch, which
     * drops the remaining entries, though closeLoading still runs at the end.
     */
    private void setView() {
        try {
            if(MainFragment.showList!=null&&MainFragment.showList.size()>0)//如果List不为空
            {
                // The side length of the animated images at levels 2 and 3 is the measured height
                // of the body-fat panel minus 30, applied as both width and height so the view is
                // square.
                int height = CommonUtillity.getViewHeight(layout_body_fat)-30;
                for(int i=0; i<MainFragment.showList.size(); i++)
                {
                    JSONObject object = MainFragment.showList.get(i);
                    // id, value and level arrive as strings and are parsed here; a non-numeric
                    // string throws NumberFormatException, which the outer catch takes.
                    int id = Integer.parseInt(object.getString("id"));
                    double value = Double.parseDouble(object.getString("value"));
                    int level = Integer.parseInt(object.getString("level"));
                    JSONArray indicatorList = object.getJSONArray("indicatorList");

                    if(id ==1)
                    {
                        // Rounds half up to a whole percent: a value of 12.5 shows "13%" and 12.49
                        // shows "12%".
                        tx_percent1.setText(new BigDecimal(value).setScale(0, BigDecimal.ROUND_HALF_UP)+"%");
                        // Level 0 shows the static image with its layout default and does not
                        // change the text colour; levels 1 to 3 set green, yellow or red. Levels 2
                        // and 3 swap the static image for the animated view.
                        if(level==0)//如果级别为0，显示没有颜色
                        {
                            iv1.setVisibility(View.VISIBLE);
                            gif_1.setVisibility(View.GONE);
                        }else if(level==1)//如果级别为1，显示绿色
                        {
                            tx_percent1.setTextColor(getResources().getColor(R.color.deep_green));
                            iv1.setVisibility(View.VISIBLE);
                            gif_1.setVisibility(View.GONE);

                            iv1.setImageResource(R.drawable.health_blind_spots_index_bodyfat_green);
                        }else if(level==2)//如果级别为2，显示黄色
                        {
                            tx_percent1.setTextColor(getResources().getColor(R.color.yellow));
                            iv1.setVisibility(View.GONE);
                            gif_1.setVisibility(View.VISIBLE);
                            gif_1.setMovieResource(R.drawable.yellow_weight);
                            LinearLayout.LayoutParams para = (LinearLayout.LayoutParams) gif_1.getLayoutParams();
                            para.height = height;
                            para.width = height;
                            gif_1.setLayoutParams(para);

                        }else if(level==3)//如果级别为3，显示红色
                        {
                            tx_percent1.setTextColor(getResources().getColor(R.color.red));
                            iv1.setVisibility(View.GONE);
                            gif_1.setVisibility(View.VISIBLE);
                            gif_1.setMovieResource(R.drawable.red_weight);
                            LinearLayout.LayoutParams para = (LinearLayout.LayoutParams) gif_1.getLayoutParams();
                            para.height = height;
                            para.width = height;
                            gif_1.setLayoutParams(para);
                        }

                        // The sub-indicator list gets an adapter only when the entry has at least
                        // one item; otherwise the ListView keeps whatever adapter it had before.
                        if(indicatorList!=null&&indicatorList.length()>0)//如果listview有资料,显示listview
                        {
                            mAdapter = new AppAdapter(getActivity(), getNewArray(indicatorList));
                            lv_1.setAdapter(mAdapter);
                        }
                    }
                    // Same level-to-colour rules as panel 1, using the second set of views and
                    // images.
                    if(id ==2)
                    {
                        tx_percent2.setText(new BigDecimal(value).setScale(0, BigDecimal.ROUND_HALF_UP)+"%");
                        if(level==0)//如果级别为0，显示没有颜色
                        {
                            iv2.setVisibility(View.VISIBLE);
                            gif_2.setVisibility(View.GONE);
                        }else if(level==1)//如果级别为1，显示绿色
                        {
                            tx_percent2.setTextColor(getResources().getColor(R.color.deep_green));
                            gif_2.setVisibility(View.GONE);
                            iv2.setVisibility(View.VISIBLE);
                            iv2.setImageResource(R.drawable.health_blind_spots_index_energy_green);

                        }else if(level==2)//如果级别为2，显示黄色
                        {
                            tx_percent2.setTextColor(getResources().getColor(R.color.yellow));
                            iv2.setVisibility(View.GONE);
                            gif_2.setVisibility(View.VISIBLE);
                            gif_2.setMovieResource(R.drawable.unnamed_1);
                            LinearLayout.LayoutParams para = (LinearLayout.LayoutParams) gif_2.getLayoutParams();
                            para.height = height;
                            para.width = height;
                            gif_2.setLayoutParams(para);

                        }else if(level==3)//如果级别为3，显示红色
                        {
                            tx_percent2.setTextColor(getResources().getColor(R.color.red));
                            iv2.setVisibility(View.GONE);
                            gif_2.setVisibility(View.VISIBLE);
                            gif_2.setMovieResource(R.drawable.red_energy);
                            LinearLayout.LayoutParams para = (LinearLayout.LayoutParams) gif_2.getLayoutParams();
                            para.height = height;
                            para.width = height;
                            gif_2.setLayoutParams(para);
                        }
                        if(indicatorList!=null&&indicatorList.length()>0)//如果listview有资料,显示listview
                        {
                            mAdapter = new AppAdapter(getActivity(), getNewArray(indicatorList));
                            lv_2.setAdapter(mAdapter);
                        }
                    }
                    // Same rules again for the third panel.
                    if(id ==3)
                    {
                        tx_percent3.setText(new BigDecimal(value).setScale(0, BigDecimal.ROUND_HALF_UP)+"%");
                        if(level==0)//如果级别为0，显示没有颜色
                        {
                            iv3.setVisibility(View.VISIBLE);
                            gif_3.setVisibility(View.GONE);
                        }else if(level==1)//如果级别为1，显示绿色
                        {
                            tx_percent3.setTextColor(getResources().getColor(R.color.deep_green));
                            gif_3.setVisibility(View.GONE);
                            iv3.setVisibility(View.VISIBLE);
                            iv3.setImageResource(R.drawable.health_blind_spots_index_skin_green);
                        }else if(level==2)//如果级别为2，显示黄色
                        {
                            tx_percent3.setTextColor(getResources().getColor(R.color.yellow));
                            iv3.setVisibility(View.GONE);
                            gif_3.setVisibility(View.VISIBLE);
                            gif_3.setMovieResource(R.drawable.yellow_skin);
                            LinearLayout.LayoutParams para = (LinearLayout.LayoutParams) gif_3.getLayoutParams();
                            para.height = height;
                            para.width = height;
                            gif_3.setLayoutParams(para);

                        }else if(level==3)//如果级别为3，显示红色
                        {
                            tx_percent3.setTextColor(getResources().getColor(R.color.red));
                            iv3.setVisibility(View.GONE);
                            gif_3.setVisibility(View.VISIBLE);
                            gif_3.setMovieResource(R.drawable.unnamed_4);
                            LinearLayout.LayoutParams para = (LinearLayout.LayoutParams) gif_3.getLayoutParams();
                            para.height = height;
                            para.width = height;
                            gif_3.setLayoutParams(para);
                        }
                        if(indicatorList!=null&&indicatorList.length()>0)//如果listview有资料,显示listview
                        {
                            mAdapter = new AppAdapter(getActivity(), getNewArray(indicatorList));
                            lv_3.setAdapter(mAdapter);
                        }
                    }
                    // Runs once per showList entry and writes the same text to all three date
                    // labels; the labels show MainFragment.serverTime_bayinbay, while the check is
                    // made on serverTime.
                    if(MainFragment.serverTime!=null)
                    {
                        tx_date1.setText(MainFragment.serverTime_bayinbay);
                        tx_date2.setText(MainFragment.serverTime_bayinbay);
                        tx_date3.setText(MainFragment.serverTime_bayinbay);
                    }
                }
            }

        }catch (Exception e)
        {
            e.printStackTrace();
        }
        closeLoading();
    }

    /**
     * Returns a new array in the order level "3", "2", "1", "0", keeping the original order within
     * each level. For example, levels [1, 3, 0, 3, 2] come out as [3, 3, 2, 1, 0]. Levels are
     * compared as strings, so entries with no level or any other value are left out.
     */
    private JSONArray getNewArray(JSONArray indicatorList) {
        JSONArray tempArray = new JSONArray();
        try {
            // 1. for red level
            for (int k = 0; k < indicatorList.length(); k++) {
                JSONObject tobject = indicatorList.getJSONObject(k);
                if (tobject != null && tobject.has("level") && tobject.getString("level").equals("3")) {
                    tempArray.put(tobject);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each pass has its own try block, so an exception stops only the pass it happens in and
        // the later passes still run.
        try {
            // 2. for yellow level
            for (int k = 0; k < indicatorList.length(); k++) {
                JSONObject tobject = indicatorList.getJSONObject(k);
                if (tobject != null && tobject.has("level") && tobject.getString("level").equals("2")) {
                    tempArray.put(tobject);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // 3. for green level
            for (int k = 0; k < indicatorList.length(); k++) {
                JSONObject tobject = indicatorList.getJSONObject(k);
                if (tobject != null && tobject.has("level") && tobject.getString("level").equals("1")) {
                    tempArray.put(tobject);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // 4. for gray level
            for (int k = 0; k < indicatorList.length(); k++) {
                JSONObject tobject = indicatorList.getJSONObject(k);
                if (tobject != null && tobject.has("level") && tobject.getString("level").equals("0")) {
                    tempArray.put(tobject);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tempArray;
    }

    /**
     * Binds one row per element of the JSONArray it was built with; rows are looked up by position
     * only.
     */
    class AppAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater mInflater;
        private JSONArray array = new JSONArray();

        public AppAdapter(Context context, JSONArray array) {
            super();
            this.context = context;
            this.array = array;
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return array.length();
        }

        /**
         * Returns null for every position; getView reads the array directly instead.
         */
        public ApplicationInfo getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the holder stored in the view's tag when the ListView passes in a recycled row,
         * so findViewById runs only when a row is first inflated.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.overallhealth_item, null);
                holder = new ViewHolder();
                holder.tx_decription = (TextView) convertView.findViewById(R.id.tx_decription);
                holder.iv_default = (ImageView) convertView.findViewById(R.id.iv_default);
                holder.gif2 = (MyGifView) convertView.findViewById(R.id.gif2);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // 绑定数据
            try {

                JSONObject object = array.getJSONObject(position);
                if(object!=null)
                {
                    String temp = "";
                    if(object.has("level"))
                    {
                        // Level "0" and "1" show the static image, with "1" setting the green
                        // point; "2" and "3" hide it and play an animation instead.
                        String level = object.getString("level");
                        if(level.equals("0"))
                        {
                            holder.iv_default.setVisibility(View.VISIBLE);
                            holder.gif2.setVisibility(View.GONE);

                        }else if(level.equals("1"))
                        {
                            holder.gif2.setVisibility(View.GONE);
                            holder.iv_default.setVisibility(View.VISIBLE);
                            holder.iv_default.setImageResource(R.drawable.health_point_green);

                        }else if(level.equals("2"))
                        {
                            holder.gif2.setVisibility(View.VISIBLE);
                            holder.iv_default.setVisibility(View.GONE);
                            holder.gif2.setMovieResource(R.drawable.unnamed_2);


                        }else if(level.equals("3"))
                        {
                            holder.gif2.setVisibility(View.VISIBLE);
                            holder.iv_default.setVisibility(View.GONE);
                            holder.gif2.setMovieResource(R.drawable.unnamed_3);

                        }
                    }
                    // The text is shortForm, a space, then description: shortForm "BMI" and
                    // description "Body mass index" show "BMI Body mass index". If either key is
                    // absent, that part is left out.
                    if(object.has("shortForm"))
                    {
                        temp +=object.getString("shortForm")+" ";
                    }
                    if(object.has("description"))
                    {
                        temp +=object.getString("description");
                    }
                    holder.tx_decription.setText(temp);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }

        /**
         * Holds the row's child views so they are found once when the row is created.
         */
        class ViewHolder {
            TextView tx_decription;
            MyGifView gif2;
            ImageView iv_default;
        }
    }
    /**
     * Must run after initView, since the three layout fields are null until then.
     */
    private void setListener() {
        layout_FatLastUpdate.setOnClickListener(this);
        layout_physical.setOnClickListener(this);
        layout_cortical.setOnClickListener(this);
    }

    /**
     * Logs an analytics event and then selects page 1, 2 or 3 on the parent fragment. This needs
     * the fragment to be hosted as a child of HealthBlindFragment, because the cast fails
     * otherwise.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_body_fat:
                CommonUtillity.trackGoogleAnalytics(getActivity(), "Visualize_Landing", "Click_Weight_index", "", 0L);
                ((HealthBlindFragment) getParentFragment()).setCurrentPage(1);
                break;
            case R.id.layout_physical:
                CommonUtillity.trackGoogleAnalytics(getActivity(), "Visualize_Landing", "Click_Energy_index", "", 0L);
                ((HealthBlindFragment) getParentFragment()).setCurrentPage(2);
                break;
            case R.id.layout_cortical:
                CommonUtillity.trackGoogleAnalytics(getActivity(), "Visualize_Landing", "Click_Skin_index", "", 0L);
                ((HealthBlindFragment) getParentFragment()).setCurrentPage(3);
                break;
            default:
                break;
        }
    }

}
