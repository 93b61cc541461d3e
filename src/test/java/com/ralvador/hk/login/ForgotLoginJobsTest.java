/*
 * Exercises the forgot-login-ID and forgot-password screens reached from the login screen,
 * checking what the server texts to the member's phone. Members are created first through
 * LoginHarness. The screens are driven with its type and tap helpers, and waitFor polls until the
 * asynchronous server replies arrive. The password test proves the texted password works by
 * logging in with it. Refusals are checked through toasts, through the request queue, and by the
 * same screen staying on top.
 */
package com.ralvador.hk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.ralvador.hk.AppController;
import com.ralvador.hk.R;
import com.ralvador.hk.taker.CommonUtillity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StandInServer;

// Forgot login ID (60) and forgot password (59), from the login screen
@RunWith(RobolectricTestRunner.class)
public class ForgotLoginJobsTest extends LoginHarness {

	@Test
	public void forgotLoginIdIsTextedToThePhone() throws Exception {
		member("ann@mail.example", "secret1", "55500001", true);
		FragmentActivity login = openLogin(null);
		tap(top(login), R.id.btnForgotEmail);
		Fragment forgot = top(login);
		assertTrue(forgot instanceof ForgotAccountFragment);
		type(forgot, R.id.edtPhone, "55500001");
		tap(forgot, R.id.btnSubmit);
		waitForTop(login, SendAccountToPhoneFragment.class);
		// last reads the newest text, because the phone has already received the sign-up code.
		assertEquals("你的登入帳戶是 ann@mail.example", last(server.getSms("55500001")));
		tap(top(login), R.id.send_account_to_ph_backbt);
		assertTrue(top(login) instanceof LoginFragment);
	}

	@Test
	public void forgotPasswordTextsANewPasswordThatLogsIn() throws Exception {
		StandInServer.Member ann = member("ann@mail.example", "secret1", "55500001", true);
		FragmentActivity login = openLogin(null);
		tap(top(login), R.id.btnForgotPW);
		Fragment forgot = top(login);
		assertTrue(forgot instanceof ForgotPasswordFragment);
		type(forgot, R.id.edtEmail, "ann@mail.example");
		tap(forgot, R.id.btnSubmit);
		waitForTop(login, ForgotPwdToPhoneFragment.class);
		String sms = last(server.getSms("55500001"));
		// The message is passed as the assertion text, so a failure shows what was actually
		// texted.
		assertTrue(sms, sms.startsWith("你的新密碼是 "));
		// Captured before going back, because the returned login screen fetches a fresh app token
		// and the wait below detects it by comparing against this value.
		String oldToken = CommonUtillity.APP_TOKEN;
		tap(top(login), R.id.send_account_to_ph_backbt);
		assertTrue(top(login) instanceof LoginFragment);
		waitFor("the new login screen's app token", () -> !CommonUtillity.APP_TOKEN.equals(oldToken));
		// Everything after the fixed prefix is the new password, so cutting at the prefix length
		// extracts it.
		logIn(login, "ann@mail.example", sms.substring("你的新密碼是 ".length()));
		waitFor("the main screen", login::isFinishing);
		assertEquals(ann, server.getMemberOfToken(CommonUtillity.APP_TOKEN));
	}

	@Test
	public void forgotPasswordOfAnEmailWithPlus() throws Exception {
		// The plus sign must reach the server intact for this member to be found and texted.
		member("ann+hk@mail.example", "secret1", "55500001", true);
		FragmentActivity login = openLogin(null);
		tap(top(login), R.id.btnForgotPW);
		type(top(login), R.id.edtEmail, "ann+hk@mail.example");
		tap(top(login), R.id.btnSubmit);
		waitForTop(login, ForgotPwdToPhoneFragment.class);
		assertTrue(last(server.getSms("55500001")).startsWith("你的新密碼是 "));
	}

	@Test
	public void forgotScreensRefuseEmptyOrUnknownInput() throws Exception {
		member("ann@mail.example", "secret1", "55500001", true);
		FragmentActivity login = openLogin(null);
		tap(top(login), R.id.btnForgotPW);
		Fragment password = top(login);
		// an empty e-mail: refused on the device, nothing sent
		type(password, R.id.edtEmail, " ");
		tap(password, R.id.btnSubmit);
		assertEquals("請輸入會員登錄電郵", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		// an unknown e-mail: the server's message
		submitAndWaitForToast(password, R.id.edtEmail, "nobody@mail.example");
		assertEquals("找不到此帳戶", ShadowToast.getTextOfLatestToast());
		assertEquals(password, top(login));
		// an unknown phone: the server refuses, the screen stays
		tap(password, R.id.btnBack);
		tap(top(login), R.id.btnForgotEmail);
		Fragment account = top(login);
		// Finished request URLs are collected so the wait can key on the forgot-ID call
		// completing. The copy-on-write list lets the listener add entries while waitFor reads
		// them.
		List<String> answered = new CopyOnWriteArrayList<>();
		AppController.getInstance().getRequestQueue().addRequestFinishedListener(request -> answered.add(request.getUrl()));
		type(account, R.id.edtPhone, "55509999");
		tap(account, R.id.btnSubmit);
		// Only a URL containing FWAPIHandler=60 ends the wait, so any other request finishing
		// earlier does not count.
		waitFor("the server's answer", () -> answered.stream().anyMatch(url -> url.contains("FWAPIHandler=60")));
		assertEquals(account, top(login));
		assertEquals(1, server.getSms("55500001").size()); // only the sign-up code
	}

	/**
	 * Toasts are reset first, so an earlier toast cannot satisfy the wait. The caller then reads
	 * the new toast.
	 */
	static void submitAndWaitForToast(Fragment screen, int field, String text) {
		ShadowToast.reset();
		type(screen, field, text);
		tap(screen, R.id.btnSubmit);
		waitFor("the server's answer", () -> ShadowToast.getTextOfLatestToast() != null);
	}

	static String last(List<String> list) {
		// Throws on an empty list, so callers rely on at least one message having been texted.
		return list.get(list.size() - 1);
	}
}
