/*
 * Takes a member's login email, rejects empty input, and posts it to the FWAPIHandler endpoint
 * while a loading indicator is shown. The flow is the same as in the account screen: views are
 * found, the clicks are wired, and Submit leads to httpRequest. When the reply carries code 1, the
 * screen is replaced by ForgotPwdToPhoneFragment; any other code shows the server's "message" text
 * in a toast. Both the success and error callbacks close the loading indicator that httpRequest
 * opened, so the two calls always come in pairs.
 */
package com.ralvador.hk.login;

import android.annotation.SuppressLint;
import android.content.Context;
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
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.DialogUtil;
import com.ralvador.hk.Utils.FontUtil;
import com.ralvador.hk.Utils.FragmentHelper;
import com.ralvador.hk.Utils.LogUtil;
import com.ralvador.hk.Utils.TraceUtil;
import com.ralvador.hk.taker.CommonUtillity;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordFragment  extends AbstractFragment implements  View.OnClickListener{

	private TextView txtTitle , txtTitle2 , btnBack , btnSubmit;
	private DialogUtil mDialogUtil ;
	private FontUtil mFontUtil ;
	private EditText edtEmail;
	private boolean isKg ;
	private boolean isCm ;
	private boolean isIn ;
	private boolean isPadCM ;
	private String PhoneNo="";
		
	public static Fragment newInstance(Context context) {
		Fragment f = new ForgotPasswordFragment();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_forgot_password,null);
		TraceUtil.sendScreenToAnalytics(mApp, "Forgot Password");
		initView(root);
		setListener();
		return root;
	}

	private void initView(View root) {
		mFontUtil = new FontUtil();
		txtTitle =(TextView) root.findViewById(R.id.txtTitle);
		txtTitle2 =(TextView) root.findViewById(R.id.txtTitle2);
		btnBack=(TextView) root.findViewById(R.id.btnBack);
		btnSubmit=(TextView) root.findViewById(R.id.btnSubmit);
		edtEmail=(EditText) root.findViewById(R.id.edtEmail);
	}
	
	private void setListener() {	
		btnBack.setOnClickListener(this);
		btnSubmit.setOnClickListener(this);
	}

	@Override
    public void onClick(View view) {
    	switch (view.getId()) {
    	
		case R.id.btnSubmit:
			// The analytics event is sent before validation, so it is recorded even when an empty
			// email is rejected.
			TraceUtil.sendEventToAnalytics(mApp, "Application", "Fogot_Password_Submit");
			httpRequest();
			break;
			
		case R.id.btnBack:
			FragmentHelper.closeTopFragment(getActivity());
			break;
    	default:
    		break;
    	} 
    	
	 }

	private void httpRequest() {
		
		if(TextUtils.isEmpty(edtEmail.getText().toString().trim()))
		{
			// The method returns before showLoading, so on a validation failure there is no
			// loading indicator to close.
			Toast.makeText(getActivity(), "請輸入會員登錄電郵", Toast.LENGTH_LONG).show();
			return;
		}
		// Once this runs, each path must reach closeLoading; both listeners below do, and the
		// error path also covers timeouts.
		showLoading();
		// Although the method is POST, all parameters travel in the URL query, and login_id is
		// Uri-encoded.
		String urlParameters = "FWAPIHandler=59&agent=android&&token="+CommonUtillity.APP_TOKEN+"&login_id="+Uri.encode(edtEmail.getText().toString());
		Log.i("ForgotPasswordFragment", "--------https://app.example/WS/FWAPIHandler.ashx?"+urlParameters);
		LogUtil.w("传的参数是====", urlParameters);
		JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, "https://app.example/WS/FWAPIHandler.ashx?"+urlParameters,

			    new Response.Listener<JSONObject>() {
			        @Override
			        @SuppressLint("LongLogTag")
			        public void onResponse(JSONObject response) {
			            Log.e("ForgotPasswordFragment",response.toString());
			            int code=CommonUtillity.getCode(response);
			            // closeLoading runs before the branch, so the indicator is hidden for both
			            // success and failure codes.
			            closeLoading();
			            if(code==1){
			            	Fragment fragment=new ForgotPwdToPhoneFragment();
			            	FragmentHelper.startLoginChildFragment(getActivity(), fragment);
			            }else{
			            	try {
							   // If the reply has no "message" key, getString throws; the
							   // exception is caught and printed, and no toast is shown.
							   Toast.makeText(getActivity(),response.getString("message"), Toast.LENGTH_LONG).show();;
							} catch (JSONException e) {
							   e.printStackTrace();
							}
			            }
			        }
			    }, new Response.ErrorListener() {
	    	@Override  
	        @SuppressLint("LongLogTag")
	        public void onErrorResponse(VolleyError error) {  
	        	closeLoading();
	        	Log.e("VerificationCodeFragment","error", error);  
	        }  
	    });  
		// This sets a 20000 ms timeout with 0 retries, so a slow reply goes to the error listener
		// after 20 seconds instead of sending the POST again.
		jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
				20000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));	
		AppController.getInstance().addToRequestQueue(jsonObjReq,"/Member/ForgetLoginId");  
	}
}
