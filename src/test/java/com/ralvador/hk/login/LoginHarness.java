package com.ralvador.hk.login;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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

import stubserver.StandInServer;

// The login screens driven as a user does, and members made on the stand-in server as another device would
public abstract class LoginHarness extends AppHarness {

	// The login screen as the app opens it, once its app token (46) has come
	static FragmentActivity openLogin(Intent intent) {
		// Callers act as soon as this returns, so it waits until APP_TOKEN is no longer empty.
		FragmentActivity login = Robolectric.buildActivity(LoginFragmentActivity.class, intent).setup().get();
		waitFor("the app token", () -> !CommonUtillity.APP_TOKEN.isEmpty());
		return login;
	}

	// The fragment on top of the login container
	static Fragment top(FragmentActivity activity) {
		// Idling commits pending fragment transactions; without it the previous screen would still
		// be found.
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.mainLogin);
	}

	/**
	 * Sets only the text; no key events are sent.
	 */
	static void type(Fragment screen, int id, String text) {
		((TextView) screen.getView().findViewById(id)).setText(text);
	}

	static void tap(Fragment screen, int id) {
		screen.getView().findViewById(id).performClick();
		// Work posted by the click runs here, so the next top() sees its result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitForTop(FragmentActivity activity, Class<?> screen) {
		waitFor(screen.getSimpleName(), () -> screen.isInstance(top(activity)));
	}

	// An activated member, made on the server as another device would; onboarded = has sent its body profile
	StandInServer.Member member(String email, String password, String phone, boolean onboarded) throws Exception {
		return member(email, password, phone, onboarded, "");
	}

	StandInServer.Member member(String email, String password, String phone, boolean onboarded, String facebookId) throws Exception {
		// A member made without a Facebook id is sent with an empty facebook_id.
		String token = signUp(server, email, password, onboarded, "name=Ann", "gender=F", "phone_mobile_local_number=" + phone, "facebook_id=" + facebookId);
		// Only an onboarded member gets a body profile; without one, a login goes to the terms
		// instead of main.
		if (onboarded) bodyProfile(server, token, "18", "160", "55", "70", "90");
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
		// The Facebook buttons read this current token, so it is set before they are tapped.
		AccessToken.setCurrentAccessToken(new AccessToken(profile));
	}

	// A guest session made on the login screen; returns its token
	String guestSession() {
		FragmentActivity first = openLogin(null);
		tap(top(first), R.id.btnNonMemberLogin);
		// The token is read right after the tap, before the server knows it; the wait below proves
		// the session exists for that token.
		String token = CommonUtillity.APP_TOKEN;
		waitFor("the guest session", () -> server.getMemberOfToken(token) != null);
		return token;
	}
}
