/*
 * Lets a member ask for their account by entering a local mobile number, which is sent as a GET
 * query to the FWAPIHandler endpoint. onCreateView inflates the layout, reports the screen to
 * analytics, looks up the views and then wires the clicks; these steps must run in that order
 * because setListener uses the buttons found by initView. onClick sends Submit to httpRequest and
 * sends Back to FragmentHelper.closeTopFragment. The request runs asynchronously on the
 * AppController Volley queue, so the move to SendAccountToPhoneFragment happens later, inside the
 * response callback.
 */
package com.ralvador.hk.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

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
import com.ralvador.hk.Utils.TraceUtil;
import com.ralvador.hk.taker.CommonUtillity;

import org.json.JSONObject;

public class ForgotAccountFragment  extends AbstractFragment implements  View.OnClickListener{

	private TextView txtTitle , txtTitle2 , btnBack , btnSubmit;
	private DialogUtil mDialogUtil ;
	private FontUtil mFontUtil ;
	private EditText edtPhone;
	private boolean isKg ;
	private boolean isCm ;
	private boolean isIn ;
	private boolean isPadCM ;
	private String PhoneNo="";
	
	/**
	 * The context argument is not used; each call returns a new fragment with no arguments
	 * attached.
	 */
	public static Fragment newInstance(Context context) {
		Fragment f = new ForgotAccountFragment();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating with a null parent means the root's XML layout params are not resolved against
		// the container; the framework attaches the returned view itself.
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_forgot_account,null);
		TraceUtil.sendScreenToAnalytics(mApp, "Forgot Account");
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
		edtPhone=(EditText) root.findViewById(R.id.edtPhone);
	}

	private void setListener() {
		btnBack.setOnClickListener(this);
		btnSubmit.setOnClickListener(this);
	}

	@Override
    public void onClick(View view) {
    	switch (view.getId()) {
    	
		case R.id.btnSubmit:
			// The phone field is not validated here, so an empty field is sent as an empty
			// phone_mobile_local_number value; the request is queued before the analytics event is
			// sent.
			httpRequest();		
			TraceUtil.sendEventToAnalytics(mApp, "Application", "Forgot_Login_Submit");
			break;
			
		case R.id.btnBack:
			FragmentHelper.closeTopFragment(getActivity());
			break;
    	default:
    		break;
    	} 
    	
	 }
	
	@SuppressLint("LongLogTag")
	private void httpRequest()
	{
		// The phone text is passed through Uri.encode so that spaces and symbols cannot split the
		// query; for example, "9123 4567" is sent as "9123%204567".
		String urlParameters = "FWAPIHandler=60&appId=MOBILE_APP_API&appSecret=YOUR_APP_SECRET" +
				"&agent=android&token="+CommonUtillity.APP_TOKEN+"&phone_mobile_local_number="+Uri.encode(edtPhone.getText().toString());
		
		// parameters carry the app secret and token, so only the endpoint is logged
		Log.i("ForgotAccountFragment","--------https://app.example/WS/FWAPIHandler.ashx");
		
	    JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
	    		"https://app.example/WS/FWAPIHandler.ashx?"+urlParameters, new Response.Listener<JSONObject>() {
	
	    	@Override  
	    	@SuppressLint("LongLogTag")  
	        public void onResponse(JSONObject response) {  
	              Log.e("ForgotAccountFragment",response.toString());  
	              
	              // Only a response code of 1 moves the flow on; any other code leaves the user on
	              // this screen and shows no message.
	              if(CommonUtillity.getCode(response) == 1){
	            	  Fragment fragment = new SendAccountToPhoneFragment();
	            	  FragmentHelper.startLoginChildFragment(getActivity(),fragment);
	              }
	              
	              
	        }  
	    }, new Response.ErrorListener() {  
	        @Override  
	        @SuppressLint("LongLogTag")  
	        public void onErrorResponse(VolleyError error) {  
	        	// Network and parse failures are only logged, so the screen stays as it was.
	        	Log.e("VerificationCodeFragment","error", error);  
	        }  
	    });  
	    // The request is queued under the "/Member/ForgetLoginId" tag, which
	    // ForgotPasswordFragment also uses.
	    AppController.getInstance().addToRequestQueue(jsonObjReq,"/Member/ForgetLoginId");  
	}
}
