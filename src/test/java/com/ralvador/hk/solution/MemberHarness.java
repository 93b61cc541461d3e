package com.ralvador.hk.solution;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ralvador.hk.AppHarness;
import com.ralvador.hk.LoginFragmentActivity;
import com.ralvador.hk.MainFragmentActivity;
import com.ralvador.hk.R;
import com.ralvador.hk.login.LoginFragment;
import com.ralvador.hk.login.SplashActivity;
import com.ralvador.hk.main.MainFragment;
import com.ralvador.hk.taker.CommonUtillity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

// Sessions as the login leaves them (a member registered, verified and logged in on the server with a body profile and
// its token saved, or a guest), the app's start, and little helpers to drive its screens
public abstract class MemberHarness extends AppHarness {

	protected static final String EMAIL = "amy@mail.example";
	protected String token;

	// height cm, weight kg, waist and hip cm
	protected void member(String height, String weight, String waist, String hip) throws Exception {
		account(height, weight, waist, hip);
		// The saved token and flags make the next start skip the login and the onboarding.
		prefs().edit().putString("login_id", EMAIL).putString("defaulttoken", token).putBoolean("isLogin_tag", true)
				.putBoolean(CommonUtillity.isFirstLoginTag, false).commit();
	}

	// The member's account on the server, logged in with a token of its own
	protected void account(String height, String weight, String waist, String hip) throws Exception {
		// Registered as verified, so it can log in straight away.
		token = signUp(server, EMAIL, "pw1234", true, "name=Amy", "gender=F", "phone_mobile_local_number=55512345");
		measure(height, weight, waist, hip);
	}

	// A guest's session as the guest login and onboarding leave it (its token is not saved), in the main screen
	protected MainFragmentActivity guest() throws Exception {
		// The guest token comes from the shop handler, not from a login.
		token = request(server, "/ShopWS/FWAPIHandler.ashx?FWAPIHandler=46", null).getJSONObject("data").getString("token");
		// Marks the token as a guest's on the server before a body profile is sent for it.
		wcf("/FWAccessToken", new JSONObject().put("apikey", 123).put("data", new JSONObject().put("FWtoken", token).put("IsGuest", "true")));
		measure("165", "70", "85", "95");
		// The guest's token lives only in memory, never in preferences, as the guest login leaves
		// it.
		CommonUtillity.APP_TOKEN = token;
		CommonUtillity.isClickGuestLogin = true;
		prefs().edit().putBoolean(CommonUtillity.isFirstLoginTag, false).commit();
		MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		// Three plans, one per category, show that the home has loaded.
		waitFor("the home's plans", () -> MainFragment.solutionData_latestList.size() == 3);
		return main;
	}

	// One more body measurement of the token's owner, as the onboarding sends it
	protected void measure(String height, String weight, String waist, String hip) throws Exception {
		bodyProfile(server, token, "18", height, weight, waist, hip);
	}

	// The app's start with the saved token: the splash opens the main screen, whose home has loaded the report and plans
	protected MainFragmentActivity launch() {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitFor("the splash to move on", splash::isFinishing);
		MainFragmentActivity main = (MainFragmentActivity) follow(splash);
		// Three plans, one per category, mean the home's report and plans have both loaded.
		waitFor("the home's plans", () -> MainFragment.solutionData_latestList.size() == 3);
		return main;
	}

	// The login the screen asked for with startActivityForResult: the member types e-mail and password, and the result goes back
	protected static void loginFor(FragmentActivity from) {
		ShadowActivity.IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(LoginFragmentActivity.class.getName(), asked.intent.getComponent().getClassName());
		// Cleared so the wait below sees the token this login fetches, not a leftover one.
		LoginFragment.newToken = "";
		FragmentActivity login = Robolectric.buildActivity(LoginFragmentActivity.class, asked.intent).setup().get();
		// The form is filled only after the app's auth, which the login needs first.
		waitFor("the app's auth", () -> !LoginFragment.newToken.isEmpty());
		((EditText) login.findViewById(R.id.edtEmail)).setText(EMAIL);
		((EditText) login.findViewById(R.id.edtPW)).setText("pw1234");
		login.findViewById(R.id.btnLogin).performClick();
		waitFor("the login to finish", login::isFinishing);
		// The result is passed back by hand; Robolectric does not return it to the caller on its
		// own.
		shadowOf(from).receiveResult(asked.intent, shadowOf(login).getResultCode(), null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	// The fragment of a class in the activity: the last visible one, else the last added (pages of a replaced pager stay added)
	protected static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> cls) {
		T found = null;
		for (Fragment f : fragments(activity.getSupportFragmentManager()))
			if (cls.isInstance(f) && f.isAdded() && (found == null || f.isVisible() || !found.isVisible())) found = cls.cast(f);
		return found;
	}

	// Waits for a shown fragment of a class whose texts include the given one
	protected static <T extends Fragment> T waitShown(FragmentActivity activity, Class<T> cls, String text) {
		waitFor(cls.getSimpleName() + " showing " + text, () -> {
			T f = fragment(activity, cls);
			// Texts are joined with "|", so one wanted string can span neighbouring views.
			return f != null && f.getView() != null && String.join("|", texts(f.getView())).contains(text);
		});
		return fragment(activity, cls);
	}

	// Taps tab i of the SlidingTabLayout in the fragment
	protected static void tab(Fragment f, int i) {
		((ViewGroup) ((ViewGroup) f.getView().findViewById(R.id.sliding_tabs)).getChildAt(0)).getChildAt(i).performClick();
	}

	protected static void click(Fragment f, int id) {
		f.getView().findViewById(id).performClick();
	}

	// The showing dialog, other than a loading one
	protected static Dialog waitDialog() {
		// A loading dialog can be the latest one while a request runs, so it is passed over.
		waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		return ShadowDialog.getLatestDialog();
	}

	protected static String texts(Dialog dialog) {
		return String.join("|", texts(dialog.getWindow().getDecorView()));
	}

	// The token owner's plans as the server keeps them (/Get/Solutions)
	protected JSONObject solutions() throws Exception {
		return wcf("/Get/Solutions", new JSONObject().put("apikey", 123).put("FWtoken", token).put("data", new JSONObject()))
				.getJSONObject("response").getJSONObject("data");
	}

	protected JSONObject wcf(String path, JSONObject request) throws Exception {
		// WCF calls wrap the body in a "request" object.
		return request(server, "/ServiceWS/WCFService.svc" + path, new JSONObject().put("request", request).toString());
	}
}
