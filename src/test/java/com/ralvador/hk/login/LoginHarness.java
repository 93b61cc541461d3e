package com.ralvador.hk.login;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.ralvador.hk.AppHarness;
import com.ralvador.hk.LoginFragmentActivity;
import com.ralvador.hk.R;
import com.ralvador.hk.taker.CommonUtillity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import stubserver.StandInServer;

// The login screens driven as a user does, and members made on the stand-in server as another device would
public abstract class LoginHarness extends AppHarness {

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(CommonUtillity.APP_NAME, Context.MODE_PRIVATE);
	}

	// The login screen as the app opens it, once its app token (46) has come
	static FragmentActivity openLogin(Intent intent) {
		FragmentActivity login = Robolectric.buildActivity(LoginFragmentActivity.class, intent).setup().get();
		waitFor("the app token", () -> !CommonUtillity.APP_TOKEN.isEmpty());
		return login;
	}

	// The fragment on top of the login container
	static Fragment top(FragmentActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.mainLogin);
	}

	static void type(Fragment screen, int id, String text) {
		((TextView) screen.getView().findViewById(id)).setText(text);
	}

	static void tap(Fragment screen, int id) {
		screen.getView().findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitForTop(FragmentActivity activity, Class<?> screen) {
		waitFor(screen.getSimpleName(), () -> screen.isInstance(top(activity)));
	}

	JSONObject fw(String query) throws Exception {
		return request("/ShopWS/FWAPIHandler.ashx?" + query, null);
	}

	JSONObject request(String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
		if (body != null) {
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	// An activated member, made on the server as another device would; onboarded = has sent its body profile
	StandInServer.Member member(String email, String password, String phone, boolean onboarded) throws Exception {
		return member(email, password, phone, onboarded, "");
	}

	StandInServer.Member member(String email, String password, String phone, boolean onboarded, String facebookId) throws Exception {
		String token = fw("FWAPIHandler=46").getJSONObject("data").getString("token");
		String r = "&registration_info.";
		fw("FWAPIHandler=54" + r + "addr_email=" + enc(email) + r + "Password=" + enc(password) + r + "ConfirmPassword=" + enc(password)
				+ r + "name=Ann" + r + "gender=F" + r + "phone_mobile_local_number=" + phone + r + "Agree=true" + r + "facebook_id=" + facebookId + "&token=" + token);
		fw("FWAPIHandler=55&login_id=" + enc(email) + "&activation_code=" + server.getActivationCode(email));
		if (onboarded) {
			fw("FWAPIHandler=52&login_id=" + enc(email) + "&hashed_password=" + CommonUtillity.MD5(password) + "&token=" + token);
			request("/ServiceWS/WCFService.svc/Update/BodyProfileAndHealthQA", "{\"request\":{\"FWtoken\":\"" + token + "\",\"data\":{\"gender\":\"2\",\"unitType\":["
					+ "{\"type\":\"Height\",\"unitType\":\"2\",\"value\":\"160\"},{\"type\":\"Weight\",\"unitType\":\"4\",\"value\":\"55\"},"
					+ "{\"type\":\"Waist\",\"unitType\":\"2\",\"value\":\"70\"},{\"type\":\"Hip\",\"unitType\":\"2\",\"value\":\"90\"}],\"answerIdList\":[]}}}");
		}
		return server.getMember(email);
	}

	static void logIn(FragmentActivity login, String email, String password) {
		Fragment screen = top(login);
		type(screen, R.id.edtEmail, email);
		type(screen, R.id.edtPW, password);
		tap(screen, R.id.btnLogin);
	}

	static void signInToFacebook(String id, String email) throws Exception {
		JSONObject profile = new JSONObject().put("id", id).put("name", "Bob Chan").put("email", email).put("birthday", "05/11/1990")
				.put("gender", "male").put("picture", new JSONObject().put("data", new JSONObject().put("url", "https://fb.example/p.png")));
		AccessToken.setCurrentAccessToken(new AccessToken("fb-token", profile));
	}

	// A guest session made on the login screen; returns its token
	String guestSession() {
		FragmentActivity first = openLogin(null);
		tap(top(first), R.id.btnNonMemberLogin);
		String token = CommonUtillity.APP_TOKEN;
		waitFor("the guest session", () -> server.getMemberOfToken(token) != null);
		return token;
	}
}
