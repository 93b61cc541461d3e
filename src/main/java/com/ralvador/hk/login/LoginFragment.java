/*
 * Runs the login screen: email and password login, Facebook login or sign-up, guest entry, and
 * links to account recovery and registration. On creation it fetches an app token into static
 * fields in CommonUtillity, and the login requests send that token. A successful login runs
 * afterLogin, which loads member info and asks the access-token service whether this is a first
 * login. loadTandC then either opens a child fragment through FragmentHelper or leaves the
 * activity in a way chosen by static flags. Facebook login goes through LoginManager and a Graph
 * "me" request before the backend login; if the backend answers with a code other than 1, a
 * registration request follows and the login is retried.
 */
package com.ralvador.hk.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralvador.hk.AbstractFragment;
import com.ralvador.hk.AppController;
import com.ralvador.hk.MainFragmentActivity;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.FragmentHelper;
import com.ralvador.hk.Utils.LogUtil;
import com.ralvador.hk.Utils.SPUtils;
import com.ralvador.hk.Utils.TraceUtil;
import com.ralvador.hk.dbdata.CartItem;
import com.ralvador.hk.dbdata.Database;
import com.ralvador.hk.domain.FacebookUserInfo;
import com.ralvador.hk.taker.CommonUtillity;
import com.ralvador.hk.taker.ResourceTaker;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends AbstractFragment implements View.OnClickListener {
	TextView btnForgotEmail;
	TextView btnSignUp_byFace;
	TextView btnForgotPW;
	EditText edtEmail;
	EditText edtPW;
	TextView btnLogin;
	/**
	 * Holds the handler 46 token when guest login was clicked. afterLogin copies it into
	 * CommonUtillity.APP_TOKEN once a login succeeds.
	 */
	public static String newToken = "";
	/**
	 * Set from the member info response in getUserInfoRequest. Being public static, it keeps the
	 * last member's value for other screens.
	 */
	public static String login_id = "";
	public static String member_id = "";
	ImageView btnFBLogin;
	TextView btnNonMemberLogin;
	TextView btnSignUp;
	Intent intent;
	/**
	 * Read from the "fromCart" argument. It decides the argument passed to sign-up and where
	 * loadTandC sends the user.
	 */
	private boolean isFromCartPage;
	
	/**
	 * Created anew on each loginFaceBook call. onActivityResult forwards every result to it, which
	 * relies on loginFaceBook having run first.
	 */
	private CallbackManager callbackManager;
	private FacebookUserInfo facebookUserInfo;
	/**
	 * Set only by judgeIsFirstLogin. It stays false when the response lacks the flag or the
	 * request fails, so loadTandC then takes the normal exit path.
	 */
	private boolean isFirstLogin;
	
	/**
	 * Chooses what happens once Facebook profile data arrives: true opens sign-up with that data,
	 * false runs the backend Facebook login.
	 */
	private boolean isByFaceLoginCreatAcc = false;
	/**
	 * Opened in initView under CommonUtillity.APP_NAME. It keeps the keys "login_id",
	 * "defaulttoken" and "isLogin_tag".
	 */
	private SharedPreferences sharedPreferences;
	
	public LoginFragment(){
	}
	
	/**
	 * Returns a fragment with no arguments, so isFromCartPage stays false unless a "fromCart"
	 * argument is set before onCreate runs.
	 */
	public static Fragment newInstance(Context context) {
		Fragment f = new LoginFragment();
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A missing arguments bundle leaves isFromCartPage false.
		if(getArguments()!=null){
			isFromCartPage = getArguments().getBoolean("fromCart", false);
		}
		super.onCreate(savedInstanceState);
		 // Starts the token fetch at once. The request is asynchronous and nothing waits for it,
		 // so a quick tap on Login sends whatever token the static field holds at that moment.
		 GET_AUTH_NEW();
		// log the key hash of the signing certificate
		try {
			// For every signing certificate, a SHA digest of its bytes is Base64-encoded and
			// written to the debug log. Both checked exceptions are only printed, so onCreate
			// carries on.
			PackageInfo info = getActivity().getPackageManager().getPackageInfo(
					getActivity().getPackageName(),
					PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d("KeyHash:", Base64.encodeToString(md.digest(),Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		// Initialises the Facebook SDK with the application context before any LoginManager call
		// in loginFaceBook.
		FacebookSdk.sdkInitialize(getActivity().getApplicationContext());			
	}
	
	/**
	 * Requests a handler 46 token. On code 1 the token goes to newToken while guest login is
	 * flagged, and to APP_TOKEN otherwise. Expires and issued go to the shared fields in both
	 * cases. Any other code or a JSON error leaves all fields unchanged.
	 */
	public void GET_AUTH_NEW() {
		String urlParameters = "FWAPIHandler=" + "46" + "&appId=" + "YOUR_APP_ID" + "&appSecret=" + "YOUR_APP_SECRET" + "&agent=android";
		JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
				"https://app.shop.example/ShopWS/FWAPIHandler.ashx?" + urlParameters, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.e("GET_AUTH", "-----");
						int code = CommonUtillity.getCode(response);
						try {
							if (code == 1) {
								if (CommonUtillity.isClickGuestLogin) {
									newToken = response.getJSONObject("data").getString("token");
								} else {
									CommonUtillity.APP_TOKEN = response.getJSONObject("data").getString("token");
								}
								
								CommonUtillity.APP_EXPIRES = response.getJSONObject("data").getString("expires");
								CommonUtillity.APP_ISSUE = response.getJSONObject("data").getString("issued");
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("GET_AUTH", "error", error);
					}
				});
		// A 20000 ms timeout with 0 retries gives one attempt. A failure after 20 seconds reaches
		// the error listener, which only logs it.
		jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		AppController.getInstance().addToRequestQueue(jsonObjReq, "/Auth/AppAuth");
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
    	// Inflating with a null parent means the layout_ attributes on the XML root are not
    	// resolved against the container.
    	ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_login, null);
		initView(root);
		// When both flags are set, the guest button is hidden so guest entry is not offered a
		// second time.
		if (CommonUtillity.isFromSolutionMainFragment&&CommonUtillity.isClickGuestLogin){
			this.btnNonMemberLogin.setVisibility(View.GONE);
		}
		TraceUtil.sendScreenToAnalytics(mApp, "Login");
		intent = new Intent();
		
		setListener();
		return root;
    }
	
	/**
	 * Binds the views and pre-fills the email field with the last saved "login_id". A null value
	 * means nothing has been saved yet, and the field stays empty.
	 */
	private void initView(View root) {
		btnForgotEmail = (TextView) root.findViewById(R.id.btnForgotEmail);
		btnSignUp_byFace = (TextView) root.findViewById(R.id.btnSignUp_byFace);
		btnForgotPW = (TextView) root.findViewById(R.id.btnForgotPW);
		edtEmail = (EditText) root.findViewById(R.id.edtEmail);
		edtPW = (EditText) root.findViewById(R.id.edtPW);
		btnLogin = (TextView) root.findViewById(R.id.btnLogin);
		btnFBLogin = (ImageView) root.findViewById(R.id.btnFBLogin);
		btnNonMemberLogin = (TextView) root.findViewById(R.id.btnNonMemberLogin);
		btnSignUp = (TextView) root.findViewById(R.id.btnSignUp);
		// Preferences are opened here, so saveSharePrefrence and saveTokenandLoginSuccess depend
		// on onCreateView having run.
		sharedPreferences = getActivity().getSharedPreferences(CommonUtillity.APP_NAME, Context.MODE_PRIVATE);
		String username = sharedPreferences.getString("login_id", null);
    	if (username!=null){
    		edtEmail.setText(username);
    	}
	}
	
	/**
	 * Routes every clickable view on this screen to onClick.
	 */
	private void setListener() {
		btnForgotEmail.setOnClickListener(this);
		btnForgotPW.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
		btnFBLogin.setOnClickListener(this);
		btnNonMemberLogin.setOnClickListener(this);
		btnSignUp.setOnClickListener(this);
		
		btnSignUp_byFace.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) { 
		case R.id.btnForgotEmail:
			TraceUtil.sendEventToAnalytics(mApp, "Application", "Forgot_Login");
			Fragment mForgotAccountActivity = ForgotAccountFragment.newInstance(getActivity());
			FragmentHelper.startLoginChildFragment(getActivity(), mForgotAccountActivity);
			break;

		case R.id.btnForgotPW:
			TraceUtil.sendEventToAnalytics(mApp, "Application", "Fogot_Password");
			Fragment mForgotPasswordActivity = ForgotPasswordFragment.newInstance(getActivity());
			FragmentHelper.startLoginChildFragment(getActivity(), mForgotPasswordActivity);
			break;

		case R.id.btnLogin:            //Login  
			// Clears the guest flag first so requestLogin sends APP_TOKEN rather than newToken,
			// and afterLogin takes its non-guest branch.
			CommonUtillity.isClickGuestLogin=false;
			CommonUtillity.isLoginUser = true;
			mApp.getTracker();
			requestLogin();
			break;

		case R.id.btnFBLogin:
			// Resetting isByFaceLoginCreatAcc makes the Graph callback run requestLoginFb instead
			// of opening sign-up.
			CommonUtillity.isLoginUser = true;
			isByFaceLoginCreatAcc = false;
			loginFaceBook();
			break;
		case R.id.btnNonMemberLogin:
			// Setting isClickGuestLogin makes later handler 46 responses write to newToken. The
			// child fragment then opens without any login request.
			CommonUtillity.isLoginUser = false;
			CommonUtillity.isClickGuestLogin = true;
			ResourceTaker.GetFWAccessToken("true", "");

			TraceUtil.sendEventToAnalytics(mApp, "Application", "Guest_Login");
			FragmentHelper.startLoginChildFragment(getActivity(), TAndCActivity.newInstance(getActivity()));
			break;
			
		case R.id.btnSignUp:
			TraceUtil.sendEventToAnalytics(mApp, "Application", "Register");
			Fragment mCreateNDAccountActivity = CreateNDAccountFragment.newInstance(getActivity());
			// The sign-up fragment receives "isFromCartPage" only when it is true; otherwise it
			// gets no arguments at all.
			if (isFromCartPage) {
				Bundle mBundle = new Bundle();
				mBundle.putBoolean("isFromCartPage", true);
				mCreateNDAccountActivity.setArguments(mBundle);
			}
			FragmentHelper.startLoginChildFragment(getActivity(), mCreateNDAccountActivity);
			break;
			
		case R.id.btnSignUp_byFace:
			 // Setting the flag makes the Graph callback open CreateNDAccountFragment with the
			 // Facebook profile instead of logging in.
			 isByFaceLoginCreatAcc = true;
			 loginFaceBook();
			break;

		default:
			break;
		}
	}
	
	private void NonMemberLogin() {  //Non-member login, unused
		showLoading();
		String urlParameters = "FWAPIHandler=" + "52" + "&appId=" + "YOUR_APP_ID" + "&appSecret=" + "YOUR_APP_SECRET" + "&agent=android&login_id=" + Uri.encode(edtEmail.getText().toString()) + "&hashed_password=" + CommonUtillity.MD5(edtPW.getText().toString()) + "&token=" + CommonUtillity.APP_TOKEN;
		JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
				"https://app.shop.example/ShopWS/FWAPIHandler.ashx?" + urlParameters, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						closeLoading();
						Log.e("LoginFragment", response.toString());
						int code = CommonUtillity.getCode(response);
						if (code == 1) {
							FragmentHelper.startLoginChildFragment(getActivity(), TAndCActivity.newInstance(getActivity()));
						} else {
							Toast.makeText(getActivity(), getString(R.string.net_error), Toast.LENGTH_SHORT).show();
							closeLoading();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("MainActivity", "error", error);
						Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
						closeLoading();
					}
				});
		jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		AppController.getInstance().addToRequestQueue(jsonObjReq, "https://app.shop.example/ShopWS/FWAPIHandler.ashx?");
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the result so the Facebook login started in loginFaceBook reaches its
		// registered callback.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	

	private void loginFaceBook() {
		// Login starts first, and the callback manager is created and registered afterwards. This
		// works because the result only arrives later through onActivityResult. Each call
		// registers a fresh callback on the LoginManager singleton.
		LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile, email, user_birthday"));
		callbackManager = CallbackManager.Factory.create();

		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				LogUtil.w("dev__", loginResult.toString());
				// With a token, a Graph "me" request fetches the profile fields set below. A null
				// token is only logged.
				if (loginResult.getAccessToken() != null) {
					 GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), 
						new GraphRequest.GraphJSONObjectCallback() {
							@Override
							public void onCompleted( JSONObject object, GraphResponse response) {    //当FACE响应完毕后的回调
								LogUtil.w("dev__", response.toString());
								try {
									// The "picture" value is an object; getString returns its JSON
									// text, which is parsed again. For example,
									// {"data":{"url":"u"}} yields "u" after two parses.
									String dataJsonObject = new JSONObject(object.getString("picture")).getString("data");
									String imageUrl = new JSONObject(dataJsonObject).getString("url");
									// getString throws when a field is missing, such as "birthday"
									// or "email" the user did not grant. The catch then only
									// prints the error, and the flow stops here.
									facebookUserInfo = new FacebookUserInfo(object.getString("name"), object.getString("birthday"), object.getString("email"), object.getString("id"),object.getString("gender"));
									facebookUserInfo.setImageUrl(imageUrl);
									if (null!=facebookUserInfo) {
										// Chooses between Facebook sign-up and Facebook login.
										if (isByFaceLoginCreatAcc) {
											Fragment mCreateNDAccountActivity = CreateNDAccountFragment.newInstance(getActivity(), facebookUserInfo);
											FragmentHelper.startLoginChildFragment(getActivity(), mCreateNDAccountActivity);
										} else {
											requestLoginFb();
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
					Bundle parameters = new Bundle();  //需要关注的信息
					parameters.putString("fields", "id,name,picture,email,birthday,gender,location");
					request.setParameters(parameters);
					request.executeAsync();
				} else {
					Log.i("LoginFragment", "faile");
				}
			}
			
			// Cancelling or failing leaves the screen as it is, with no message shown.
			@Override
			public void onCancel() {
			}
			
			@Override
			public void onError(FacebookException error) {
			}
		});
	}
	
	
	private void requestLogin() {
		// Builds a handler 52 GET with the encoded login id and the MD5 of the password. The token
		// is newToken in guest mode and APP_TOKEN otherwise.
		showLoading();
		String urlParameters = null;
		if (CommonUtillity.isClickGuestLogin) {  //如果游客登录
			urlParameters = "FWAPIHandler=" + "52" + "&appId=" + "YOUR_APP_ID" + "&appSecret=" + "YOUR_APP_SECRET" + "&agent=android&login_id=" + Uri.encode(edtEmail.getText().toString()) + "&hashed_password=" + CommonUtillity.MD5(edtPW.getText().toString()) + "&token=" + newToken;
		} else {
			urlParameters = "FWAPIHandler=" + "52" + "&appId=" + "YOUR_APP_ID" + "&appSecret=" + "YOUR_APP_SECRET" + "&agent=android&login_id=" + Uri.encode(edtEmail.getText().toString()) + "&hashed_password=" + CommonUtillity.MD5(edtPW.getText().toString()) + "&token=" + CommonUtillity.APP_TOKEN;
		}
		
		JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
				"https://app.shop.example/ShopWS/FWAPIHandler.ashx?" + urlParameters, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						closeLoading();
						Log.e("LoginFragment", response.toString());
						int code = CommonUtillity.getCode(response);
						// On code 1 it sends a screen view with custom dimension 8 set to the
						// entered email, logs a Login event, saves the id for prefilling and runs
						// afterLogin.
						if (code == 1) {
							Tracker tracker = mApp.getTracker();
							tracker.send(new HitBuilders.ScreenViewBuilder()
									.setCustomDimension(8, edtEmail.getText().toString())
									.build());
							
							TraceUtil.sendEventToAnalytics(mApp, "Application", "Login");
							saveSharePrefrence(edtEmail.getText().toString());  //登录成功后保存登录账号
							afterLogin();
						} else {
							try {
								// Shows the server's "message". If that key is missing, the
								// exception is swallowed and no toast appears.
								Toast.makeText(getActivity(), response.getString("message"), Toast.LENGTH_SHORT).show();
							} catch (JSONException e) {
							}
							closeLoading();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("MainActivity", "error", error);
						Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
						closeLoading();
					}
				});
		jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		AppController.getInstance().addToRequestQueue(jsonObjReq, "https://app.shop.example/ShopWS/FWAPIHandler.ashx?");
	}
	
	private void afterLogin() {
		// The member info request is built at once with the current APP_TOKEN, before any guest
		// token swap below. isLogin is set true without waiting for either request.
		getUserInfoRequest();
		CommonUtillity.isLogin = true;
		if (CommonUtillity.isClickGuestLogin) {  //更新Token
			Log.e("in----", "ee");
			// In guest mode judgeIsFirstLogin builds its body synchronously before APP_TOKEN is
			// replaced. FWtoken therefore gets newToken and GuestToken gets the previous
			// APP_TOKEN.
			judgeIsFirstLogin(newToken);//新TOKEN
			CommonUtillity.APP_TOKEN = newToken;
		} else {
			// Non-guest: FWtoken is APP_TOKEN and GuestToken is an empty string.
			judgeIsFirstLogin("");
		}
	}


	private void judgeIsFirstLogin(String GuestToken){
		// Builds {"request":{"apikey":123,"data":{FWtoken, GuestToken, FWissued, FWexpires,
		// IsGuest:"false"}}}. The guest flag swaps which argument fills FWtoken and which fills
		// GuestToken.
		JSONObject total = new JSONObject();
		JSONObject request = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			request.put("apikey", 123);
			if (CommonUtillity.isClickGuestLogin) {
				data.put("FWtoken", GuestToken);
				data.put("GuestToken", CommonUtillity.APP_TOKEN);
			} else {
				data.put("FWtoken", CommonUtillity.APP_TOKEN);
				data.put("GuestToken", GuestToken);
			}
			data.put("FWissued", CommonUtillity.APP_ISSUE);
			data.put("FWexpires", CommonUtillity.APP_EXPIRES);
			data.put("IsGuest", "false");
			request.put("data", data);
			total.put("request", request);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// Volley sends this as a POST because the body is non-null. It ends in loadTandC on
		// success, on an unsuccessful response and on a network error, so the login flow always
		// moves on.
		JsonObjectRequest jsonObjReq = new JsonObjectRequest("https://app.shop.example/ShopWS/WCFService.svc/FWAccessToken", total, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.e("/FWAccessToken", response.toString());
				if (CommonUtillity.requestSuccess(response)) {
					try {
						if (response.has("response")) {
							JSONObject responseJSONObject = response.getJSONObject("response");
							if (responseJSONObject.has("data")) {
								JSONObject temp = responseJSONObject.getJSONObject("data");
								// Only a present "isFirstLogin" changes the field. A missing key
								// keeps the earlier value.
								if (temp != null && temp.has("isFirstLogin")) {
									isFirstLogin = temp.getBoolean("isFirstLogin");
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				loadTandC();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Log.e("/FWAccessToken", "error", volleyError);
				loadTandC();
			}
		});
		jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		AppController.getInstance().addToRequestQueue(jsonObjReq, "/FWAccessToken");
	}

	private void loadTandC() {
		// When isFirstLogin is false, the first true flag wins, checked in this order:
		// SolutionMainFragment, product leave-message, product reply, cart, and otherwise the main
		// page. Every branch saves the token and login flag before leaving.
		if (!isFirstLogin) {
			if (CommonUtillity.isFromSolutionMainFragment){
				saveTokenandLoginSuccess();
				// if is from SolutionMainFragment,then start its child
				// fragment
				getActivity().setResult(CommonUtillity.isFromSolutionMainFragmentTag);
				getActivity().finish();
			} else if (CommonUtillity.isFromProductDetailsFragment_leveMessage){
				// if is from ProductDetailsFragment to leve message,then
				// start its child fragment
				saveTokenandLoginSuccess();
						getActivity().setResult(CommonUtillity.isFromProductDetailsFragment_leveMessageTag);
						getActivity().finish();
			} else if (CommonUtillity.isFromProductDetailsFragment_reply){
				// if is from ProductDetailsFragment/CommentList to reply
				// message,then start its child fragment
				saveTokenandLoginSuccess();
				getActivity().setResult(CommonUtillity.isFromProductDetailsFragment_replyTag);
				getActivity().finish();
			} else if (isFromCartPage) {
				saveTokenandLoginSuccess();
				// The cart branch restarts MainFragmentActivity with the "isFromCartPage" extra
				// and the CLEAR_TOP and CLEAR_TASK flags, then finishes this activity.
				Intent i = new Intent(getActivity(), MainFragmentActivity.class);
				i.putExtra("isFromCartPage", true);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
				getActivity().finish();
			} else {
				// else start main page
				saveTokenandLoginSuccess();
				Intent intent = new Intent();
				intent.setClass(getActivity(), MainFragmentActivity.class);
				startActivity(intent);
				getActivity().finish();
			}
		} else {
			// On a first login, only the child fragment opens. The token and login flag are not
			// saved on this path.
			FragmentHelper.startLoginChildFragment(getActivity(), TAndCActivity.newInstance(getActivity()));
		}
    }
	
	/**
	 * commit writes synchronously, so "defaulttoken" and "isLogin_tag" are stored before the
	 * activity is finished.
	 */
	private void saveTokenandLoginSuccess() {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("defaulttoken", CommonUtillity.APP_TOKEN);
		editor.putBoolean("isLogin_tag", true);
		editor.commit();
	}
	
	/**
	 * Stores the id that initView reads back to prefill the email field.
	 */
	private void saveSharePrefrence(String login_id) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("login_id", login_id);
		editor.commit();
	}
	
	
	
	private void getUserInfoRequest() {
		// Asks handler 57 for member info with APP_TOKEN. No retry policy is set, so Volley's
		// default policy applies.
		String urlParameters2 = "FWAPIHandler="+"57"+"&"+"/Member/GetMemberInfo"+"&"+"token="+CommonUtillity.APP_TOKEN;
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				"https://app.shop.example/ShopWS/FWAPIHandler.ashx?"+urlParameters2,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						Log.e("LoginFragment", jsonObject.toString());
						if (null==jsonObject) {

							return;
						}
						SharedPreferences sharedPreferences = getActivity().getSharedPreferences(CommonUtillity.APP_NAME, Context.MODE_PRIVATE);
						// Keeps the raw response under "user_info" before any field is parsed.
						sharedPreferences.edit().putString("user_info", jsonObject.toString()).commit();

						try {
							// closeLoading runs first inside the try, so a parse failure below
							// still dismisses the loading view.
							closeLoading();
							String gender = jsonObject.getJSONObject("data").getString("gender");
							member_id = jsonObject.getJSONObject("data").getString("member_id");
							login_id = jsonObject.getJSONObject("data").getString("login_id");
							// The member id is stored under a key built from the login id. For
							// example, login_id "amy" gives the key "member_idamy".
							SPUtils.put(getActivity(), "member_id"+login_id, member_id);
							// "M" maps to "1"; any other value, "F" included, maps to "2".
							if ("M".equals(gender)) {
								gender = "1";
							} else {
								gender = "2";
							}
							CommonUtillity.gender = gender;   
							// the cart kept before the login (no member yet) is the member's now
							for (Database item : Database.getDatas(getActivity(), CartItem.class, "member_id", "")) {
								((CartItem) item).member_id = member_id;
								Database.saveData(getActivity(), CartItem.class, item);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
					}
				});
		AppController.getInstance().addToRequestQueue(jsonObjectRequest, "/Member/GetMemberInfo");
	}

	
	
	//face book
	private void requestLoginFb() {
		// Sends handler 53 with the Facebook id and APP_TOKEN; newToken is never used here. No
		// retry policy is set, and a network error is only logged.
		showLoading();
		String urlParameters = "FWAPIHandler=" + "53" + "&appId=" + "YOUR_APP_ID"+ "&appSecret=" + "YOUR_APP_SECRET" + "&agent=android&facebook_id="+facebookUserInfo.getId()+"&token="+CommonUtillity.APP_TOKEN;
		
		JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
				"https://app.shop.example/ShopWS/FWAPIHandler.ashx?" + urlParameters, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						closeLoading();
						Log.e("LoginFragment", response.toString());
						int code = CommonUtillity.getCode(response);
						if (code == 1) {
							// Saves the text of the email field, not the Facebook email, as the id
							// to prefill next time.
							saveSharePrefrence(edtEmail.getText().toString());
							
							afterLogin();
						} else {
							// Any code other than 1 sends the registration request, which calls
							// this method again if registration returns code 1.
							httpRequest(); 
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("MainActivity", "error", error);
					}
				});
		AppController.getInstance().addToRequestQueue(jsonObjReq, "/Auth/AppAuth");
	}
	
	//face book
	private void httpRequest() {  //注册登陆请求
		// Sends handler 54 with fixed registration fields and APP_TOKEN. On code 1 it stores
		// login_id and activation_code in the shared fields, then retries requestLoginFb. Any
		// other code does nothing further.
		String urlParameters = "FWAPIHandler=" + "54" + "&appId=" + "YOUR_APP_ID"+ "&appSecret=" + "YOUR_APP_SECRET" + "&agent=android" + "&registration_info.addr_email=" + "test@mail.example"
				+ "&registration_info.Password=" + "YOUR_PASSWORD" + "&registration_info.ConfirmPassword=" +"YOUR_PASSWORD"+
				"&registration_info.name="+"test"+
				"&registration_info.gender="+"M"+
				"&registration_info.phone_mobile_local_number="+"55501234"+
				"&registration_info.dob_year="+"1880"+
				"&registration_info.dob_month="+"05"+
				"&registration_info.dob_day="+"11"+
				"&registration_info.addr_residential_flat="+""+
				"&registration_info.addr_residential_floor="+""+
				"&registration_info.addr_residential_block="+""+
				"&registration_info.addr_residential_bldg="+""+
				"&registration_info.addr_residential_street="+""+
				"&registration_info.addr_residential_area_id="+"HKG-HKISLAND-ABERDEEN"+
				"&registration_info.Agree="+"true"+
				"&token="+CommonUtillity.APP_TOKEN;
		JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
				"https://app.shop.example/ShopWS/FWAPIHandler.ashx?" + urlParameters, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.e("MainActivity", response.toString());
						int code = CommonUtillity.getCode(response);
						if(code == 1) {
							try {
								CommonUtillity.login_id_tag = response.getJSONObject("data").getString("login_id");
								CommonUtillity.activation_code = response.getJSONObject("data").getString("activation_code");
								requestLoginFb();
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A network error logs the user out of the Facebook session, so the next
						// Facebook click starts a new login.
						LoginManager.getInstance().logOut();
						Log.e("MainActivity", "error", error);
					}
				});
		AppController.getInstance().addToRequestQueue(jsonObjReq, "Member/RegisterMember");
	}
	
	/**
	 * Does the same token fetch as GET_AUTH_NEW, then repeats the action of the given button once
	 * the token is stored. Ids other than these three are ignored.
	 */
	public void GET_AUTH_NEW_by(final View view) {
		String urlParameters = "FWAPIHandler=" + "46" + "&appId=" + "YOUR_APP_ID" + "&appSecret=" + "YOUR_APP_SECRET" + "&agent=android";
		JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
				"https://app.shop.example/ShopWS/FWAPIHandler.ashx?" + urlParameters, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.e("GET_AUTH", "token GET_AUTH_NEW_by -----");
						int code = CommonUtillity.getCode(response);
						try {
							if (code == 1) {
								// The flag is checked before the switch. A guest click therefore
								// stores the token in APP_TOKEN unless guest mode was already
								// flagged.
								if (CommonUtillity.isClickGuestLogin) {
									newToken = response.getJSONObject("data").getString("token");
								} else {
									CommonUtillity.APP_TOKEN = response.getJSONObject("data").getString("token");
								}
								CommonUtillity.APP_EXPIRES = response.getJSONObject("data").getString("expires");
								CommonUtillity.APP_ISSUE = response.getJSONObject("data").getString("issued");
								
								switch (view.getId()) {
								// Unlike onClick, this branch does not clear isClickGuestLogin, so
								// requestLogin chooses its token from whatever the flag currently
								// holds.
								case R.id.btnLogin:
									CommonUtillity.isLoginUser = true;
									requestLogin();
									break;
									
								case R.id.btnFBLogin:
									CommonUtillity.isLoginUser = true;
									isByFaceLoginCreatAcc = false;
									loginFaceBook();
									break;
									
								case R.id.btnNonMemberLogin:
									CommonUtillity.isLoginUser = false;
									CommonUtillity.isClickGuestLogin = true;
									ResourceTaker.GetFWAccessToken("true", "");
									TraceUtil.sendEventToAnalytics(mApp, "Application", "Guest_Login");
									FragmentHelper.startLoginChildFragment(getActivity(), TAndCActivity.newInstance(getActivity()));
									break;
									
								default:
									break;
								}
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("GET_AUTH", "error", error);
					}
				});
		// One attempt with a 20-second timeout. A failure only logs, and the button's action is
		// not run.
		jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		AppController.getInstance().addToRequestQueue(jsonObjReq, "/Auth/AppAuth");
	}
}
