/*
 * Drives the login screen the way a user would and checks the session it leaves behind: the server
 * member bound to the app token, the saved preferences, and static fields such as member_id and
 * gender. Members are created on the server first, then openLogin waits for the app token before
 * any input. Facebook logins use the profile set by signInToFacebook. The guest case builds its
 * own login activity with the fromCart extra and waits on LoginFragment.newToken.
 */
package com.ralvador.hk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.ralvador.hk.LoginFragmentActivity;
import com.ralvador.hk.MainFragmentActivity;
import com.ralvador.hk.R;
import com.ralvador.hk.taker.CommonUtillity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StandInServer;

// Logins: e-mail and password, Facebook (through the stand-in), and a guest who logs in later
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest extends LoginHarness {

	// ---- e-mail and password ----

	@Test
	public void emailLoginOfOnboardedMemberOpensMainAndKeepsTheSession() throws Exception {
		StandInServer.Member ann = member("ann@mail.example", "secret1", "55500001", true);
		FragmentActivity login = openLogin(null);
		logIn(login, "ann@mail.example", "secret1");
		waitFor("the main screen", login::isFinishing);
		// Finishing the activity and the member info reply happen separately, so member_id is
		// awaited on its own before it is compared.
		waitFor("the member info (57)", () -> !LoginFragment.member_id.isEmpty());

		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainFragmentActivity.class.getName(), next.getComponent().getClassName());
		// The login intent had no fromCart, so no isFromCartPage extra is passed on to the main
		// screen.
		assertFalse(next.hasExtra("isFromCartPage"));
		assertEquals(ann, server.getMemberOfToken(CommonUtillity.APP_TOKEN));
		// These preferences are what the splash reads at the next start, as LaunchTest does with
		// defaulttoken and isLogin_tag.
		assertEquals(CommonUtillity.APP_TOKEN, prefs().getString("defaulttoken", null));
		assertTrue(prefs().getBoolean("isLogin_tag", false));
		assertEquals("ann@mail.example", prefs().getString("login_id", null));
		assertEquals(ann.memberId, LoginFragment.member_id);
		// The member was created with gender=F, which the app holds as "2".
		assertEquals("2", CommonUtillity.gender);
		assertTrue(CommonUtillity.isLogin && CommonUtillity.isLoginUser);
	}

	@Test
	public void firstEmailLoginGoesToTermsWithoutSavingTheToken() throws Exception {
		// false means no body profile was sent, so login stops at the terms screen.
		StandInServer.Member ann = member("ann@mail.example", "secret1", "55500001", false);
		FragmentActivity login = openLogin(null);
		logIn(login, "ann@mail.example", "secret1");
		waitForTop(login, TAndCActivity.class);
		assertFalse(login.isFinishing());
		assertEquals(ann, server.getMemberOfToken(CommonUtillity.APP_TOKEN));
		// The token is only saved once onboarding finishes, which OnboardingJobsTest checks.
		assertNull(prefs().getString("defaulttoken", null));
	}

	@Test
	public void wrongPasswordOrEmptyFieldIsRefusedWithTheServerMessage() throws Exception {
		member("ann@mail.example", "secret1", "55500001", true);
		FragmentActivity login = openLogin(null);
		// A wrong password and an empty field must all give the same message.
		for (String[] input : new String[][] {{"ann@mail.example", "wrong"}, {"ann@mail.example", ""}, {"", "secret1"}}) {
			// Reset before each try, so the wait sees this attempt's toast and not the previous
			// one.
			ShadowToast.reset();
			logIn(login, input[0], input[1]);
			waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals("電郵或密碼不正確", ShadowToast.getTextOfLatestToast());
		}
		assertTrue(top(login) instanceof LoginFragment);
		assertFalse(login.isFinishing());
		// No failed attempt may bind the app token to a member.
		assertNull(server.getMemberOfToken(CommonUtillity.APP_TOKEN));
		assertNull(prefs().getString("login_id", null));
	}

	// ---- Facebook ----

	@Test
	public void facebookLoginOfKnownProfileOpensMain() throws Exception {
		// Bob's account carries facebook_id fb100, the same id the profile below uses. The e-mail
		// differs from the account's, so the match has to come from the id.
		StandInServer.Member bob = member("bob@mail.example", "secret2", "55500002", true, "fb100");
		signInToFacebook("fb100", "bob@fb.example");
		FragmentActivity login = openLogin(null);
		tap(top(login), R.id.btnFBLogin);
		waitFor("the main screen", login::isFinishing);
		assertEquals(MainFragmentActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals(bob, server.getMemberOfToken(CommonUtillity.APP_TOKEN));
		assertEquals(CommonUtillity.APP_TOKEN, prefs().getString("defaulttoken", null));
	}

	@Test
	public void facebookLoginOfUnknownProfileRegistersAndOnboards() throws Exception {
		signInToFacebook("fb200", "new@fb.example");
		FragmentActivity login = openLogin(null);
		tap(top(login), R.id.btnFBLogin);
		waitForTop(login, TAndCActivity.class);
		// registered (54, with the app's canned details) and logged in (53)
		StandInServer.Member created = server.getMemberOfToken(CommonUtillity.APP_TOKEN);
		assertEquals("fb200", created.facebookId);
		assertEquals(created, server.getMember("test@mail.example"));
		// The activation code returned by registration is kept in CommonUtillity.activation_code.
		assertEquals(created.activationCode, CommonUtillity.activation_code);
	}

	// ---- a guest logs in later: the cart sends guests to the login screen (fromCart) ----

	@Test
	public void guestLogsInByFacebookFromTheCart() throws Exception {
		StandInServer.Member bob = member("bob@mail.example", "secret2", "55500002", true, "fb100");
		// guestSession opens its own login activity and leaves APP_TOKEN set, so the cart login
		// below is a second activity.
		String guestToken = guestSession();
		signInToFacebook("fb100", "bob@fb.example");
		FragmentActivity login = Robolectric.buildActivity(LoginFragmentActivity.class, new Intent().putExtra("fromCart", true)).setup().get();
		// APP_TOKEN still holds the guest's token and is already non-empty, so waiting on it would
		// pass at once. newToken is set only once this login obtains its own token.
		waitFor("the new app token", () -> !LoginFragment.newToken.isEmpty());
		tap(top(login), R.id.btnFBLogin);
		waitFor("the cart", login::isFinishing);
		waitFor("the member info (57)", () -> !LoginFragment.member_id.isEmpty());
		assertTrue(shadowOf(login).getNextStartedActivity().getBooleanExtra("isFromCartPage", false));
		// 53 went on the guest's token, /FWAccessToken then named the new one, which the app keeps
		assertEquals(LoginFragment.newToken, CommonUtillity.APP_TOKEN);
		assertEquals(bob, server.getMemberOfToken(CommonUtillity.APP_TOKEN));
		// The guest's token also resolves to Bob, so both tokens name the same member.
		assertEquals(bob, server.getMemberOfToken(guestToken));
		assertEquals(bob.memberId, LoginFragment.member_id);
		assertEquals(CommonUtillity.APP_TOKEN, prefs().getString("defaulttoken", null));
	}
}
