/*
 * Shows one history chart image for a measurement series. initView, called from onCreateView,
 * reads the arguments and at once posts a Volley request. Its form parameters carry the series,
 * range set, chart type and formatting chosen from unitStr, and the reply bytes are decoded into
 * the ImageView. The view is hosted by ProgressFragment: onActivityCreated installs the inflated
 * root as content and hides it, and either response listener shows it again. After a successful
 * load, unitStr also picks the unit label shown next to the chart.
 */
package com.ralvador.hk.healthblind;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralvador.hk.AppController;
import com.ralvador.hk.ProgressFragment;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.FontUtil;
import com.ralvador.hk.Utils.LogUtil;
import com.ralvador.hk.taker.CommonUtillity;
import com.ralvador.hk.taker.InputStreamRequest;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class BodyFatChartFragment extends ProgressFragment  implements View.OnClickListener {
    private ImageView iv_chart;
    private LinearLayout layout_chart;
    private TextView txtTitle,tx_nodata,tx_kg;
    private FontUtil mFontUtil;
    private ViewPager vpSolution;
    /**
     * All four come from the arguments; type is sent as chartType and charturl is the POST target.
     */
    private String type,data_2,rangeset,charturl;
    /**
     * Null when the five-argument newInstance is used. In that case no unit label is shown and one
     * decimal place is requested.
     */
    private String unitStr;
    /**
     * Inflated in onCreateView but handed to ProgressFragment only in onActivityCreated through
     * setContentView.
     */
    private View root;
    public static Fragment newInstance(Context context, String type,String data_2,String rangeset,String charturl) {
        Fragment f = new BodyFatChartFragment();
        Bundle b = new Bundle();
        b.putString("type", type);
        b.putString("data_2", data_2);
        b.putString("rangeset", rangeset);
        b.putString("charturl", charturl);
        f.setArguments(b);
        return f;
    }
    public static Fragment newInstance(Context context, String type,String data_2,String rangeset,String charturl,String unitStr) {
        Fragment f = new BodyFatChartFragment();
        Bundle b = new Bundle();
        b.putString("type", type);
        b.putString("data_2", data_2);
        b.putString("rangeset", rangeset);
        b.putString("charturl", charturl);
        b.putString("unitStr", unitStr);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

         root = (ViewGroup) inflater.inflate(
                R.layout.fragment_body_fat_chart, null);
        initView(root);
        // Returns ProgressFragment's own view, not root; root becomes its content later, in
        // onActivityCreated.
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setContentView(root);
        setEmptyText(R.string.empty);
        // Keeps the content hidden until the response or error listener calls
        // setContentShown(true).
        setContentShown(false);
    }
    private void initView(View root) {
        txtTitle = (TextView) root.findViewById(R.id.txtTitle);
        vpSolution = (ViewPager )root.findViewById(R.id.vpSolution);
        iv_chart = (ImageView) root.findViewById(R.id.iv_chart);
        tx_nodata = (TextView) root.findViewById(R.id.tx_nodata);
        tx_kg = (TextView) root.findViewById(R.id.tx_kg);

        type = getArguments().getString("type");
        unitStr = getArguments().getString("unitStr");
        data_2 = getArguments().getString("data_2");
        rangeset = getArguments().getString("rangeset");
        charturl = getArguments().getString("charturl");
        // The arguments must be read first, because the request built here and its getParams use
        // these fields.
        initData();


    }

    private void initData(){
        InputStreamRequest photoRequest = new InputStreamRequest(Request.Method.POST,charturl,
                new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] data) {

                        InputStream is = new ByteArrayInputStream(data);
                        // decodeStream returns null for bytes that are not an image, which clears
                        // iv_chart instead of raising an error.
                        Bitmap bmp = BitmapFactory.decodeStream(is);
                        iv_chart.setImageBitmap(bmp);
                        setContentShown(true);
                        tx_nodata.setVisibility(View.GONE);
                        // The unit label appears only when a unitStr was passed.
                        if (unitStr != null){
                            tx_kg.setVisibility(View.VISIBLE);
                            setTvKgVisible();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setContentShown(true);
                tx_kg.setVisibility(View.GONE);
                tx_nodata.setVisibility(View.VISIBLE);
            }
        }) {


            @Override
            public Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("data", data_2);
                // Only "基礎代謝率" gets fixed Y bounds, chosen by CommonUtillity.gender: "1" gives
                // 1000 to 2000, and any other value gives 900 to 1800.
                if ("基礎代謝率".equals(unitStr)){
                    if (CommonUtillity.gender.equals("1")){
                        params.put("maxY","2000");
                        params.put("minY","1000");
                    } else {
                        params.put("maxY","1800");
                        params.put("minY","900");
                    }
                }
                params.put("rangeSet", rangeset);
                LogUtil.w("传过来的是=="+unitStr);
                // decimalPlace is 2 for "腰臀比例", 3 for "水腫指數", 0 for "基礎代謝率" and 1 for anything
                // else, including a null unitStr.
                if ("腰臀比例".equals(unitStr)){
                    params.put("decimalPlace", "2");
                } else if ("水腫指數".equals(unitStr)){
                    params.put("decimalPlace", "3");
                } else if ("基礎代謝率".equals(unitStr)){
                    params.put("decimalPlace", "0");
                } else{
                    params.put("decimalPlace", "1");
                }
                params.put("chartType", type);
                return params;
            }

        };
        // A 20-second timeout with 0 retries, so a slow server goes straight to onErrorResponse
        // and the no-data text.
        photoRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(photoRequest, "getChart");
    }

    /**
     * Sets the unit text that matches unitStr. "腰臀比例" and "水腫指數" hide the label again, and a name
     * not listed leaves it visible with the layout's text.
     */
    private void setTvKgVisible(){
        tx_kg.setVisibility(View.VISIBLE);
        if (unitStr.equals("健康生活綜合指數")){
            tx_kg.setText("%");
        }
        if (unitStr.equals("體重")){
            tx_kg.setText("Kg");
        }
        if (unitStr.equals("骨骼肌重")){
            tx_kg.setText("Kg");
        }
        if (unitStr.equals("體脂肪重")){
            tx_kg.setText("Kg");
        }
        if (unitStr.equals("體質量指數")){
            tx_kg.setText("kg/m2");
        }
        if (unitStr.equals("體脂肪率")){
            tx_kg.setText("%");
        }
        if (unitStr.equals("腰臀比例")){
            tx_kg.setText("nil");
            tx_kg.setVisibility(View.GONE);
        }
        if (unitStr.equals("細胞內水")){
            tx_kg.setText("Litre");
        }
        if (unitStr.equals("細胞外水")){
            tx_kg.setText("Litre");
        }
        if (unitStr.equals("蛋白質")){
            tx_kg.setText("Kg");
        }
        if (unitStr.equals("礦物")){
            tx_kg.setText("Kg");
        }
        if (unitStr.equals("體脂肪重")){
            tx_kg.setText("Kg");
        }
        if (unitStr.equals("水腫指數")){
            tx_kg.setText("nil");
            tx_kg.setVisibility(View.GONE);
        }
        if (unitStr.equals("基礎代謝率")){
            tx_kg.setText("kcal");
        }
        if (unitStr.equals("內臟脂肪")){
            tx_kg.setText("cm2");
        }

    }
    private void initFont() {
        mFontUtil = new FontUtil();
        txtTitle.setTypeface(mFontUtil.getDefaultAPPText(getActivity()));
    }

    private void setListener() {

    }

    @Override
    public void onClick(View view) {
    }

}
