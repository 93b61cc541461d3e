/*
 * Shows a step-count chart image that a server renders from data passed in as fragment arguments.
 * newInstance packs the chart type, data, chart URL and two labels into a Bundle. During
 * onCreateView, initView reads them back, fills the labels and starts the image request. The
 * content is hidden with setContentShown(false) until that request succeeds or fails, and then it
 * is shown again, holding the decoded bitmap on success.
 */
package com.ralvador.hk.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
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
import com.ralvador.hk.taker.InputStreamRequest;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class StepRecordChartFragment extends ProgressFragment implements View.OnClickListener {

    private ViewPager vpSolution;
    private TextView txtTitle, tx_1, tx_2;
    private View root;
    private FontUtil mFontUtil;
    private ImageView iv_chart;
    private LinearLayout layout_chart;
    private String type, data, charturl, x1, x2;

    /**
     * The fragment must be built through this method, since initView reads every value from the
     * arguments Bundle and getArguments() would otherwise be null.
     */
    public static Fragment newInstance(Context context, String type, String data, String charturl, String x1, String x2) {
        StepRecordChartFragment stepRecordChartFragment = new StepRecordChartFragment();
        Bundle b = new Bundle();
        b.putString("type", type);
        b.putString("data", data);
        b.putString("charturl", charturl);
        b.putString("x1", x1);
        b.putString("x2", x2);
        stepRecordChartFragment.setArguments(b);
        return stepRecordChartFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is kept in root and handed to the base class later in
        // onActivityCreated; the view returned here comes from ProgressFragment.
        root = inflater.inflate(R.layout.fragment_step_chart, null);
        initView(root);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setContentView(root);
        setEmptyText(R.string.empty);
        // Content stays hidden until initData's request calls setContentShown(true).
        setContentShown(false);
    }

    private void initView(View root) {
        txtTitle = (TextView) root.findViewById(R.id.txtTitle);
        vpSolution = (ViewPager) root.findViewById(R.id.vpSolution);
        iv_chart = root.findViewById(R.id.iv_chart);
        tx_1 = root.findViewById(R.id.tx_1);
        tx_2 = root.findViewById(R.id.tx_2);
        type = getArguments().getString("type");
        data = getArguments().getString("data");
        charturl = getArguments().getString("charturl");
        x1 = getArguments().getString("x1");
        x2 = getArguments().getString("x2");
        // Each label is the value followed by the step unit character; a null argument would show
        // as "null" before it.
        tx_1.setText(x1 + "步");
        tx_2.setText(x2 + "步");
        initData();
    }

    private void setListener() {
    }

    // Loads the chart image rendered by the server and shows it
    private void initData() {
        InputStreamRequest photoRequest = new InputStreamRequest(Request.Method.POST, charturl, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                // BitmapFactory.decodeStream returns null when the bytes are not a decodable
                // image, which leaves the ImageView without a picture.
                InputStream is = new ByteArrayInputStream(response);
                Bitmap bmp = BitmapFactory.decodeStream(is);
                iv_chart.setImageBitmap(bmp);
                setContentShown(true);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("VOLLEYERROR", "error => " + error.toString());
                // Content is shown on error too, so a failed request ends the waiting state and
                // shows the screen without a chart.
                setContentShown(true);

            }
        }) {

            @Override
            public Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("data", data);
                params.put("chartType", type);
                return params;
            }
        };
        // Timeout of 20000 ms with 0 retries means a single attempt, abandoned after 20 seconds
        // without a response.
        photoRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(photoRequest, "getChart");

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

}
