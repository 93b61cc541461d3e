/*
 * Drives the help centre from the main screen's drawer under Robolectric, tapping views and idling
 * the main looper so each fragment transaction has run before anything is asserted. Help pages
 * open in the help_main container while the help screen itself sits in main, so shown() reads the
 * inner page and title() reads the outer header. A null shown() means the bare help menu is
 * showing. Intents the app starts are read back from the activity's shadow.
 */
package com.ralvador.hk.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.ralvador.hk.AppHarness;
import com.ralvador.hk.MainFragmentActivity;
import com.ralvador.hk.R;
import com.ralvador.hk.login.ProfileJobsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The help centre from the drawer (HelpMainFragment, HelpProblem, HelpStoreMapFragment)
@RunWith(RobolectricTestRunner.class)
public class HelpJobsTest extends AppHarness {

	/**
	 * Set by the test before any helper runs, since every helper reads it.
	 */
	private MainFragmentActivity main;

	// Taps a view of the screen and lets the fragment transaction run
	private void tap(int id) {
		main.findViewById(id).performClick();
		// Without idling, the fragment commit queued by the click would not have run when the next
		// assertion reads the container.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Fragment shown() {
		return main.getSupportFragmentManager().findFragmentById(R.id.help_main);
	}

	// the help screen's own title (the screens hidden under it have one too)
	private String title() {
		// Reads the main container rather than help_main, so the header belongs to the help screen
		// even while a page is stacked inside it.
		Fragment help = main.getSupportFragmentManager().findFragmentById(R.id.main);
		assertTrue(help instanceof HelpMainFragment);
		return ((TextView) help.getView().findViewById(R.id.txtTitle)).getText().toString();
	}

	private void back() {
		main.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsQuestionsStoresWithCallAndMapTermsAndDisclaimer() throws Exception {
		ProfileJobsTest.signIn(server);
		main = ProfileJobsTest.launchMain().get();
		tap(R.id.btnMenu);
		tap(R.id.btnHelpPage);
		assertEquals("幫助", title());

		// tutorial and about open nothing
		tap(R.id.layout_1);
		tap(R.id.layout_6);
		assertNull(shown());
		assertNull(shadowOf(main).getNextStartedActivity());

		tap(R.id.layout_2);
		assertEquals("常見問題", title());
		assertTrue(texts(shown().getView()).contains("常見問題"));
		back();
		assertNull(shown());

		tap(R.id.layout_3);
		assertEquals("Smart Health 活動商戶資料", title());
		tap(R.id.shop_phone_tv_3);
		// getNextStartedActivity takes the recorded intent off the queue, so the later map check
		// sees only what the map button started.
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:20000002", call.getDataString());
		tap(R.id.shop_position_tv_4);
		assertTrue(shown() instanceof HelpStoreMapFragment);
		assertEquals("22.277217, 114.164339", ((TextView) main.findViewById(R.id.txtLocation)).getText().toString());
		tap(R.id.btnOpenMap);
		Intent map = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals("geo:22.277217,114.164339?q=22.277217,114.164339", map.getDataString());
		back();
		// The first back pops only the map and leaves the store list showing; the second back
		// returns to the bare help menu.
		assertTrue(shown() instanceof HelpProblem && shown().isVisible());
		back();

		tap(R.id.layout_4);
		assertEquals("使用條款", title());
		assertTrue(texts(shown().getView()).contains("使用條款"));
		back();
		tap(R.id.layout_5);
		assertEquals("免責聲明", title());
		assertTrue(texts(shown().getView()).contains("免責聲明"));
	}
}
