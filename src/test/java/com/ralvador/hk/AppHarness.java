package com.ralvador.hk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.facebook.AccessToken;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.ralvador.hk.Utils.ACasheStringUtil;
import com.ralvador.hk.login.LoginFragment;
import com.ralvador.hk.main.MainFragment;
import com.ralvador.hk.taker.CommonUtillity;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StandInServer;

// Runs the app in Robolectric against a fresh stand-in server on a free port
public abstract class AppHarness {

	/**
	 * A new server for every test, so no registered member or message carries over.
	 */
	protected StandInServer server;

	@Before
	public void startServer() {
		// Statics outlive a test in the same JVM, so every one the app reads at start-up is reset
		// before the next test runs.
		OpenHelperManager.setHelper(null);
		CommonUtillity.APP_TOKEN = "";
		CommonUtillity.isLogin = CommonUtillity.isLoginUser = CommonUtillity.isClickGuestLogin = false;
		CommonUtillity.isFromSelectPlanThenBackToHomePage = CommonUtillity.isFromSolutionMainFragment = CommonUtillity.isFromProductDetailsFragment_leveMessage = CommonUtillity.isFromProductDetailsFragment_reply = false;
		CommonUtillity.gender = CommonUtillity.activation_code = CommonUtillity.login_id_tag = "";
		AccessToken.setCurrentAccessToken(null);
		// each test starts the app afresh, as a new process would: no data, cache or subscribers of the last one
		MainFragment.setEmptyData();
		LoginFragment.member_id = LoginFragment.login_id = LoginFragment.newToken = "";
		MainFragmentActivity.member_id = MainFragmentActivity.login_id = "";
		MainFragmentActivity.isFirstIn = true;
		CommonUtillity.CartBadges = 0;
		// This drops the cache object and EventBus's default instance, together with every
		// subscriber the last test registered.
		setStatic(ACasheStringUtil.class, "cache");
		setStatic(EventBus.class, "defaultInstance");
		// a device's app is signed (LoginFragment logs the key hash)
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {new Signature("00")};
		// Port 0 lets the system pick a free port, and getPort() then gives the bound one.
		server = new StandInServer(0);
		server.start();
		// This is set after start(), so the URL carries the real port.
		System.setProperty("hk.server", "http://127.0.0.1:" + server.getPort());
	}

