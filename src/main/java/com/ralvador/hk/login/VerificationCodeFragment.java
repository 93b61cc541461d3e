/*
 * Runs the SMS verification step of login and then signs the user in. The entered code is sent to
 * the server in a GET request. A result code of 1 triggers a second login that uses the login_id
 * and password stored in shared preferences. After that login, afterLogin marks the session as
 * logged in and fires two independent requests: one for the access token, which decides
 * isFirstLogin, and one for the member info. Only the token request leads on to loadTandC, which
 * picks the next screen. Most cross-screen state lives in static CommonUtillity fields, such as
 * APP_TOKEN, isLogin and the entry-point flags. The isFirstLogin field is written by the token
 * callback and then read by loadTandC.
 */
package com.ralvador.hk.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralvador.hk.AbstractFragment;
import com.ralvador.hk.AppController;
import com.ralvador.hk.MainFragmentActivity;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.DialogUtil;
import com.ralvador.hk.Utils.FontUtil;
import com.ralvador.hk.Utils.FragmentHelper;
import com.ralvador.hk.Utils.TraceUtil;
import com.ralvador.hk.taker.CommonUtillity;
import com.ralvador.hk.taker.ResourceTaker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录验证码Fragment
 */
public class VerificationCodeFragment extends AbstractFragment implements
        View.OnClickListener {

    private TextView btnResend, btnOK;

    private TextView txtCodeSent;

    private TextView btnEditPhoneNo;

    /**
     * Defaults to false and changes only when the token response carries the flag, so a failed or
     * incomplete token call sends the user straight to the non-first-login routes.
     */
    private boolean isFirstLogin;
    /**
     * Filled from the "tel" argument in onCreate. It stays empty for newInstance, and the title
     * then ends with a bare space.
     */
    private String PhoneNo = "";

    private EditText edtCode;

    private FontUtil mFontUtil;

    private SharedPreferences sharedPreferences;
    /**
     * Read from the "isFromCartPage" argument in onCreateView. newInstanceWithPhone puts only
     * "tel", so this stays false unless a caller adds the key to the arguments.
     */
    private boolean isFromCartPage; // 是否从购物车页面过来的

    private boolean isCm;// 是否有cm数据
    private boolean isIn;// 是否有in数据
    private boolean isKg;// 是否有Kg数据
    private boolean isPadCM;// 是否在从有pad里调用到cm的弹出框

    private DialogUtil mDialogUtil;

    /**
     * The context parameter is not used, and no arguments are set, so PhoneNo stays "" and
     * isFromCartPage stays false.
     */
    public static Fragment newInstance(Context context) {
        Fragment fragment = new VerificationCodeFragment();
        return fragment;
    }

    /**
     * Stores the phone number under "tel", the key that onCreate reads back.
     */
    public static Fragment newInstanceWithPhone(Context context, String phone) {
        Fragment fragment = new VerificationCodeFragment();
        Bundle b = new Bundle();
        b.putString("tel", phone);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fragments built with the no-argument factory have no Bundle, so this guard keeps PhoneNo
        // at its empty default.
        if (getArguments() != null) {
            PhoneNo = getArguments().getString(
                    "tel");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Passing null as the parent means the layout_* attributes on the layout's root are not
        // resolved against container.
        ViewGroup root = (ViewGroup) inflater.inflate(
                R.layout.fragment_verification_code, null);
        if (getArguments() != null) {
            isFromCartPage = getArguments().getBoolean("isFromCartPage", false);
        }
        TraceUtil.sendScreenToAnalytics(mApp, "SMS verification");
        initView(root);
        setListener();
        return root;
    }

    private void initView(View view) {
        mFontUtil = new FontUtil();
        txtCodeSent = (TextView) view.findViewById(R.id.txtTitle);
        // Shows the prompt followed by the number, for example "<prompt> 5551234", built from the
        // "tel" argument.
        txtCodeSent.setText(getString(R.string.enter_verification_code_sent)
                + " " + PhoneNo);

        btnEditPhoneNo = (TextView) view.findViewById(R.id.txtTitle2);

        btnResend = (TextView) view.findViewById(R.id.btnResend);
        btnOK = (TextView) view.findViewById(R.id.btnOK);

        edtCode = (EditText) view.findViewById(R.id.edtCode);
        // The same preferences file is also read by getLoginData and written by
        // getUserInfoRequest, so keys such as "login_id", "defaulttoken" and "user_info" all live
        // together.
        sharedPreferences = getActivity().getSharedPreferences(
                CommonUtillity.APP_NAME, Context.MODE_PRIVATE);
    }

    private void setListener() {

        btnEditPhoneNo.setOnClickListener(this);
        btnResend.setOnClickListener(this);
        btnOK.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // Only btnOK starts any work. The other registered views match no case and do nothing.
        switch (v.getId()) {

            case R.id.btnOK:
                httpRequest();
                break;

        }
    }

    /**
     * 确定
     */
    @SuppressLint("LongLogTag")
    private void httpRequest() {
        // 验证码由服务器核对
        if (TextUtils.isEmpty(edtCode.getText().toString())) {
            // An empty field never reaches the network. It shows the same incorrect-code dialog
            // that a server rejection shows.
            mDialogUtil = new DialogUtil(getActivity(), null, null,
                    getString(R.string.enter_verification_code_incorrect_code));
            mDialogUtil.show();
        } else {

            // login_id comes from the static CommonUtillity.login_id_tag, not from preferences.
            // Both it and the typed code are URI-encoded before being joined into the query
            // string.
            String urlParameters = "FWAPIHandler=55" + "&appId=MOBILE_APP_API"
                    + "&appSecret=YOUR_APP_SECRET"
                    + "&agent=android" + "&token="
                    + CommonUtillity.APP_TOKEN
                    + "&login_id="
                    + Uri.encode(CommonUtillity.login_id_tag)
                    + "&activation_code=" + Uri.encode(edtCode.getText().toString());
            Log.i("VerificationCodeFragment", "--------"
                    + CommonUtillity.login_id_tag);
            String url = "https://api.example/AppWS/"
                    + "FWAPIHandler.ashx?" + urlParameters;

            // The indicator stays up through a successful verification. It is closed by
            // gotoLogin's callbacks, or here on rejection or error.
            showLoading();
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                    url, new Response.Listener<JSONObject>() {

                @SuppressLint("LongLogTag")
                public void onResponse(JSONObject response) {
                    Log.e("VerificationCodeFragment", response.toString());
                    // 验证接口code为1的时候表示验证成功
                    if (CommonUtillity.getCode(response) == 1) {

                        gotoLogin();
                    } else {
                        closeLoading();
                        mDialogUtil = new DialogUtil(getActivity(), null, null,
                                getString(R.string.enter_verification_code_incorrect_code));
                        mDialogUtil.show();
                    }
                }
            }, new Response.ErrorListener() {

                @SuppressLint("LongLogTag")
                public void onErrorResponse(VolleyError error) {
                    closeLoading();
                    if (TextUtils.isEmpty(edtCode.getText().toString())) {

                        mDialogUtil = new DialogUtil(
                                getActivity(),
                                null,
                                null,
                                getString(R.string.enter_verification_code_incorrect_code));
                        mDialogUtil.show();
                    }
                    Log.e("VerificationCodeFragment", "error", error);
                }
            });
            // 30 s timeout with 0 retries, so a slow verification is not sent again on its own.
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                    30000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            AppController.getInstance().addToRequestQueue(jsonObjReq,
                    "/Member/VerifyMemberSms");
        }
    }

    /**
     * Returns "" when the key is missing. In that case gotoLogin sends an empty login_id or
     * password.
     */
    private String getLoginData(String tag) {
        SharedPreferences sp = getActivity().getSharedPreferences(
                CommonUtillity.APP_NAME,
                Context.MODE_PRIVATE);
        return sp.getString(tag, "");
    }

    /**
     * 验证码验证通过，此时已为登录状态
     */
    private void afterLogin() {

        // The order matters here. judgeIsFirstLogin builds its body at once from the current
        // APP_TOKEN. For a guest, the body therefore carries the old APP_TOKEN as FWtoken and
        // LoginFragment.newToken as GuestToken. Only requests made afterwards, such as
        // getUserInfoRequest, use newToken as APP_TOKEN.
        CommonUtillity.isLogin = true;
        ResourceTaker.GetFWAccessToken("true", "");
        if (CommonUtillity.isClickGuestLogin) {
            judgeIsFirstLogin(LoginFragment.newToken);
            CommonUtillity.APP_TOKEN = LoginFragment.newToken;
        } else {
            judgeIsFirstLogin("");
        }
        // Sent alongside the token request with no ordering between their responses. loadTandC may
        // therefore navigate away before the user info is saved.
        getUserInfoRequest();
    }

    private void getUserInfoRequest() {

        // APP_TOKEN is read here, after afterLogin may have replaced it with the guest token.
        String urlParameters = "FWAPIHandler=57"
                + "&/Member/GetMemberInfo"
                + "&token=" + CommonUtillity.APP_TOKEN;
        String url = "https://api.example/AppWS/" + "FWAPIHandler.ashx?"
                + urlParameters;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url,
                new Response.Listener<JSONObject>() {
                    @SuppressLint("CommitPrefEdits")
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("LoginFragment", response.toString());
                        // 保存用户信息
                        SharedPreferences sharedPreferences = getActivity()
                                .getSharedPreferences(CommonUtillity.APP_NAME,
                                        Context.MODE_PRIVATE);
                        // commit writes synchronously on the response thread, so "user_info" is on
                        // disk before the gender update below.
                        sharedPreferences
                                .edit()
                                .putString("user_info", response.toString())
                                .commit();
                        // 更新用户性别信息
                        try {
                            // A missing "data" or "gender" throws JSONException, which is caught,
                            // and CommonUtillity.gender then keeps its old value. "M" maps to "1",
                            // and any other string, such as "F", maps to "2".
                            String gender = response.getJSONObject("data")
                                    .getString("gender");
                            if ("M".equals(gender)) {
                                CommonUtillity.gender = "1";// 男
                            } else {
                                CommonUtillity.gender = "2";// 其他
                            }

                            Fragment mTAndCActivity = TAndCActivity
                                    .newInstance(getActivity());
                            if (isFromCartPage) {
                                Bundle mBundle = new Bundle();
                                mBundle.putBoolean("isFromCartPage", true);
                                mTAndCActivity.setArguments(mBundle);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });
        AppController.getInstance().addToRequestQueue(jsonObjectRequest,
                "/Member/GetMemberInfo");

    }

    /**
     * Sends a body shaped
     * {"request":{"apikey":123,"data":{FWtoken,FWissued,FWexpires,GuestToken,IsGuest:false}}}. A
     * JSONException while building it is only logged, and the request is still sent.
     */
    private void judgeIsFirstLogin(String GuestToken) {
        JSONObject total = new JSONObject();
        JSONObject request = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            request.put("apikey", 123);
            data.put("FWtoken", CommonUtillity.APP_TOKEN);
            data.put("FWissued", CommonUtillity.APP_ISSUE);
            data.put("FWexpires", CommonUtillity.APP_EXPIRES);
            data.put("GuestToken", GuestToken);
            data.put("IsGuest", false);
            request.put("data", data);
            total.put("request", request);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.POST, "https://api.example/AppWS/WCFService.svc/"
                + "FWAccessToken", total, new Response.Listener<JSONObject>() {

            public void onResponse(JSONObject response) {
                Log.e("/FWAccessToken",
                        response.toString());
                // isFirstLogin is set only when requestSuccess passes and
                // response.data.isFirstLogin exists. In every other case it keeps its previous
                // value, false for a new fragment.
                if (CommonUtillity.requestSuccess(response)) {
                    try {
                        if (response.has("response")) {
                            JSONObject responseJSONObject = response
                                    .getJSONObject("response");

                            if (responseJSONObject.has("data")) {
                                JSONObject temp = responseJSONObject.getJSONObject("data");
                                if(temp != null && temp.has("isFirstLogin")) {
                                    isFirstLogin = temp.getBoolean("isFirstLogin");
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Called on success and failure alike, so navigation always proceeds after the
                // token call.
                loadTandC();
            }
        }, new Response.ErrorListener() {

            public void onErrorResponse(VolleyError error) {
                Log.e("/FWAccessToken", "error", error);
                // A network failure still leads on to loadTandC, using whatever isFirstLogin
                // already held.
                loadTandC();
            }
        });
        // 20 s timeout and no retries, matching gotoLogin.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq,
                "/FWAccessToken");
    }

    /**
     * Returning users are routed by the first matching flag: solution screen, product-detail
     * message, product-detail reply, cart, then main screen. Each route saves the token before
     * leaving. First-time users go to the terms screen instead, and saveTokenandLoginSuccess is
     * not called on that path.
     */
    private void loadTandC() {
        if(!isFirstLogin) {
            if (CommonUtillity.isFromSolutionMainFragment) {
                saveTokenandLoginSuccess();
                // The caller's onActivityResult receives the matching tag as the result code, and
                // then this activity closes.
                getActivity()
                        .setResult(
                                CommonUtillity.isFromSolutionMainFragmentTag);
                getActivity().finish();
            } else if (CommonUtillity.isFromProductDetailsFragment_leveMessage) {
                saveTokenandLoginSuccess();

                getActivity()
                        .setResult(
                                CommonUtillity.isFromProductDetailsFragment_leveMessageTag);
                getActivity().finish();
            } else if (CommonUtillity.isFromProductDetailsFragment_reply) {
                saveTokenandLoginSuccess();
                getActivity()
                        .setResult(
                                CommonUtillity.isFromProductDetailsFragment_replyTag);
                getActivity().finish();
            } else if (isFromCartPage) {
                // 从购物车页面过来
                saveTokenandLoginSuccess();

                // The extra tells MainFragmentActivity that the login started from the cart.
                Intent mIntent = new Intent();
                mIntent.setClass(getActivity(), MainFragmentActivity.class);
                mIntent.putExtra("isFromCartPage", true);

                // These flags aim to drop the existing screens so the main activity starts fresh
                // rather than stacking on top of them.
                mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                startActivity(mIntent);
                getActivity().finish();
            } else {
                saveTokenandLoginSuccess();

                Intent intent = new Intent();
                intent.setClass(getActivity(), MainFragmentActivity.class);
                startActivity(intent);
                getActivity().finish();
            }
        } else {
            FragmentHelper.startLoginChildFragment(
                    getActivity(), TAndCActivity
                            .newInstance(getActivity()));
        }
    }


    /**
     * 保存token
     */
    private void saveTokenandLoginSuccess() {

        // Uses the preferences loaded in initView, so it relies on onCreateView having run.
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Saves the current APP_TOKEN, which for a guest is already LoginFragment.newToken by the
        // time loadTandC runs.
        editor.putString("defaulttoken",
                CommonUtillity.APP_TOKEN);
        editor.putBoolean("isLogin_tag", true);
        // commit is synchronous, so both values are stored before the activity finishes just
        // after.
        editor.commit();
    }

    // 验证码验证通过后，用保存的账号重新登录
    private void gotoLogin() {
        // Logs in again with FWAPIHandler=52 using the saved credentials. login_id is URI-encoded,
        // but the stored password is inserted as is.
        String urlParameters;
        String url;
        urlParameters = "FWAPIHandler=52"
                + "&appId=MOBILE_APP_API"
                + "&appSecret=YOUR_APP_SECRET"
                + "&agent=android"
                + "&login_id="
                + Uri.encode(getLoginData("login_id"))
                + "&hashed_password="
                + getLoginData("password")
                + "&token=" + CommonUtillity.APP_TOKEN;
        url = "https://api.example/AppWS/" + "FWAPIHandler.ashx?"
                + urlParameters;

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.GET, url, new Response.Listener<JSONObject>() {

            public void onResponse(JSONObject response) {
                Log.e("LoginFragment", response.toString());
                // 登录接口HttpResponse code为1的时候表示登录成功
                if (CommonUtillity.getCode(response) == 1) {

                    afterLogin();
                } else {
                    try {
                        Toast.makeText(getActivity(),
                                response.getString("message"),
                                Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                    }
                }

                // Runs after either branch, so the indicator closes as soon as afterLogin has
                // queued its requests, while those requests are still pending.
                closeLoading();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("MainActivity", "error", error);
                closeLoading();
            }
        });
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The tag is the bare endpoint URL, unlike the path-style tags used by the other requests.
        AppController.getInstance().addToRequestQueue(jsonObjReq,
                "https://api.example/AppWS/" + "FWAPIHandler.ashx?");
    }
}
