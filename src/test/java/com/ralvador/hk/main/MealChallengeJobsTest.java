package com.ralvador.hk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.ralvador.hk.MainFragmentActivity;
import com.ralvador.hk.R;
import com.ralvador.hk.taker.CommonUtillity;
import com.ralvador.hk.treatment.ActivityTreatmentMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// Job 5: the meal challenge from the home screen: diet plan by day, meal orders, share and reserve
@RunWith(RobolectricTestRunner.class)
public class MealChallengeJobsTest extends MemberHome {

	private MainFragmentActivity main;

	@Before
	public void notFirstVisit() {
		prefs().edit().putBoolean(CommonUtillity.isFirstLoginTag, false).commit();
		ShareDialog.lastShared = null;
	}

	// Starts the app and opens the meal challenge from the home screen once it shows today's diet
	private View challenge(String todaysDiet) {
		main = launch();
		View home = homeLoaded(main);
		waitFor("today's diet", () -> text(home, R.id.txtCup).equals(todaysDiet));
		home.findViewById(R.id.lvChallenge).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(main) instanceof MenuChallengeFragment);
		return shown(main).getView();
	}

	@Test
	public void dietPlanShowsTodayFirstAndStepsThroughTheDays() {
		int today = CommonUtillity.getTodayType(), next = today % 7 + 1, after = next % 7 + 1;
		// this week's tips, published with today first
		server.setReference("dietTips", "[" + tip(today, "Today's dish") + "," + tip(next, "Next dish") + "," + tip(after, "Last dish") + "]");
		View challenge = challenge("Today's dish");
		waitFor("the diet page", () -> text(challenge, R.id.tx_title).equals("Today's dish"));
		assertEquals("About Today's dish", text(challenge, R.id.tx_description));
		assertEquals(weekday(today), dateOfPage(challenge));
		challenge.findViewById(R.id.iv_left).performClick();
		assertEquals("Today's dish", text(challenge, R.id.tx_title));
		challenge.findViewById(R.id.iv_right).performClick();
		challenge.findViewById(R.id.iv_right).performClick();
		challenge.findViewById(R.id.iv_right).performClick();
		assertEquals("Last dish", text(challenge, R.id.tx_title));
		assertEquals(weekday(after), dateOfPage(challenge));
		challenge.findViewById(R.id.iv_left).performClick();
		assertEquals("Next dish", text(challenge, R.id.tx_title));
		assertEquals(weekday(next), dateOfPage(challenge));
		// new tips published in another order: the next start of the app follows them
		server.setReference("dietTips", "[" + tip(after, "New last") + "," + tip(today, "New today") + "," + tip(next, "New next") + "]");
		View again = challenge("New today");
		assertEquals("New today", text(again, R.id.tx_title));
		assertEquals(weekday(today), dateOfPage(again));
		again.findViewById(R.id.iv_left).performClick();
		assertEquals(weekday(after), dateOfPage(again));
	}

	private static String tip(int dateType, String title) {
		return "{dateType:" + dateType + ",title:\"" + title + "\",description:\"<p>About " + title + "</p>\",mediaLib:'diet1'}";
	}

	private static String weekday(int dateType) {
		return new DateFormatSymbols(Locale.TRADITIONAL_CHINESE).getWeekdays()[dateType];
	}

	// The date label of the diet page shown
	private String dateOfPage(View challenge) {
		ViewPager days = challenge.findViewById(R.id.vp_diet);
		Fragment page = (Fragment) days.getAdapter().instantiateItem(days, days.getCurrentItem());
		return text(page.getView(), R.id.tx_date);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString().trim();
	}
}
