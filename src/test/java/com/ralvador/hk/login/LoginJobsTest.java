package com.ralvador.hk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.ralvador.hk.AppHarness;
import com.ralvador.hk.LoginFragmentActivity;
import com.ralvador.hk.MainFragmentActivity;
import com.ralvador.hk.R;
import com.ralvador.hk.taker.CommonUtillity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import stubserver.StandInServer;

// The login jobs: e-mail and password, from the login screen against the stand-in server
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest extends AppHarness {

	@Before
	public void resetLoginState() {
		AccessToken.setCurrentAccessToken(null);
		CommonUtillity.isFromSolutionMainFragment = CommonUtillity.isFromProductDetailsFragment_leveMessage = CommonUtillity.isFromProductDetailsFragment_reply = false;
		CommonUtillity.gender = CommonUtillity.activation_code = CommonUtillity.login_id_tag = "";
		LoginFragment.login_id = LoginFragment.member_id = LoginFragment.newToken = "";
	}

	// ---- helpers ----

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
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.mainLogin);
	}

	static void type(Fragment screen, int id, String text) {
		((TextView) screen.getView().findViewById(id)).setText(text);
	}

	static void tap(Fragment screen, int id) {
		screen.getView().findViewById(id).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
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

	// ---- jobs ----

	@Test
	public void emailLoginOfOnboardedMemberOpensMainAndKeepsTheSession() throws Exception {
		StandInServer.Member ann = member("ann@mail.example", "secret1", "55500001", true);
		FragmentActivity login = openLogin(null);
		logIn(login, "ann@mail.example", "secret1");
		waitFor("the main screen", login::isFinishing);
		waitFor("the member info (57)", () -> !LoginFragment.member_id.isEmpty());

		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainFragmentActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(next.hasExtra("isFromCartPage"));
		assertEquals(ann, server.getMemberOfToken(CommonUtillity.APP_TOKEN));
		assertEquals(CommonUtillity.APP_TOKEN, prefs().getString("defaulttoken", null));
		assertTrue(prefs().getBoolean("isLogin_tag", false));
		assertEquals("ann@mail.example", prefs().getString("login_id", null));
		assertEquals(ann.memberId, LoginFragment.member_id);
		assertEquals("2", CommonUtillity.gender);
		assertTrue(CommonUtillity.isLogin && CommonUtillity.isLoginUser);
	}

	@Test
	public void emailLoginFromTheCartReturnsToTheCart() throws Exception {
		member("ann@mail.example", "secret1", "55500001", true);
		FragmentActivity login = openLogin(new Intent().putExtra("fromCart", true));
		logIn(login, "ann@mail.example", "secret1");
		waitFor("the cart", login::isFinishing);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainFragmentActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("isFromCartPage", false));
		assertEquals(CommonUtillity.APP_TOKEN, prefs().getString("defaulttoken", null));
	}

	@Test
	public void firstEmailLoginGoesToTermsWithoutSavingTheToken() throws Exception {
		StandInServer.Member ann = member("ann@mail.example", "secret1", "55500001", false);
		FragmentActivity login = openLogin(null);
		logIn(login, "ann@mail.example", "secret1");
		waitForTop(login, TAndCActivity.class);
		assertFalse(login.isFinishing());
		assertEquals(ann, server.getMemberOfToken(CommonUtillity.APP_TOKEN));
		assertNull(prefs().getString("defaulttoken", null));
	}

	@Test
	public void wrongPasswordOrEmptyFieldIsRefusedWithTheServerMessage() throws Exception {
		member("ann@mail.example", "secret1", "55500001", true);
		FragmentActivity login = openLogin(null);
		for (String[] input : new String[][] {{"ann@mail.example", "wrong"}, {"ann@mail.example", ""}, {"", "secret1"}}) {
			ShadowToast.reset();
			logIn(login, input[0], input[1]);
			waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals("電郵或密碼不正確", ShadowToast.getTextOfLatestToast());
		}
		assertTrue(top(login) instanceof LoginFragment);
		assertFalse(login.isFinishing());
		assertNull(server.getMemberOfToken(CommonUtillity.APP_TOKEN));
		assertNull(prefs().getString("login_id", null));
	}

	// ---- sign up ----

	// Fills the sign-up form from the login screen and sends it; returns on the SMS code screen
	static Fragment signUp(FragmentActivity login, String email, String password, String phone) {
		tap(top(login), R.id.btnSignUp);
		Fragment form = top(login);
		assertTrue(form instanceof CreateNDAccountFragment);
		type(form, R.id.edtName, "Dora Lee");
		type(form, R.id.edtEmail, email);
		type(form, R.id.edtPW, password);
		type(form, R.id.edtConfirmPW, password);
		type(form, R.id.edtPhone, phone);
		type(form, R.id.edtYear, "1985");
		type(form, R.id.edtMonth, "02");
		type(form, R.id.edtDay, "14");
		tap(form, R.id.rbFemale);
		tap(form, R.id.cbAgree);
		tap(form, R.id.btnSubmit);
		waitForTop(login, VerificationCodeFragment.class);
		return top(login);
	}

	@Test
	public void signUpThenSmsCodeLogsInAndStartsOnboarding() throws Exception {
		FragmentActivity login = openLogin(null);
		Fragment verify = signUp(login, "dora@mail.example", "secret3", "55500003");
		StandInServer.Member dora = server.getMember("dora@mail.example");
		assertFalse(dora.active);
		assertEquals("F", dora.gender);
		assertEquals("1985", dora.dobYear);
		assertTrue(texts(verify.getView()).contains("驗證碼已發送至 55500003"));
		String sms = server.getSms("55500003").get(0);
		type(verify, R.id.edtCode, sms.substring(sms.length() - 6));
		tap(verify, R.id.btnOK);
		waitForTop(login, TAndCActivity.class);
		assertTrue(dora.active);
		assertEquals(dora, server.getMemberOfToken(CommonUtillity.APP_TOKEN));
		assertEquals("2", CommonUtillity.gender);
		assertTrue(CommonUtillity.isLogin && CommonUtillity.isLoginUser);
		assertNull(prefs().getString("defaulttoken", null));
	}

	@Test
	public void wrongOrEmptySmsCodeIsRefused() throws Exception {
		FragmentActivity login = openLogin(null);
		Fragment verify = signUp(login, "dora@mail.example", "secret3", "55500003");
		String code = server.getActivationCode("dora@mail.example");
		for (String typed : new String[] {code.equals("000000") ? "111111" : "000000", ""}) {
			type(verify, R.id.edtCode, typed);
			tap(verify, R.id.btnOK);
			android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			assertEquals("驗證碼不正確", shadowOf(dialog).getMessage().toString());
			dialog.dismiss();
		}
		assertFalse(server.getMember("dora@mail.example").active);
		assertEquals(verify, top(login));
	}

	// ---- Facebook ----

	static void signInToFacebook(String id, String email) throws Exception {
		JSONObject profile = new JSONObject().put("id", id).put("name", "Bob Chan").put("email", email).put("birthday", "05/11/1990")
				.put("gender", "male").put("picture", new JSONObject().put("data", new JSONObject().put("url", "https://fb.example/p.png")));
		AccessToken.setCurrentAccessToken(new AccessToken("fb-token", profile));
	}

	@Test
	public void facebookLoginOfKnownProfileOpensMain() throws Exception {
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
		assertEquals(created.activationCode, CommonUtillity.activation_code);
	}

	@Test
	public void facebookButtonsWithNobodySignedInDoNothing() throws Exception {
		FragmentActivity login = openLogin(null);
		Fragment screen = top(login);
		tap(screen, R.id.btnFBLogin);
		tap(screen, R.id.btnSignUp_byFace);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(screen, top(login));
		assertNull(server.getMemberOfToken(CommonUtillity.APP_TOKEN));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void facebookSignUpPrefillsTheForm() throws Exception {
		signInToFacebook("fb300", "carol@fb.example");
		FragmentActivity login = openLogin(null);
		tap(top(login), R.id.btnSignUp_byFace);
		waitForTop(login, CreateNDAccountFragment.class);
		View form = top(login).getView();
		assertEquals("Bob Chan", ((TextView) form.findViewById(R.id.edtName)).getText().toString());
		assertEquals("carol@fb.example", ((TextView) form.findViewById(R.id.edtEmail)).getText().toString());
		assertEquals("1990", ((TextView) form.findViewById(R.id.edtYear)).getText().toString());
		assertEquals("05", ((TextView) form.findViewById(R.id.edtMonth)).getText().toString());
		assertEquals("11", ((TextView) form.findViewById(R.id.edtDay)).getText().toString());
		assertTrue(((android.widget.RadioButton) form.findViewById(R.id.rbMale)).isChecked());
	}

	// ---- forgot login ID / password ----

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
		assertTrue(sms, sms.startsWith("你的新密碼是 "));
		tap(top(login), R.id.send_account_to_ph_backbt);
		assertTrue(top(login) instanceof LoginFragment);
		logIn(login, "ann@mail.example", sms.substring("你的新密碼是 ".length()));
		waitFor("the main screen", login::isFinishing);
		assertEquals(ann, server.getMemberOfToken(CommonUtillity.APP_TOKEN));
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
		assertNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());
		// an unknown e-mail: the server's message
		submitAndWaitForToast(password, R.id.edtEmail, "nobody@mail.example");
		assertEquals("找不到此帳戶", ShadowToast.getTextOfLatestToast());
		assertEquals(password, top(login));
		// an unknown phone: the server's message
		tap(password, R.id.btnBack);
		tap(top(login), R.id.btnForgotEmail);
		Fragment account = top(login);
		submitAndWaitForToast(account, R.id.edtPhone, "55509999");
		assertEquals("找不到此電話號碼的帳戶", ShadowToast.getTextOfLatestToast());
		assertEquals(account, top(login));
		assertEquals(1, server.getSms("55500001").size()); // only the sign-up code
	}

	static void submitAndWaitForToast(Fragment screen, int field, String text) {
		ShadowToast.reset();
		type(screen, field, text);
		tap(screen, R.id.btnSubmit);
		waitFor("the server's answer", () -> ShadowToast.getTextOfLatestToast() != null);
	}

	static String last(java.util.List<String> list) {
		return list.get(list.size() - 1);
	}

	// ---- onboarding ----

	@Test
	public void firstLoginOnboardsInCentimetresAndOpensMain() throws Exception {
		StandInServer.Member ann = member("ann@mail.example", "secret1", "55500001", false);
		FragmentActivity login = openLogin(null);
		logIn(login, "ann@mail.example", "secret1");
		waitForTop(login, TAndCActivity.class);
		tap(top(login), R.id.btnOK);
		Fragment values = top(login);
		assertTrue(values instanceof InputHealthValueFragment);
		select(values, R.id.galleryHeight, 25); // 165 cm
		select(values, R.id.galleryWeight, 121); // 121 lb
		select(values, R.id.galleryWaist, 30); // 70 cm
		select(values, R.id.galleryPad, 25); // 95 cm
		tap(values, R.id.btnNext);
		answerAll(login);
		Fragment done = top(login);
		assertTrue(done instanceof LoginFirstTimePopupActivity);
		tap(done, R.id.btnStart);
		assertTrue(login.isFinishing());
		assertEquals(MainFragmentActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		JSONObject profile = new JSONObject(ann.profile.toString());
		assertEquals(165, profile.getDouble("height"), 0.01);
		assertEquals(121 * 0.4536, profile.getDouble("weight"), 0.01);
		assertEquals(70, profile.getDouble("waist"), 0.01);
		assertEquals(95, profile.getDouble("hip"), 0.01);
		assertEquals("2", profile.getString("gender"));
		assertEquals(java.util.Arrays.asList("A11", "A22", "A33", "A41", "A52", "A63"), ann.answerIds);
		assertEquals(CommonUtillity.APP_TOKEN, prefs().getString("defaulttoken", null));
		assertTrue(prefs().getBoolean("isLogin_tag", false));
		assertTrue(prefs().getBoolean("isFirst_byapp", false));
	}

	@Test
	public void guestLoginOnboardsInInchesAndKilogramsAndOpensMain() throws Exception {
		FragmentActivity login = openLogin(null);
		tap(top(login), R.id.btnNonMemberLogin);
		String token = CommonUtillity.APP_TOKEN;
		waitFor("the guest session", () -> server.getMemberOfToken(token) != null);
		StandInServer.Member guest = server.getMemberOfToken(token);
		assertTrue(guest.guest);
		Fragment terms = top(login);
		assertTrue(terms instanceof TAndCActivity);
		tap(terms, R.id.btnOK);
		Fragment values = top(login);
		for (int unit : new int[] {R.id.btnIN, R.id.btnKG, R.id.btnCM, R.id.btnPadCM}) tap(values, unit);
		select(values, R.id.galleryHeight, 205); // 5'8.5" = 68.5 in
		select(values, R.id.galleryWeight, 205); // 60.5 kg
		select(values, R.id.galleryWaist, 28); // 28 in
		select(values, R.id.galleryPad, 38); // 38 in
		tap(values, R.id.btnNext);
		answerAll(login);
		tap(top(login), R.id.btnStart);
		assertEquals(MainFragmentActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		JSONObject profile = new JSONObject(guest.profile.toString());
		assertEquals(68.5 * 2.54, profile.getDouble("height"), 0.01);
		assertEquals(60.5, profile.getDouble("weight"), 0.01);
		assertEquals(28 * 2.54, profile.getDouble("waist"), 0.01);
		assertEquals(38 * 2.54, profile.getDouble("hip"), 0.01);
		assertEquals(6, guest.answerIds.size());
		// a guest's session is not kept for the next start
		assertNull(prefs().getString("defaulttoken", null));
		assertFalse(prefs().getBoolean("isLogin_tag", false));
	}

	static void select(Fragment screen, int galleryId, int position) {
		android.widget.Gallery gallery = (android.widget.Gallery) screen.getView().findViewById(galleryId);
		gallery.setSelection(position);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(position, gallery.getSelectedItemPosition());
	}

	// Answers the six health questions A, B, C, A, B, C and sends them
	static void answerAll(FragmentActivity login) {
		Fragment qa = top(login);
		assertTrue(qa instanceof LoginQAndAFragment);
		TextView question = (TextView) qa.getView().findViewById(R.id.txtQuestion);
		waitFor("the health questions", () -> question.getText().length() > 0);
		int[] answers = {R.id.btnAns1, R.id.btnAns2, R.id.btnAns3};
		for (int i = 0; i < 6; i++) tap(qa, answers[i % 3]);
		tap(qa, R.id.btnNext);
		waitForTop(login, LoginFirstTimePopupActivity.class);
	}
}
