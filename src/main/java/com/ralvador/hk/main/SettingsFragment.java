/*
 * Shows a settings screen of four notification checkboxes and posts their states to a member
 * update service. Each checkbox click rebuilds a shared map from all four checkbox states. A click
 * on one layout row turns that map into a JSON list and sends it with Volley. The map is only
 * filled after a checkbox click, so the order of taps decides what is sent. While the fragment is
 * resumed inside MainFragmentActivity, that activity's bottom tab is hidden, and it is shown again
 * when the fragment is destroyed.
 */
package com.ralvador.hk.main;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralvador.hk.AbstractFragment;
import com.ralvador.hk.AppController;
import com.ralvador.hk.MainFragmentActivity;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.FontUtil;
import com.ralvador.hk.taker.CommonUtillity;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends AbstractFragment {

    private TextView txtTitle;
    private CheckBox btnDailyAlert, imageButton, imageButton2, imageButton3;
    private RelativeLayout relativeLayout35, relativeLayout36;
    /**
     * Maps each prompt type key to "true" or "false". addNotificationPromptList writes it and
     * httpRequest reads it. It stays empty until the first checkbox click, and since all four keys
     * are written every time, it then holds exactly four entries.
     */
    private HashMap<String, String> hashMap = new HashMap<>();
    private boolean isDailyAlertEnabled;
    private FontUtil mFontUtil;


    public static Fragment newInstance(Context context) {
        SettingsFragment f = new SettingsFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the activity's bottom tab while this screen is in front; the instanceof check
        // makes this do nothing under any other activity.
        if (getActivity() instanceof MainFragmentActivity){
            ((MainFragmentActivity)getActivity()).ShowBottomTab(false);
        }
    }

    @Override
    public void onDestroy() {
        // Restores the bottom tab before the fragment goes away, pairing with the hide in
        // onResume.
        if (getActivity() instanceof MainFragmentActivity){
            ((MainFragmentActivity)getActivity()).ShowBottomTab(true);
        }
        super.onDestroy();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_settings, null);
        // Views are looked up and wired here once per created view, so the listener always works
        // with the current layout's widgets.
        initView(root);
        return root;
    }


    private void initView(View root) {
        txtTitle = (TextView) root.findViewById(R.id.txtTitle);

        btnDailyAlert = (CheckBox) root.findViewById(R.id.btnDailyAlert);
        imageButton = (CheckBox) root.findViewById(R.id.imageButton);
        imageButton2 = (CheckBox) root.findViewById(R.id.imageButton2);
        imageButton3 = (CheckBox) root.findViewById(R.id.imageButton3);
        relativeLayout35 = (RelativeLayout) root.findViewById(R.id.relativeLayout35);
        relativeLayout36 = (RelativeLayout) root.findViewById(R.id.relativeLayout36);

        // One shared listener handles all six views and dispatches on the view id.
        relativeLayout36.setOnClickListener(onCheckBoxChangeListener);
        relativeLayout35.setOnClickListener(onCheckBoxChangeListener);
        btnDailyAlert.setOnClickListener(onCheckBoxChangeListener);
        imageButton.setOnClickListener(onCheckBoxChangeListener);
        imageButton2.setOnClickListener(onCheckBoxChangeListener);
        imageButton3.setOnClickListener(onCheckBoxChangeListener);
    }

    private void initFont() {
        mFontUtil = new FontUtil();
        txtTitle.setTypeface(mFontUtil.getDefaultAPPText(getActivity()));
    }

    private View.OnClickListener onCheckBoxChangeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // Any checkbox click re-reads all four checkboxes rather than just the clicked
                // one, so the map mirrors the full current state.
                case R.id.btnDailyAlert:
                case R.id.imageButton:
                case R.id.imageButton2:
                case R.id.imageButton3:
                    addNotificationPromptList();
                    break;

                // Tapping this row sends whatever the map holds at that moment; if no checkbox was
                // clicked yet, an empty list is sent.
                case R.id.relativeLayout36:
                    httpRequest();
                    break;
            }
        }
    };

    // Sends the collected notification prompt settings to the member update service
    private void httpRequest() {
        // Body shape: {"request": {"apikey", "FWtoken", "data": {"notificationPromptList":
        // [{"type", "value"}, ...]}}}.
        JSONObject foot = new JSONObject();
        JSONObject request = new JSONObject();
        JSONObject data = new JSONObject();
        JSONArray notificationPromptList = new JSONArray();

        try {
            request.put("apikey", 123);
            request.put("FWtoken", CommonUtillity.APP_TOKEN);

            if (hashMap != null && hashMap.size() > 0) {

                // HashMap iteration order is not defined, so the order of entries in the JSON
                // array is not fixed.
                Iterator i = hashMap.keySet().iterator();

                while (i.hasNext()) {
                    String str = (String) i.next();

                    JSONObject childObject= new JSONObject();
                    childObject.put("type", str);
                    childObject.put("value", hashMap.get(str));

                    notificationPromptList.put(childObject);
                }
            }

            data.put("notificationPromptList", notificationPromptList);
            request.put("data", data);
            foot.put("request", request);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        showLoading();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://app.healthservice.example/AppWS/WCFService.svc/Update/Member", foot,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {

                        // The loading indicator is closed on both success and error, so it does
                        // not stay up after the request ends; the response is only logged.
                        closeLoading();
                        Log.e("SettingsFragment", jsonObject.toString());
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                closeLoading();
                Log.e("SettingsFragment", "Error");
            }

        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest, "/Update/Member");
    }

    private void addNotificationPromptList() {

        // Example: with only btnDailyAlert checked, the map becomes dailyMedicamentPrompt=true,
        // while medicationBuyingPrompt, dailyFoodPrompt and dailyTargetProgressPrompt are all
        // false.
        if (btnDailyAlert.isChecked()) {
            hashMap.put("dailyMedicamentPrompt", "true");
        } else {
            hashMap.put("dailyMedicamentPrompt", "false");
        }
        if (imageButton.isChecked()) {
            hashMap.put("medicationBuyingPrompt", "true");
        } else {
            hashMap.put("medicationBuyingPrompt", "false");
        }
        if (imageButton2.isChecked()) {
            hashMap.put("dailyFoodPrompt", "true");
        } else {
            hashMap.put("dailyFoodPrompt", "false");
        }
        if (imageButton3.isChecked()) {
            hashMap.put("dailyTargetProgressPrompt", "true");
        } else {
            hashMap.put("dailyTargetProgressPrompt", "false");
        }
    }

}
