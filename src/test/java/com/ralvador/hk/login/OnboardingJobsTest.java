/*
 * Walks a new member and a guest through the onboarding screens inside the login activity: terms,
 * body values picked from galleries, six health questions, then the welcome screen. It then checks
 * what the server stored. Body values are set by gallery position, and the stored profile JSON is
 * compared in centimetres and kilograms within 0.01. A third test runs under a German locale with
 * the server stopped, to check that the question screen survives a failed load. select and
 * answerAll are the steps shared by the tests.
 */
package com.ralvador.hk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Gallery;
import android.widget.TextView;

import com.ralvador.hk.MainFragmentActivity;
import com.ralvador.hk.R;
import com.ralvador.hk.taker.CommonUtillity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Locale;

import stubserver.StandInServer;

// First-time onboarding: terms, body values in either unit, health questions, welcome, main screen; the guest login leads there too
@RunWith(RobolectricTestRunner.class)
public class OnboardingJobsTest extends LoginHarness {

	@Test
	public void firstLoginOnboardsInCentimetresAndOpensMain() throws Exception {
		// false leaves the member without a body profile, so logging in leads into onboarding.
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
		// skipping through the questions is refused at the end, and nothing is sent
		Fragment qa = top(login);
		TextView question = (TextView) qa.getView().findViewById(R.id.txtQuestion);
		waitFor("the health questions", () -> question.getText().length() > 0);
		for (int i = 0; i < 6; i++) tap(qa, R.id.btnNext);
		assertEquals("請完成所有問題", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		ShadowDialog.getLatestDialog().dismiss();
		// Five steps back return to the first question, which answerAll expects to start from.
		for (int i = 0; i < 5; i++) tap(qa, R.id.btnPrevious);
		assertEquals("你每星期運動多少次？", question.getText().toString());
		assertEquals("A. 很少或沒有", ((TextView) qa.getView().findViewById(R.id.btnAns1)).getText().toString());
		answerAll(login);
		// The profile is stored when the answers are sent, before the start button is tapped.
		assertNotNull(ann.profile);
		Fragment done = top(login);
		assertTrue(done instanceof LoginFirstTimePopupActivity);
		tap(done, R.id.btnStart);
		assertTrue(login.isFinishing());
		assertEquals(MainFragmentActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		JSONObject profile = new JSONObject(ann.profile.toString());
		assertEquals(165, profile.getDouble("height"), 0.01);
		// The weight gallery was in pounds: 121 × 0.4536 ≈ 54.89 kg is what the server holds.
		assertEquals(121 * 0.4536, profile.getDouble("weight"), 0.01);
		assertEquals(70, profile.getDouble("waist"), 0.01);
		assertEquals(95, profile.getDouble("hip"), 0.01);
		assertEquals("2", profile.getString("gender"));
		// The ids follow the answers given: questions 1 to 6 with choices 1, 2, 3, 1, 2, 3 give
		// A11 through A63.
		assertEquals(Arrays.asList("A11", "A22", "A33", "A41", "A52", "A63"), ann.answerIds);
		assertEquals(CommonUtillity.APP_TOKEN, prefs().getString("defaulttoken", null));
		assertTrue(prefs().getBoolean("isLogin_tag", false));
		// isFirst_byapp is set once onboarding completes.
		assertTrue(prefs().getBoolean("isFirst_byapp", false));
	}

	@Test
	public void guestLoginOnboardsInInchesAndKilogramsAndOpensMain() throws Exception {
		FragmentActivity login = openLogin(null);
		tap(top(login), R.id.btnNonMemberLogin);
		// The token is read right after the tap, before the server knows the session, so the wait
		// polls the server for it.
		String token = CommonUtillity.APP_TOKEN;
		waitFor("the guest session", () -> server.getMemberOfToken(token) != null);
		StandInServer.Member guest = server.getMemberOfToken(token);
		assertTrue(guest.guest);
		Fragment terms = top(login);
		assertTrue(terms instanceof TAndCActivity);
		tap(terms, R.id.btnOK);
		Fragment values = top(login);
		// Units are switched before the values are picked, because each gallery position is read
		// in the unit then chosen. The expected values show height, waist and hip in inches and
		// weight in kilograms.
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
		// 68.5 in × 2.54 = 173.99 cm.
		assertEquals(68.5 * 2.54, profile.getDouble("height"), 0.01);
		assertEquals(60.5, profile.getDouble("weight"), 0.01);
		assertEquals(28 * 2.54, profile.getDouble("waist"), 0.01);
		// 38 in × 2.54 = 96.52 cm. The waist works the same way: 28 × 2.54 = 71.12.
		assertEquals(38 * 2.54, profile.getDouble("hip"), 0.01);
		assertEquals(6, guest.answerIds.size());
		// a guest's session is not kept for the next start
		assertNull(prefs().getString("defaulttoken", null));
		assertFalse(prefs().getBoolean("isLogin_tag", false));
	}

	@Test
	public void commaDecimalsThenQuestionsThatFailToLoad() throws Exception {
		// The default locale is JVM-wide, so the finally block restores US for the tests that run
		// after this one.
		Locale.setDefault(Locale.GERMANY); // a comma for the decimal point
		try {
			FragmentActivity login = openLogin(null);
			tap(top(login), R.id.btnNonMemberLogin);
			waitForTop(login, TAndCActivity.class);
			tap(top(login), R.id.btnOK);
			Fragment values = top(login);
			for (int unit : new int[] {R.id.btnIN, R.id.btnKG}) tap(values, unit);
			select(values, R.id.galleryHeight, 205); // 68.5 in
			select(values, R.id.galleryWeight, 205); // 60.5 kg
			// The server is stopped just before Next, so the question request is the one that
			// fails.
			server.stop(); // the questions fail to load
			tap(values, R.id.btnNext);
			Fragment qa = top(login);
			waitFor("the failure", () -> "請求失敗請重試".equals(ShadowToast.getTextOfLatestToast()));
			// With no question loaded, an answer tap must neither move on nor throw.
			tap(qa, R.id.btnAns1); // nothing to answer yet
			assertEquals(qa, top(login));
		} finally {
			Locale.setDefault(Locale.US);
		}
	}

	static void select(Fragment screen, int galleryId, int position) {
		Gallery gallery = (Gallery) screen.getView().findViewById(galleryId);
		// setSelection takes a gallery position, not a value. The assertion below confirms the
		// gallery actually took that position.
		gallery.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(position, gallery.getSelectedItemPosition());
	}

	// Answers the six health questions A, B, C, A, B, C and sends them
	static void answerAll(FragmentActivity login) {
		Fragment qa = top(login);
		assertTrue(qa instanceof LoginQAndAFragment);
		TextView question = (TextView) qa.getView().findViewById(R.id.txtQuestion);
		// The questions arrive from the server, so the wait ends once the first question's text is
		// shown.
		waitFor("the health questions", () -> question.getText().length() > 0);
		int[] answers = {R.id.btnAns1, R.id.btnAns2, R.id.btnAns3};
		for (int i = 0; i < 6; i++) tap(qa, answers[i % 3]);
		// A single Next follows the six answers, so the answer taps themselves step through the
		// questions. Next then sends the answers, and the welcome screen shows once the server
		// replies.
		tap(qa, R.id.btnNext);
		waitForTop(login, LoginFirstTimePopupActivity.class);
	}
}
