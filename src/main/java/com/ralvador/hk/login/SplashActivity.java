/*
 * Launch screen that asks the server for version data before sending the user to the main or login
 * screen. onCreate starts CheckVersion, which shows a progress dialog and queues a Volley request.
 * Most outcomes (an error, a rejected or malformed reply, missing version fields, a matching
 * version) end in initData plus closeLoading. A differing version instead shows a dialog that
 * waits for the user. initData reads the saved token, copies login state into CommonUtillity's
 * static fields, starts the next activity and finishes this one.
 */
package com.ralvador.hk.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.ralvador.hk.AppController;
import com.ralvador.hk.LoginFragmentActivity;
import com.ralvador.hk.MainFragmentActivity;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.LogUtil;
import com.ralvador.hk.taker.CommonUtillity;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {

    private static final String TAG = "SplashActivity";
    private ProgressDialog loadingDailog;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private SharedPreferences sharedPreferences;
    private String pushMessage;
    /**
     * Set only when the server demands a forced update; onRestart shows it again so returning from
     * the update link does not let the user into the app.
     */
    private AlertDialog forceUpdateDialog; // 强制更新时不进入应用

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtillity.setShowPopBarner(getApplication(), true);
        // Routing waits until the version request answers, and no layout is set here, so only the
        // progress dialog is visible meanwhile.
        CheckVersion();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A stored dialog means an update was forced, so it is shown again instead of routing.
        // Otherwise coming back to this screen re-runs routing, for example after the optional
        // update link was opened.
        if (forceUpdateDialog != null) {
            forceUpdateDialog.show();
        } else {
            initData();
        }
    }

    private void initData() {
        // A push payload from the launch intent is handed to CommonUtillity before routing so the
        // next screen can act on it.
        pushMessage = getIntent().getStringExtra("pushMessage");
        LogUtil.w("在启动页面获取的数据", "是" + pushMessage);
        if (pushMessage != null) {
            CommonUtillity.setToPage(getApplication(), pushMessage);
        }
        CommonUtillity.trackGoogleAnalytics(this, "Application", "Launch", "", 0L);

         sharedPreferences = getSharedPreferences(CommonUtillity.APP_NAME, MODE_PRIVATE);

        String token = sharedPreferences.getString("defaulttoken", null);
        boolean isLogin = sharedPreferences.getBoolean("isLogin_tag", false);


        // A non-empty saved token counts as a session: it is published to CommonUtillity and the
        // main screen opens. A missing or empty token leads to login, and isLogin defaults to
        // false when it was never saved.
        if (token != null && !token.equals("")) {
            CommonUtillity.APP_TOKEN = token;
            CommonUtillity.isLogin = isLogin;
            CommonUtillity.isLoginUser = isLogin;
            Intent i = new Intent(SplashActivity.this, MainFragmentActivity.class);
            startActivity(i);
        } else {
            Intent i = new Intent(SplashActivity.this, LoginFragmentActivity.class);
            startActivity(i);
        }

        setContentView(R.layout.activity_splash);
        // Finishing removes the splash from the back stack, so pressing back on the next screen
        // does not return here.
        finish();

    }


    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            // False covers two cases: a recovery dialog was shown, or the activity was finished on
            // an unsupported device.
            return false;
        }
        return true;
    }

    /**
     * 检查版本
     */
    private void CheckVersion() {
        // The progress dialog stays up until one of the response paths calls closeLoading.
        showLoading();
        JSONObject total = new JSONObject();
        JSONObject request = new JSONObject();
        try {
            // The body nests these fields under a "request" key:
            // {"request":{"apikey":123,"lastModifiedAt":"0001-01-01 00:00:00"}}.
            request.put("apikey", 123);
            request.put("lastModifiedAt", "0001-01-01 00:00:00");
            total.put("request", request);
        } catch (JSONException e) {
            // Only the stack trace is printed; the request is still sent with whatever was put
            // before the failure.
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                "https://app.sample.example/AppWS/WCFService.svc/Get/InitData", total, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e("/Get/InitData", response.toString());
                // A reply that requestSuccess rejects goes straight to normal routing, as does a
                // reply without a "response" key.
                if (CommonUtillity.requestSuccess(response)) {
                    try {
                        if (response.has("response")) {
                            JSONObject responseJSONObject = response.getJSONObject("response");
                            if (responseJSONObject.has("data")) {
                                JSONObject data = responseJSONObject.getJSONObject("data");

                                String versionControlAOS = "";
                                String isForceUpdateAOS = "";
                                String forceUpdateAOSURL = "";
                                if (data.has("versionControlAOS")) {
                                    versionControlAOS = data.getString("versionControlAOS");
                                }
                                if (data.has("isForceUpdateAOS")) {
                                    isForceUpdateAOS = data.getString("isForceUpdateAOS");
                                }
                                if (data.has("forceUpdateAOSURL")) {
                                    forceUpdateAOSURL = data.getString("forceUpdateAOSURL");
                                }
                                // If any of the three version fields is absent or empty, no update
                                // prompt is shown and the app continues normally.
                                if(versionControlAOS.equals("")|| forceUpdateAOSURL.equals("")||isForceUpdateAOS.equals("")){
                                    initData();
                                    closeLoading();
                                }else {
                                    Log.e("versionControlAOS", CommonUtillity.getAppVersionName(SplashActivity.this)+versionControlAOS);
                                    // This is plain string equality against the installed version
                                    // name, so any difference, older or newer, prompts. For
                                    // example, server "1.2" against installed "1.2.0" still shows
                                    // the dialog.
                                    if (!versionControlAOS.equals(CommonUtillity.getAppVersionName(SplashActivity.this))) {
                                        // Only the exact lowercase string "true" makes the update
                                        // forced.
                                        if (isForceUpdateAOS.equals("true")) {
                                            final String finalForceUpdateAOSURL = forceUpdateAOSURL;
                                            android.app.AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
                                            builder.setMessage(getString(R.string.please_update_version)); // Message
                                            // The only button opens the update URL and never calls
                                            // initData, so this dialog offers no way into the app.
                                            builder.setPositiveButton(getString(R.string.ok1), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Uri uri = Uri.parse(finalForceUpdateAOSURL);
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                    startActivity(intent);
                                                    closeLoading();
                                                }
                                            });
                                            // Not cancelable, so back presses and outside taps
                                            // cannot dismiss the forced dialog.
                                            builder.setCancelable(false);
                                            // Kept in the field so onRestart can show it again
                                            // after the user returns from the browser or store.
                                            forceUpdateDialog = builder.create();
                                            forceUpdateDialog.show(); // 显示对话框
                                        } else {
                                            // Optional update: the negative button continues into
                                            // the app, while the positive one opens the update URL
                                            // without routing.
                                            final String finalForceUpdateAOSURL = forceUpdateAOSURL;
                                            android.app.AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
                                            builder.setMessage(getString(R.string.please_update_version)); // Message
                                            builder.setNegativeButton(getString(R.string.no1), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Routing starts the next screen and finishes this
                                                    // activity before the dialog is dismissed.
                                                    initData();
                                                    closeLoading();
                                                    dialog.dismiss();
                                                    dialog.cancel();
                                                }
                                            });
                                            builder.setPositiveButton(getString(R.string.ok1), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Uri uri = Uri.parse(finalForceUpdateAOSURL);
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                    startActivity(intent);
                                                    closeLoading();
                                                }
                                            });
                                            builder.setCancelable(false);
                                            // Not stored in forceUpdateDialog, so coming back
                                            // through onRestart runs initData and routes on.
                                            builder.create().show(); // 显示对话框
                                        }
                                    } else {
                                        initData();
                                        closeLoading();
                                    }
                                }
                            }
                        } else {
                            initData();
                            closeLoading();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A payload that fails to parse is treated like a failed check and the app
                        // continues.
                        initData();
                        closeLoading();
                    }
                } else {
                    initData();
                    closeLoading();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("/Get/InitData", "error", error);
                // Network errors and timeouts also let the user through, so the app stays usable
                // when the server is unreachable.
                initData();
                closeLoading();
            }
        }) {
        };
        // A 20 second timeout with zero retries means a single attempt before falling back to
        // routing.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued through the shared AppController queue, tagged with the endpoint path.
        AppController.getInstance().addToRequestQueue(jsonObjReq, "/Get/InitData");
    }

    public void showLoading() {
        // Any earlier dialog is dismissed first so loadingDailog holds only one progress dialog at
        // a time.
        if (loadingDailog != null) {
            loadingDailog.dismiss();
        }
        loadingDailog = ProgressDialog.show(this, null, getString(R.string.loading));
    }

    public void closeLoading() {
        // Does nothing if showLoading never ran; the field is not cleared, so later calls dismiss
        // the same dialog again.
        if (loadingDailog != null) {
            loadingDailog.dismiss();
        }

    }
}
