package com.ralvador.hk.main;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.Request;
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

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// A member as the login leaves one (registered, verified, logged in, body profile sent), then the app started
public abstract class MemberHome extends AppHarness {

	protected static final String EMAIL = "amy@mail.example";
	protected String token;
	/**
	 * Thread-safe list, because the request queue adds entries while the tests read them in waits.
	 */
	protected final List<Request<?>> replied = new CopyOnWriteArrayList<>(); // the app's requests whose reply was handled

	@Before
	public void member() throws Exception {
		// Registered before any launch, so every reply the app handles is counted.
		AppController.getInstance().getRequestQueue().addRequestFinishedListener(replied::add);
		token = signUp(server, EMAIL, "pw123456", true, "phone_mobile_local_number=91234567", "name=Amy", "gender=2");
		bodyProfile(server, token, "18", "160", "70", "90", "95");
		// These are the preferences a login leaves, so launching skips the login screens.
		prefs().edit().putString("defaulttoken", token).putBoolean("isLogin_tag", true).putString("login_id", EMAIL).commit();
	}

	// Not the first visit, which jumps to the health report
	protected static void notFirstVisit() {
		// commit() writes at once, so the app sees the flag at launch.
		prefs().edit().putBoolean(CommonUtillity.isFirstLoginTag, false).commit();
	}

	// The member chooses the plan of a category, as the plan screen sends it
	protected void choosePlan(int category) throws Exception {
		// Empty recommendation and combination lists choose the category's plan alone.
		wcf("/Update/Solutions", new JSONObject().put("indicatorCatId", "" + category).put("KOLRecommends", new JSONArray())
				.put("supplementComboList", new JSONArray()));
	}

	// How many of the app's requests to a path have had their reply handled
	protected int replies(String path) {
		// A match on part of the URL, so query strings and prefixes do not matter.
		return (int) replied.stream().filter(request -> request.getUrl().contains(path)).count();
	}

	// Starts the app from its launcher and returns the main screen
	protected MainFragmentActivity launch() {
		return launch(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
	}

	protected MainFragmentActivity launch(Intent intent) {
		// The splash finishes once it starts the next screen, and follow returns that screen.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
		waitFor("the splash to move on", splash::isFinishing);
		return (MainFragmentActivity) follow(splash);
	}

	// The home screen once its data is in (the plan shown, or the invitation to choose one)
	protected static View homeLoaded(MainFragmentActivity main) {
		waitFor("the home screen", () -> shown(main) instanceof MainFragment && ((MainFragment) shown(main)).root != null);
		View home = ((MainFragment) shown(main)).root;
		// lv_main3 covers plans with no morning dose, whose first list never gets an adapter.
		waitFor("the home data", () -> home.findViewById(R.id.layout_select_plan).getVisibility() == View.VISIBLE
				|| ((ListView) home.findViewById(R.id.lv_main1)).getAdapter() != null || ((ListView) home.findViewById(R.id.lv_main3)).getAdapter() != null);
		return home;
	}

	// The page a screen with tabs shows
	protected static int tab(Fragment screen) {
		return pager(screen.getView()).getCurrentItem();
	}

	/**
	 * Depth-first search for the first ViewPager. It returns null when there is none, and tab()
	 * then fails.
	 */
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

	protected JSONObject wcf(String path, JSONObject data) throws Exception {
		// The request envelope: apikey, the member's token as FWtoken, and the data.
		JSONObject body = new JSONObject().put("request", new JSONObject().put("apikey", 123).put("FWtoken", token).put("data", data));
		JSONObject reply = request(server, "/ServiceWS/WCFService.svc" + path, body.toString());
		// Failed replies end the test here, so callers only ever get successful ones.
		if (!CommonUtillity.requestSuccess(reply)) throw new AssertionError(path + ": " + reply);
		return reply;
	}
}
