/*
 * Starts SplashActivity under Robolectric and checks where it goes next: the login activity when
 * no token is saved, the main screen when one is, and an update dialog when the server reports a
 * newer version. launch waits until the splash either finishes or shows a dialog other than its
 * progress dialog, because both outcomes arrive asynchronously. The saved token and login flag are
 * written into prefs before launch. The dialog tests press its buttons and back key directly.
 */
package com.ralvador.hk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.ralvador.hk.AppHarness;
import com.ralvador.hk.LoginFragmentActivity;
import com.ralvador.hk.MainFragmentActivity;
import com.ralvador.hk.R;
import com.ralvador.hk.taker.CommonUtillity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

// The launch: SplashActivity checks the version, then opens login or the main screen
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppHarness {

	private Activity launch() {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The progress dialog is excluded because it is showing while the version check is still
		// running. Since && binds tighter than ||, the two dialog conditions are grouped together.
		waitFor("the splash to move on", () -> splash.isFinishing() || ShadowDialog.getLatestDialog() != null
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		return splash;
	}

	@Test
	public void withoutSavedTokenOpensLogin() {
		Activity next = follow(launch());
		assertEquals(LoginFragmentActivity.class, next.getClass());
		assertTrue(((FragmentActivity) next).getSupportFragmentManager().findFragmentById(R.id.mainLogin) instanceof LoginFragment);
	}

	@Test
	public void withSavedTokenOpensMain() {
		// commit writes synchronously, so both values are in place before the splash reads them on
		// start.
		prefs().edit().putString("defaulttoken", "t1").putBoolean("isLogin_tag", true).commit();
		Intent next = shadowOf(launch()).getNextStartedActivity();
		assertEquals(MainFragmentActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("t1", CommonUtillity.APP_TOKEN);
	}

	@Test
	public void forcedUpdateShowsDialogThatOpensTheDownload() {
		// The true flag makes the update forced, which is why the later restart must leave the
		// splash open rather than let the app continue.
		server.setAppVersion("9.9", true);
		Activity splash = launch();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = shadowOf(splash).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://app.example/app/download/download.html", view.getDataString());
		// back without updating: asked again, the app not entered
		ReflectionHelpers.callInstanceMethod(splash, "onRestart");
		assertTrue(dialog.isShowing());
		assertFalse(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void backKeepsTheUpdateOfferUntilAnswered() {
		server.setAppVersion("9.9", false);
		Activity splash = launch();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Back leaves the offer showing. For this non-forced update, only the negative button
		// moves on, and it finishes the splash.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
	}
}