	/**
	 * This nulls a private static field. getDeclaredField sees only fields declared on cls itself,
	 * and a missing field fails setup.
	 */
	private static void setStatic(Class<?> cls, String field) {
		try {
			Field f = cls.getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	@After
	public void stopServer() {
		// the app's process ends: no more replies, and its windows no longer lay out against the next test's data
		RequestQueue queue = AppController.getInstance().getRequestQueue();
		// Requests are cancelled before the queue stops, so no queued reply reaches the next
		// test's screens.
		queue.cancelAll(request -> true);
		queue.stop();
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		for (String name : windows.getViewRootNames())
			windows.removeView(windows.getRootView(name), true);
		// The server stops last, once the queue can no longer send to it.
		server.stop();
	}

	// Idles the main looper until the condition holds (Volley replies arrive through it)
	public static void waitFor(String what, BooleanSupplier condition) {
		// This is a wall-clock deadline of 15 s. Each round idles the looper first, so a condition
		// that is already true still lets pending work run once.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			try {
				// The pause gives Volley's network threads time to post their replies to the main
				// looper.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	// Starts the activity that the given one asked for, as the system would
	public static Activity follow(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// fail throws, so next is never null below.
		if (next == null) fail(from.getClass().getSimpleName() + " started nothing");
		try {
			Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			// The activity is built with the very intent it was sent, so its extras reach it.
			// setup() runs create, start and resume.
			return Robolectric.buildActivity(cls, next).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	// The visible texts under a view, in layout order
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		// An invisible or gone view is skipped along with all its children, and empty texts are
		// left out.
		if (view.getVisibility() != View.VISIBLE) return out;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return out;
	}

	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(CommonUtillity.APP_NAME, Context.MODE_PRIVATE);
	}

	// One request straight to the stand-in server: a GET, or a POST of the JSON body; returns the JSON reply
	public static JSONObject request(StandInServer server, String pathAndQuery, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + pathAndQuery).openConnection();
		if (body != null) {
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		// HttpURLConnection throws on a 4xx or 5xx reply, so an error status fails the caller
		// instead of returning JSON.
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	public static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	// An FWAPIHandler request (its number and parameters) that must succeed
	private static JSONObject handler(StandInServer server, String query) throws Exception {
		JSONObject r = request(server, "/AppWS/FWAPIHandler.ashx?FWAPIHandler=" + query, null);
		// Code 1 means success. The full reply is the failure message.
		assertEquals(r.toString(), 1, r.getInt("code"));
		return r;
	}

	// A member registered (54), verified (55) and, with logIn, logged in (52) on the stand-in server with a new app token (46),
	// as the sign-up and login screens do; info: more registration_info fields, URL-encoded ("name=Amy"). Returns the token
	public static String signUp(StandInServer server, String email, String password, boolean logIn, String... info) throws Exception {
		String token = handler(server, "46").getJSONObject("data").getString("token");
		// Each field is appended as given, so callers must encode values that need it. For
		// example, "name=Amy" becomes "&registration_info.name=Amy".
		String prefix = "&registration_info.", query = "54&token=" + token + prefix + "addr_email=" + enc(email) + prefix + "Password=" + enc(password)
				+ prefix + "ConfirmPassword=" + enc(password) + prefix + "Agree=true";
		for (String field : info) query += prefix + field;
		handler(server, query);
		// The activation code comes from the server itself rather than from any mail.
		handler(server, "55&login_id=" + enc(email) + "&activation_code=" + server.getActivationCode(email));
		// Login sends the MD5 of the password. Only sign-up sends it in plain text.
		if (logIn) handler(server, "52&login_id=" + enc(email) + "&hashed_password=" + CommonUtillity.MD5(password) + "&token=" + token);
		return token;
	}

	// What the login screen keeps of a logged-in member: token, login id and member info (57) in prefs, and its member id
	public static JSONObject saveLogin(StandInServer server, String token, String email) throws Exception {
		JSONObject info = handler(server, "57&/Member/GetMemberInfo&token=" + token);
		// commit() writes synchronously, so the prefs are on disk before a screen reads them.
		prefs().edit().putString("defaulttoken", token).putBoolean("isLogin_tag", true).putString("login_id", email)
				.putString("user_info", info.toString()).commit();
		LoginFragment.member_id = info.getJSONObject("data").getString("member_id");
		return info;
	}

	// The body profile the onboarding sends for the token's owner: a woman of that age, cm and kg
	public static void bodyProfile(StandInServer server, String token, String age, String height, String weight, String waist, String hip)
			throws Exception {
		JSONArray units = new JSONArray();
		// Each row becomes one entry. For example, a height of "160" gives
		// {"type":"Height","unitType":"2","value":"160"}.
		for (String[] u : new String[][] {{"Height", "2", height}, {"Weight", "4", weight}, {"Waist", "2", waist}, {"Hip", "2", hip}})
			units.put(new JSONObject().put("type", u[0]).put("unitType", u[1]).put("value", u[2]));
		JSONObject data = new JSONObject().put("gender", "2").put("age", age).put("unitType", units);
		JSONObject body = new JSONObject().put("request", new JSONObject().put("apikey", 123).put("FWtoken", token).put("data", data));
		JSONObject r = request(server, "/AppWS/WCFService.svc/Update/BodyProfileAndHealthQA", body.toString());
		// WCF replies nest the code under "response", unlike FWAPIHandler replies.
		assertEquals(r.toString(), 1, r.getJSONObject("response").getInt("code"));
	}

	// The fragments of a manager, with those of their child managers (a fragment's nested pages)
	public static List<Fragment> fragments(FragmentManager fm) {
		List<Fragment> all = new ArrayList<>();
		if (fm.getFragments() == null) return all; // a manager that never held a fragment
		for (Fragment f : fm.getFragments()) {
			all.add(f);
			// Null slots are kept in the list as they stand. Child managers are walked only for
			// added fragments.
			if (f != null && f.isAdded()) all.addAll(fragments(f.getChildFragmentManager()));
		}
		return all;
	}
}
