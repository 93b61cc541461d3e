package com.ralvador.hk.cart;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvador.hk.AppController;
import com.ralvador.hk.AppHarness;
import com.ralvador.hk.MainFragmentActivity;
import com.ralvador.hk.R;
import com.ralvador.hk.dbdata.CartItem;
import com.ralvador.hk.dbdata.Database;
import com.ralvador.hk.dbdata.ProductItem;
import com.ralvador.hk.login.LoginFragment;
import com.ralvador.hk.taker.CommonUtillity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

// Members made through the server's own requests, the main screen, and finding views and fragments
public abstract class ShopHarness extends AppHarness {

	protected static final String EMAIL = "amy@mail.example", PASSWORD = "secret1";

	protected JSONObject fw(String query) throws Exception {
		// The query goes as it stands and no body is sent.
		return request(server, "/AppWS/FWAPIHandler.ashx?" + query, null);
	}

	protected JSONObject wcf(String path, String token, JSONObject data) throws Exception {
		// Every WCF call is wrapped as {request: {apikey, FWtoken, data}}.
		JSONObject body = new JSONObject().put("request", new JSONObject().put("apikey", 123).put("FWtoken", token).put("data", data));
		JSONObject response = request(server, "/AppWS/WCFService.svc" + path, body.toString()).getJSONObject("response");
		// Any code other than 1 fails the test, so this helper cannot be used for calls that are
		// expected to be refused.
		if (response.getInt("code") != 1) throw new AssertionError(path + ": " + response);
		return response;
	}

	protected String newToken() throws Exception {
		return fw("FWAPIHandler=46").getJSONObject("data").getString("token");
	}

	// Registers and activates a member (area Central), with a body profile so that a login skips the first-time pages
	protected void register() throws Exception {
		// Registers and activates the member with the address fields that the delivery test
		// expects to see.
		String token = signUp(server, EMAIL, PASSWORD, true, "name=Amy", "phone_mobile_local_number=55501234", "addr_residential_flat=A",
				"addr_residential_floor=3", "addr_residential_street=Queen%27s%20Road", "addr_residential_area_id=HKG-HKISLAND-CENTRAL");
		bodyProfile(server, token, "30", "165", "60", "70", "90");
	}

	// A new token bound to the member, as the login (FWAPIHandler=46, then 52) makes it
	protected String logIn() throws Exception {
		String token = newToken();
		// The token must come from FWAPIHandler=46 first; 52 binds it to the member, with the
		// password sent as an MD5 hash.
		fw("FWAPIHandler=52&login_id=" + EMAIL + "&hashed_password=" + CommonUtillity.MD5(PASSWORD) + "&token=" + token);
		return token;
	}

	// The state a member's login leaves: saved token, session flags, member id
	protected String signIn() throws Exception {
		String token = logIn();
		// session clears member_id, so the member id has to be set after it runs and not before.
		session(token, true);
		LoginFragment.member_id = server.getMember(EMAIL).memberId;
		return token;
	}

	// The state a guest's entry leaves: a guest token, no member
	protected String enterAsGuest() throws Exception {
		String token = newToken();
		wcf("/FWAccessToken", "", new JSONObject().put("FWtoken", token).put("IsGuest", "true"));
		session(token, false);
		CommonUtillity.isClickGuestLogin = true;
		return token;
	}

	private void session(String token, boolean member) {
		// Writes the same preference keys and static fields the app's own login writes, so the
		// screens start out as if signed in.
		prefs().edit().putString("defaulttoken", token).putBoolean("isLogin_tag", member).commit();
		CommonUtillity.APP_TOKEN = token;
		CommonUtillity.isLogin = CommonUtillity.isLoginUser = member;
		LoginFragment.member_id = LoginFragment.login_id = "";
		// Resetting the badge count stops a count left by an earlier test from carrying over.
		CommonUtillity.CartBadges = 0;
	}

	// The main screen, once its start-up sync has stored the catalogue
	protected MainFragmentActivity main() {
		MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		// The test server's catalogue has four products; the screens are not ready until all four
		// are stored.
		waitFor("the catalogue", () -> products().size() == 4);
		settle();
		return main;
	}

	// Waits until every request the app sent has been answered and handled
	protected static void settle() {
		waitFor("the app's requests", () -> {
			// The filter counts every queued request but returns false, since n++ < 0 never holds,
			// so nothing is cancelled. With 2 pending requests n ends at 2, and the wait goes on
			// until a pass counts 0.
			int[] n = {0};
			AppController.getInstance().getRequestQueue().cancelAll(r -> n[0]++ < 0);
			return n[0] == 0;
		});
	}

	protected static List<Database> products() {
		try {
			// The checked exception is rethrown unchecked so this can be called inside waitFor
			// conditions.
			return Database.getDatas(RuntimeEnvironment.getApplication(), ProductItem.class, "member_id", LoginFragment.member_id);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// The local cart: "name xCount" per row, in the order stored
	protected static List<String> cart() {
		// Rows come out in stored order, with each row's count as saved.
		List<String> rows = new ArrayList<>();
		try {
			for (Database d : Database.getDatas(RuntimeEnvironment.getApplication(), CartItem.class, "member_id", LoginFragment.member_id))
				rows.add(((CartItem) d).name + " x" + ((CartItem) d).supplementAddCount);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return rows;
	}

	protected static void tap(FragmentActivity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	protected static void tap(View v) {
		v.performClick();
		idle();
	}

	protected static void idle() {
		// The condition is already true, so this does only the work waitFor does before it checks.
		waitFor("the main looper", () -> true);
	}

	@SuppressWarnings("unchecked")
	protected static <T extends Fragment> T shown(FragmentActivity a, Class<T> cls) {
		// Returns the first visible fragment of that class, or null if none is visible.
		for (Fragment f : fragments(a.getSupportFragmentManager()))
			if (cls.isInstance(f) && f.isVisible()) return (T) f;
		return null;
	}

	protected static <T extends Fragment> T await(FragmentActivity a, Class<T> cls) {
		// The fragment is looked up again after the wait and not cached.
		waitFor(cls.getSimpleName(), () -> shown(a, cls) != null);
		return shown(a, cls);
	}

	// The visible view under root that shows exactly this text
	protected static View withText(View root, String text) {
		// Depth-first search. GONE and INVISIBLE subtrees are skipped, and a view matches only if
		// its text is exactly equal.
		if (root.getVisibility() != View.VISIBLE) return null;
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = withText(((ViewGroup) root).getChildAt(i), text);
				if (v != null) return v;
			}
		return null;
	}

	protected static List<View> all(View root, int id) {
		List<View> out = new ArrayList<>();
		// Depth-first; a hidden parent hides all of its descendants, even the visible ones.
		if (root.getId() == id && root.getVisibility() == View.VISIBLE) out.add(root);
		if (root instanceof ViewGroup && root.getVisibility() == View.VISIBLE)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i), id));
		return out;
	}

	protected static String badge(FragmentActivity a) {
		TextView count = (TextView) a.findViewById(R.id.cart_count);
		// "" when the count view is hidden, so an empty cart reads "" rather than "0".
		return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
	}
}
