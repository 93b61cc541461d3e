/*
 * Holds the backend base URLs and endpoint path constants, plus static helpers that build Volley
 * JSON requests and hand them to the application-wide queue in AppController. GET_AUTH sends a GET
 * to the handler URL and passes the response to CommonUtillity.setTokenAndIssue only when its code
 * is 1. GetFWAccessToken posts the token, issue and expiry values held in CommonUtillity's static
 * fields, so those fields must hold values before it is called. initialData prepares the local
 * ORMLite database by fetching two DAOs from the shared helper.
 */
package com.ralvador.hk.taker;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.ralvador.hk.AppController;
import com.ralvador.hk.dbdata.DatabaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceTaker {
	/**
	 * Base address for the JSON service; path constants are appended to it directly, as
	 * GetFWAccessToken does with FWAccessToken.
	 */
	public static final String HTTP_DEV = "https://api.health-app.example/ServiceWS/WCFService.svc";
	/**
	 * Ends with "?" so callers append a ready-made query string, as GET_AUTH does.
	 */
	public static final String HTTP_DEV_FW_GET = "https://api.health-app.example/ServiceWS/FWAPIHandler.ashx?";
	public static final String MemberUpdateMemberInfo = "/Member/UpdateMemberInfo";
	
	
	/**
	 * Query parameters appended after a handler selector in GET_AUTH, for example
	 * "FWAPIHandler=46&" followed by this string.
	 */
	public static final String defalutparam = "appId=YOUR_APP_ID&appSecret=YOUR_APP_SECRET&agent=android";
	public static boolean isDebug = true;
	
	/**
	 * The GET_AUTH method also passes this constant as its queue tag, so the method and the
	 * constant share a name.
	 */
	public static final String GET_AUTH = "/Auth/AppAuth";
	public static final String FWAccessToken = "/FWAccessToken";
	public static final String SysGetAddressArea = "/Sys/GetAddressArea";
	public static final String RegisterMember = "Member/RegisterMember";
	public static final String VerifyMemberSms = "/Member/VerifyMemberSms";
	public static final String GetMemberInfo = "/Member/GetMemberInfo";
	public static final String getPromotionPopup = "/Get/PromotionPopup ";
	public static final String BodyProfileAndHealthQA = "/Update/BodyProfileAndHealthQA";
	public static final String GetIndicatorCatLevel = "/Get/IndicatorCatLevel";
	public static final String GetInit = "/Get/InitData";
	public static final String GetSolutions ="/Get/Solutions";
	public static final String GetSupplements = "/Get/Supplements";
	public static final String UpdateSolutions = "/Update/Solutions";
	public static final String UpdateMember = "/Update/Member";
	public static final String UpdateMemberNotification = "/Update/Member/Notification";
	public static final String ForgetLoginId = "/Member/ForgetLoginId";
	public static final String GetInbox ="/Get/Inbox";
	public static final String DeleteInbox ="/Delete/Inbox";
	public static final String HomeSupplementPlan = "/Get/Home/SupplementPlan";
	public static final String SupplementReview = "/Update/SupplementReview";
	public static final String GetSupplementReview = "/Get/Supplement/Review";
	public static final String UpdateHomeSupplementPlan = "/Update/Home/SupplementPlan";
	public static final String GetTips = "/Get/Tips";
	public static final String GetDietTips = "/Get/DietTips";
	public static final String GetMealPlan = "/Get/MealPlan";
	public static final String InbodyIndexes = "/Get/Inbody/Indexes";
	public static final String GetInvoiceHistory = "/Get/InvoiceHistory";  
	public static final String GetInvoiceAddress = "/Get/InvoiceAddress"; 
	public static final String ManageInvoiceAddress = "/Manage/InvoiceAddress"; 
	public static final String SubmitInvoice = "/Submit/Invoice";
	public static final String InitPaymentInvoice = "/Init/Payment/Invoice";
	public static final String SubmitPaymentInvoice = "/Submit/Payment/Invoice";
	public static final String GetMemberPrize = "/Get/MemberPrize";
	public static final String SubmitPrizeBooking = "/Submit/PrizeBooking";
	public static final String GetTherapistsRecommend = "/Get/Therapists/Recommend";
	public static final String GetRalvadorCenters = "/Get/Ralvador/Centers";
	public static final String GetTreatments = "/Get/Treatments";
	public static final String GetRalvadorAvailableTimeslot = "/Get/Ralvador/AvailableTimeslot";
	public static final String SubmitTreatmentBooking = "/Submit/TreatmentBooking";
	public static final String GetStepsChart = "/Get/Steps/Chart";
	public static final String SubmitSteps = "/Submit/Steps";
	
	
	
	/**
	 * Requests the app auth token and stores it on success.
	 */
	public static void GET_AUTH() {
		// The selector comes first and the default parameters follow, joined by "&", so the final
		// URL is HTTP_DEV_FW_GET plus this string with no extra separator.
		String urlParameters = "FWAPIHandler=46&" + defalutparam;
		String url = HTTP_DEV_FW_GET + urlParameters;

		JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, url,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.e("GET_AUTH", "-----response received");
						
						// Only a code of 1 stores anything; any other code leaves the stored
						// values untouched, and the response is only logged.
						if(CommonUtillity.getCode(response) == 1){
							CommonUtillity.setTokenAndIssue(response);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("GET_AUTH", "error", error);
					}
				});
		// Twenty-second timeout with zero retries, so a slow or failed auth call is not resent,
		// and the error listener only logs it.
		jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		AppController.getInstance().addToRequestQueue(jsonObjReq, GET_AUTH);
	}
	
	
	/**
	 * Posts {"request":{"apikey":123,"data":{...}}} to the access-token endpoint; flag is copied
	 * into IsGuest unchanged, and the reply is only logged.
	 */
	public static void GetFWAccessToken(String flag,String GuestToken) {
		JSONObject all = new JSONObject();
		JSONObject request = new JSONObject();
		JSONObject data = new JSONObject();
		// A null or blank guest token becomes "", so the GuestToken field is always present; a
		// non-blank token is sent untrimmed, because trim is used only for the check.
		if(GuestToken==null||GuestToken.trim().equals("")){GuestToken="";}
		try {
			request.put("apikey", 123);
			data.put("FWtoken", CommonUtillity.APP_TOKEN);
			data.put("FWissued", CommonUtillity.APP_ISSUE);
			data.put("FWexpires", CommonUtillity.APP_EXPIRES);
			data.put("GuestToken", GuestToken);
			data.put("IsGuest", flag);
		
			request.put("data", data);
			
			all.put("request", request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Log.e("request--GetFWAc", "IsGuest=" + flag);

		
		// With a non-null body and no method argument, Volley's JsonObjectRequest sends a POST.
		JsonObjectRequest jsonObjReq = new JsonObjectRequest(
				ResourceTaker.HTTP_DEV + ResourceTaker.FWAccessToken,
				all, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.e("GetFWAccessToken", "response received");
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("GetFWAccessToken", "error", error);
					}
				}) {
		};

		// No retry policy is set here, so Volley's default timeout and retry count apply, unlike
		// GET_AUTH.
		AppController.getInstance().addToRequestQueue(jsonObjReq,ResourceTaker.FWAccessToken);
	}
	
	
	/**
	 * Any exception from getting the helper or its DAOs is printed and swallowed, so callers get
	 * no signal that setup failed.
	 */
	public static void initialData(Context mContext) {
		Log.i("", "------------------->initial db");
		try {
			
			DatabaseHelper dh=OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
			
			// Touch the DAOs so the database and its tables are set up
			dh.getProductItemDataDao();
			
			dh.getCartItemDataDao();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
