package com.ralvador.hk.main;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ralvador.hk.AppController;
import com.ralvador.hk.AppHarness;
import com.ralvador.hk.MainFragmentActivity;
import com.ralvador.hk.R;
import com.ralvador.hk.login.SplashActivity;
import com.ralvador.hk.taker.CommonUtillity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// A member as the login leaves one (registered, verified, logged in, body profile sent), then the app started
public abstract class MemberHome extends AppHarness {

	protected static final String EMAIL = "amy@mail.example";
	protected String token;
	private final List<String> replied = new CopyOnWriteArrayList<>();

	@Before
	public void member() throws Exception {
		AppController.getInstance().getRequestQueue().addRequestFinishedListener(request -> replied.add(request.getUrl()));
		MainFragment.setEmptyData();
		MainFragmentActivity.isFirstIn = true;
		token = fw("46").getJSONObject("data").getString("token");
		String r = "&registration_info.";
		fw("54" + r + "addr_email=" + Uri.encode(EMAIL) + r + "phone_mobile_local_number=91234567" + r + "Password=pw123456" + r
				+ "ConfirmPassword=pw123456" + r + "Agree=true" + r + "name=Amy" + r + "gender=2");
		fw("55&login_id=" + Uri.encode(EMAIL) + "&activation_code=" + server.getActivationCode(EMAIL));
		fw("52&login_id=" + Uri.encode(EMAIL) + "&hashed_password=" + CommonUtillity.MD5("pw123456") + "&token=" + token);
		JSONArray units = new JSONArray().put(unit("Height", "160", "2")).put(unit("Weight", "70", "4")).put(unit("Waist", "90", "2"))
				.put(unit("Hip", "95", "2"));
		wcf("/Update/BodyProfileAndHealthQA", new JSONObject().put("gender", "2").put("age", "18").put("unitType", units));
		prefs().edit().putString("defaulttoken", token).putBoolean("isLogin_tag", true).putString("login_id", EMAIL).commit();
	}

	private static JSONObject unit(String type, String value, String unitType) throws Exception {
		return new JSONObject().put("type", type).put("value", value).put("unitType", unitType);
	}

	protected static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(CommonUtillity.APP_NAME, Context.MODE_PRIVATE);
	}

	// Not the first visit, which jumps to the health report
	protected static void notFirstVisit() {
		prefs().edit().putBoolean(CommonUtillity.isFirstLoginTag, false).commit();
	}

	// The member chooses the plan of a category, as the plan screen sends it
	protected void choosePlan(int category) throws Exception {
		wcf("/Update/Solutions", new JSONObject().put("indicatorCatId", "" + category).put("KOLRecommends", new JSONArray())
				.put("supplementComboList", new JSONArray()));
	}

	// How many of the app's requests to a path have had their reply handled
	protected int replies(String path) {
		return (int) replied.stream().filter(url -> url.contains(path)).count();
	}

	// Starts the app from its launcher and returns the main screen
	protected MainFragmentActivity launch() {
		return launch(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
	}

	protected MainFragmentActivity launch(Intent intent) {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
		waitFor("the splash to move on", splash::isFinishing);
		return (MainFragmentActivity) follow(splash);
	}

	// The home screen once its data is in (the plan shown, or the invitation to choose one)
	protected static View homeLoaded(MainFragmentActivity main) {
		waitFor("the home screen", () -> shown(main) instanceof MainFragment && ((MainFragment) shown(main)).root != null);
		View home = ((MainFragment) shown(main)).root;
		waitFor("the home data", () -> home.findViewById(R.id.layout_select_plan).getVisibility() == View.VISIBLE
				|| ((ListView) home.findViewById(R.id.lv_main1)).getAdapter() != null || ((ListView) home.findViewById(R.id.lv_main3)).getAdapter() != null);
		return home;
	}

	// The page a screen with tabs shows
	protected static int tab(Fragment screen) {
		return pager(screen.getView()).getCurrentItem();
	}

	private static ViewPager pager(View view) {
		if (view instanceof ViewPager) return (ViewPager) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ViewPager found = pager(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		return null;
	}

	protected static Fragment shown(FragmentActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.main);
	}

	protected JSONObject fw(String handlerAndParams) throws Exception {
		return http("/AppWS/FWAPIHandler.ashx?FWAPIHandler=" + handlerAndParams, null);
	}

	protected JSONObject wcf(String path, JSONObject data) throws Exception {
		JSONObject body = new JSONObject().put("request", new JSONObject().put("apikey", 123).put("FWtoken", token).put("data", data));
		JSONObject reply = http("/ServiceWS/WCFService.svc" + path, body.toString());
		if (!CommonUtillity.requestSuccess(reply)) throw new AssertionError(path + ": " + reply);
		return reply;
	}

	private JSONObject http(String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(UTF_8));
			}
		}
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), UTF_8));
		}
	}
}
