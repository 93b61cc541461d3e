/*
 * Drives the drawer's settings screen for a signed-in member and checks what the server keeps of
 * the member's four notification flags after each save. openSettings signs in through the profile
 * tests' helpers, opens the drawer and then the settings page, and waits until the save control
 * exists. save taps that control and waits both for the server's copy and for the progress dialog
 * to close.
 */
package com.ralvador.hk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.support.v4.app.FragmentActivity;

import com.ralvador.hk.AppHarness;
import com.ralvador.hk.R;
import com.ralvador.hk.login.ProfileJobsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import stubserver.StandInServer;

// Notification settings from the drawer (SettingsFragment, /Update/Member)
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends AppHarness {

	private Activity openSettings() throws Exception {
		ProfileJobsTest.signIn(server);
		Activity main = ProfileJobsTest.launchMain().get();
		main.findViewById(R.id.btnMenu).performClick();
		main.findViewById(R.id.btnSettingsPage).performClick();
		waitFor("the settings", () -> ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.main) instanceof SettingsFragment
				&& main.findViewById(R.id.relativeLayout36) != null);
		return main;
	}

	private void save(Activity main, StandInServer.Member m, int expected) {
		main.findViewById(R.id.relativeLayout36).performClick();
		// The member's map is read while holding the server's monitor, and the dialog check stops
		// the next step from starting while the save is still in flight.
		waitFor("the server to keep the settings", () -> {
			synchronized (server) {
				return m.notifications.size() == expected && !ShadowDialog.getLatestDialog().isShowing();
			}
		});
	}

	@Test
	public void savesTheFourSwitchesForTheMember() throws Exception {
		Activity main = openSettings();
		StandInServer.Member m = server.getMember(ProfileJobsTest.EMAIL);
		// saved before a switch was touched: an empty list, nothing kept
		save(main, m, 0);
		// Even an empty save shows a progress dialog while it runs.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		main.findViewById(R.id.btnDailyAlert).performClick();
		main.findViewById(R.id.imageButton2).performClick();
		// Two switches turned on give four entries, because every flag is sent on each save and
		// the untouched ones go as false.
		save(main, m, 4);
		assertEquals(Map.of("dailyMedicamentPrompt", "true", "medicationBuyingPrompt", "false", "dailyFoodPrompt", "true",
				"dailyTargetProgressPrompt", "false"), m.notifications);

		// switching one back off sends all four again with its new value
		main.findViewById(R.id.btnDailyAlert).performClick();
		main.findViewById(R.id.relativeLayout36).performClick();
		waitFor("the change", () -> {
			synchronized (server) {
				return "false".equals(m.notifications.get("dailyMedicamentPrompt"));
			}
		});
		assertEquals("true", m.notifications.get("dailyFoodPrompt"));
		// The bottom bar stays hidden while the settings are shown.
		assertFalse(main.findViewById(R.id.bottombar).isShown());
	}
}
