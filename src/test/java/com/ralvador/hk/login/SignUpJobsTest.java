/*
 * Robolectric tests of sign-up from the login screen and the SMS code that activates the new
 * member, run against the harness's StandInServer. The signUp helper fills and submits the sign-up
 * form and waits for the code screen; most tests start from there. Some tests then type a code and
 * check the member's state on the server, the app's token and the saved preferences, or that
 * refused codes leave everything as it was. The last test checks that a Facebook sign-up prefills
 * the form from the signed-in profile.
 */
package com.ralvador.hk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralvador.hk.AppController;
import com.ralvador.hk.R;
import com.ralvador.hk.taker.CommonUtillity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StandInServer;

// Sign up, then the SMS code; the Facebook sign-up form
@RunWith(RobolectricTestRunner.class)
public class SignUpJobsTest extends LoginHarness {

	// Fills the sign-up form from the login screen and sends it; returns on the SMS code screen
	static Fragment signUp(FragmentActivity login, String email, String password, String phone) {
		// top(login) is the fragment currently shown; the login screen's sign-up button replaces
		// it with the form.
		tap(top(login), R.id.btnSignUp);
		Fragment form = top(login);
		assertTrue(form instanceof CreateNDAccountFragment);
		type(form, R.id.edtName, "Dora Lee");
		type(form, R.id.edtEmail, email);
		type(form, R.id.edtPW, password);
		type(form, R.id.edtConfirmPW, password);
		type(form, R.id.edtPhone, phone);
		type(form, R.id.edtYear, "1985");
		// The month is typed zero-padded, as "02".
		type(form, R.id.edtMonth, "02");
		type(form, R.id.edtDay, "14");
		// Choosing female is what the server later stores as "F".
		tap(form, R.id.rbFemale);
		tap(form, R.id.cbAgree);
		tap(form, R.id.btnSubmit);
		// Submitting goes through the server, so the code screen appears only after its answer.
		waitForTop(login, VerificationCodeFragment.class);
		return top(login);
	}

	@Test
	public void signUpThenSmsCodeLogsInAndStartsOnboarding() throws Exception {
		FragmentActivity login = openLogin(null);
		Fragment verify = signUp(login, "dora@mail.example", "secret3", "55500003");
		StandInServer.Member dora = server.getMember("dora@mail.example");
		// The member exists from the moment of sign-up, but stays inactive until its code is
		// given.
		assertFalse(dora.active);
		assertEquals("F", dora.gender);
		assertEquals("1985", dora.dobYear);
		assertTrue(texts(verify.getView()).contains("驗證碼已發送至 55500003"));
		String sms = server.getSms("55500003").get(0);
		// The code is the last six characters of the first SMS sent to that phone.
		type(verify, R.id.edtCode, sms.substring(sms.length() - 6));
		tap(verify, R.id.btnOK);
		waitForTop(login, TAndCActivity.class);
		assertTrue(dora.active);
		// The token the app now holds belongs to the new member on the server.
		assertEquals(dora, server.getMemberOfToken(CommonUtillity.APP_TOKEN));
		// The gender arrives with a later member-info request, so the test waits for it; "F" is
		// kept as "2".
		waitFor("the member info (57)", () -> !CommonUtillity.gender.isEmpty());
		assertEquals("2", CommonUtillity.gender);
		assertTrue(CommonUtillity.isLogin && CommonUtillity.isLoginUser);
		// Logging in through the SMS code saves no token in the preferences.
		assertNull(prefs().getString("defaulttoken", null));
	}

	@Test
	public void wrongOrEmptySmsCodeIsRefused() throws Exception {
		FragmentActivity login = openLogin(null);
		Fragment verify = signUp(login, "dora@mail.example", "secret3", "55500003");
		String code = server.getActivationCode("dora@mail.example");
		List<String> answered = new CopyOnWriteArrayList<>();
		AppController.getInstance().getRequestQueue().addRequestFinishedListener(request -> answered.add(request.getUrl()));
		// The first try is sure to be wrong (111111 if the real code is 000000, else 000000); the
		// second is empty.
		for (String typed : new String[] {code.equals("000000") ? "111111" : "000000", ""}) {
			type(verify, R.id.edtCode, typed);
			tap(verify, R.id.btnOK);
			// A loading dialog shows first; the refusal is the next dialog, which is not a
			// ProgressDialog.
			waitFor("the refusal", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals("驗證碼不正確", shadowOf(dialog).getMessage().toString());
			assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
			dialog.dismiss();
		}
		// the server refused it: the member is still waiting for its code
		assertEquals(1, answered.stream().filter(url -> url.contains("FWAPIHandler=55")).count());
		assertFalse(server.getMember("dora@mail.example").active);
		// The code screen stays on top, so the member can try again.
		assertEquals(verify, top(login));
	}

	@Test
	public void smsCodeOfAnEmailWithPlusLogsIn() throws Exception {
		FragmentActivity login = openLogin(null);
		Fragment verify = signUp(login, "dora+hk@mail.example", "secret3", "55500003");
		// A plus has to reach the server encoded, since a raw plus in form encoding reads as a
		// space.
		type(verify, R.id.edtCode, server.getActivationCode("dora+hk@mail.example"));
		tap(verify, R.id.btnOK);
		waitForTop(login, TAndCActivity.class);
		assertTrue(server.getMember("dora+hk@mail.example").active);
	}

	@Test
	public void facebookSignUpPrefillsTheFormFromTheProfile() throws Exception {
		// The Facebook profile signed in here gives the name, birthday and gender checked below;
		// only its id and email are set by this call.
		signInToFacebook("fb300", "carol@fb.example");
		FragmentActivity login = openLogin(null);
		tap(top(login), R.id.btnSignUp_byFace);
		waitForTop(login, CreateNDAccountFragment.class);
		View form = top(login).getView();
		assertEquals("Bob Chan", ((TextView) form.findViewById(R.id.edtName)).getText().toString());
		assertEquals("carol@fb.example", ((TextView) form.findViewById(R.id.edtEmail)).getText().toString());
		assertEquals("1990", ((TextView) form.findViewById(R.id.edtYear)).getText().toString());
		// The birthday month is prefilled zero-padded, as "05".
		assertEquals("05", ((TextView) form.findViewById(R.id.edtMonth)).getText().toString());
		assertEquals("11", ((TextView) form.findViewById(R.id.edtDay)).getText().toString());
		assertTrue(((RadioButton) form.findViewById(R.id.rbMale)).isChecked());
	}
}
