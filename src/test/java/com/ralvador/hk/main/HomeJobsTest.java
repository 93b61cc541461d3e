/*
 * Robolectric tests of the member's home screen, launched through MemberHome against its
 * StandInServer. Each test first sets the server and preferences (a chosen plan, tips, a later
 * visit or an expired token) and only then launches the app. The tests click the home's buttons
 * and read the views the app fills from server answers: the indexes, the tip, the diet title and
 * the per-period supplement lists. They also check what the server keeps after a supplement is
 * ticked. The private helpers find whichever plan list is shown and lay it out so its rows exist,
 * and they read texts and the resource ids of drawables.
 */
package com.ralvador.hk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvador.hk.LoginFragmentActivity;
import com.ralvador.hk.MainFragmentActivity;
import com.ralvador.hk.R;
import com.ralvador.hk.healthblind.HealthBlindFragment;
import com.ralvador.hk.product.ProductSuggestDetailFragment;
import com.ralvador.hk.solution.SolutionMainFragment;
import com.ralvador.hk.taker.CommonUtillity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

// The home screen: the dashboard and logging a supplement intake
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest extends MemberHome {

	@Test
	public void dashboardShowsTheMembersIndexesTipDietAndPlan() throws Exception {
		// Today's date type selects both the tips below and the diet title that the home must
		// show.
		int today = CommonUtillity.getTodayType();
		// today's tips: one for the member's body-fat level (3), one for another level
		server.setReference("tips", "[{tipsType:'1',list:[{description:'<p>Fat tip</p>',dateType:'" + today + "',indicatorLevel:'3',indicatorType:'1'},"
				+ "{description:'<p>Other tip</p>',dateType:'" + today + "',indicatorLevel:'2',indicatorType:'2'}]}]");
		// Without this, a first visit jumps straight to the health report, as the second test
		// shows.
		notFirstVisit();
		// Plan 1 has doses in the morning, afternoon and night.
		choosePlan(1);
		MainFragmentActivity main = launch();
		View home = homeLoaded(main);
		// Of the two tips, only the one matching the member's body-fat level shows, without its
		// HTML tags.
		waitFor("the tip", () -> text(home, R.id.txtTip).equals("Fat tip"));
		assertEquals("25", text(home, R.id.txtPercentFat));
		assertEquals("100", text(home, R.id.txtPercentEnerg));
		assertEquals("100", text(home, R.id.txtPercentSkin));
		// The body-fat value of 25 comes with the red point, and both values of 100 with green.
		assertEquals(R.drawable.health_point_red, image(home, R.id.imgPercentFat));
		assertEquals(R.drawable.health_point_green, image(home, R.id.imgPercentEnerg));
		assertEquals(R.drawable.health_point_green, image(home, R.id.imgPercentSkin));
		assertEquals(dietTitle(today), text(home, R.id.txtCup));
		// the plan by time of day
		home.findViewById(R.id.btnMorning).performClick();
		// Each period button shows its own list, with each row giving the dose, its unit and the
		// supplement.
		assertEquals(List.of("2", "粒", "纖體膠囊"), texts(shownList(home)));
		home.findViewById(R.id.btnAfternoon).performClick();
		assertEquals(List.of("1", "杯", "纖維飲品"), texts(shownList(home)));
		home.findViewById(R.id.btnNight).performClick();
		assertEquals(List.of("2", "粒", "纖體膠囊"), texts(shownList(home)));
		// details: the products of the night's plan
		home.findViewById(R.id.btnDetails).performClick();
		// The details page loads the plan's products from the server, so the test waits for it.
		waitFor("the plan's products", () -> details(main) != null);
		List<String> details = details(main);
		assertEquals(List.of("晚上组合", "纖體膠囊", "HK$280"), details.subList(0, 3));
		// back, then the afternoon's details: its products alone
		main.getSupportFragmentManager().popBackStackImmediate();
		home.findViewById(R.id.btnAfternoon).performClick();
		home.findViewById(R.id.btnDetails).performClick();
		// The night page's texts are kept in details; waiting for different texts avoids reading
		// that old page again.
		waitFor("the afternoon's products", () -> details(main) != null && !details.equals(details(main)));
		assertEquals(List.of("下午组合", "纖維飲品", "HK$180"), details(main).subList(0, 3));
		assertFalse(details(main).contains("纖體膠囊"));
	}

	// The texts of the details page of a plan's products, when it is shown
	private static List<String> details(MainFragmentActivity main) {
		Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.main_smart_health);
		return page instanceof ProductSuggestDetailFragment && page.getView() != null ? texts(page.getView()) : null;
	}

	@Test
	public void firstVisitJumpsToTheReportAndTheHomeButtonsOpenReportTabsAndPlans() {
		MainFragmentActivity main = launch();
		// A first visit opens the report on its first tab.
		waitFor("the report", () -> shown(main) instanceof HealthBlindFragment);
		assertEquals(0, tab(shown(main)));
		// The flag is read with true as its default, so a missing flag would fail here too: the
		// app must store false.
		assertFalse(prefs().getBoolean(CommonUtillity.isFirstLoginTag, true));
		// home again: no jump now, and without a chosen plan it invites to choose one
		main.findViewById(R.id.btnTab1).performClick();
		View home = homeLoaded(main);
		// With no plan chosen, the invitation shows and the plan data stays hidden.
		assertEquals(View.VISIBLE, home.findViewById(R.id.layout_select_plan).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.layout_showData).getVisibility());
		// Each index button opens the report on the tab paired with it here.
		int[][] buttons = {{R.id.btnMyFat, 1}, {R.id.btnMyEnergy, 2}, {R.id.btnMySkinType, 3}};
		for (int[] button : buttons) {
			home.findViewById(button[0]).performClick();
			// Running the main looper lets the fragment transaction from the click take place.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(shown(main) instanceof HealthBlindFragment);
			assertEquals(button[1], tab(shown(main)));
			// Popping back returns to the same home view before the next button is clicked.
			main.getSupportFragmentManager().popBackStackImmediate();
		}
		home.findViewById(R.id.layout_select_plan).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(main) instanceof SolutionMainFragment);
		assertEquals(0, tab(shown(main)));
	}

	@Test
	public void tickingASupplementLogsTheIntakeOfItsTimeOfDay() throws Exception {
		notFirstVisit();
		choosePlan(1);
		View home = homeLoaded(launch());
		home.findViewById(R.id.btnNight).performClick();
		// The first row's checkbox of the list for the period now shown.
		ImageView night = checkbox(home);
		assertEquals(R.drawable.homepage_icon_select_off, image(night));
		night.performClick();
		// The icon turns on only after the server accepts the intake.
		waitFor("the intake to show done", () -> image(night) == R.drawable.homepage_icon_select_on);
		assertEquals("已記錄", ShadowToast.getTextOfLatestToast());
		// the server keeps the night dose taken, not the morning dose of the same supplement
		JSONArray periods = wcf("/Get/Home/SupplementPlan", new JSONObject()).getJSONObject("response").getJSONObject("data")
				.getJSONArray("dosagePeriodList");
		assertEquals("true", periods.getJSONObject(2).getJSONArray("supplementList").getJSONObject(0).getString("isFinished"));
		assertEquals("false", periods.getJSONObject(0).getJSONArray("supplementList").getJSONObject(0).getString("isFinished"));
		// A logged dose can't be ticked again.
		assertFalse(night.hasOnClickListeners());
		// the plan changed meanwhile: the server refuses the morning dose, which stays to be done
		wcf("/Update/Solutions", new JSONObject().put("indicatorCatId", "1").put("supplementComboList",
				new JSONArray().put(new JSONObject().put("supplementId", "S3"))));
		home.findViewById(R.id.btnMorning).performClick();
		ImageView morning = checkbox(home);
		morning.performClick();
		// The dialog shown right after the click is the loading dialog; its closing marks the
		// server's answer.
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor("the refusal", () -> !loading.isShowing());
		assertEquals(R.drawable.homepage_icon_select_off, image(morning));
		// A refused dose stays off and can be ticked again.
		assertTrue(morning.hasOnClickListeners());
	}

	@Test
	public void aPlanTakenOnlyAtNightIsShownAndLoggedForTheNight() throws Exception {
		notFirstVisit();
		// Plan 3 has a dose only at night.
		choosePlan(3);
		View home = homeLoaded(launch());
		home.findViewById(R.id.btnMorning).performClick();
		// The morning list has no rows, even after shownList has laid it out.
		assertEquals(0, shownList(home).getChildCount());
		home.findViewById(R.id.btnNight).performClick();
		assertEquals(List.of("1", "粒", "水潤膠原"), texts(shownList(home)));
		ImageView night = checkbox(home);
		night.performClick();
		waitFor("the intake to show done", () -> image(night) == R.drawable.homepage_icon_select_on);
		assertEquals("true", wcf("/Get/Home/SupplementPlan", new JSONObject()).getJSONObject("response").getJSONObject("data")
				.getJSONArray("dosagePeriodList").getJSONObject(2).getJSONArray("supplementList").getJSONObject(0).getString("isFinished"));
	}

	@Test
	public void anExpiredSessionSendsTheMemberToLogin() {
		notFirstVisit();
		// A token the server doesn't accept.
		prefs().edit().putString("defaulttoken", "expired").commit();
		MainFragmentActivity main = launch();
		// The main screen gives up, opens the login screen and finishes.
		waitFor("the way out", main::isFinishing);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginFragmentActivity.class.getName(), next.getComponent().getClassName());
		// The stale token is removed from the preferences, and the app's token is cleared.
		assertFalse(prefs().contains("defaulttoken"));
		assertEquals("", CommonUtillity.APP_TOKEN);
	}

	private static ImageView checkbox(View home) {
		return shownList(home).getChildAt(0).findViewById(R.id.iv_checkbox);
	}

	/**
	 * Looks through the server's diet tips for the one of the given date type; returns null when
	 * none matches.
	 */
	private String dietTitle(int dateType) throws Exception {
		JSONArray diet = wcf("/Get/DietTips", new JSONObject()).getJSONObject("response").getJSONArray("data");
		for (int i = 0; i < diet.length(); i++)
			if (diet.getJSONObject(i).getInt("dateType") == dateType) return diet.getJSONObject(i).getString("title");
		return null;
	}

	/**
	 * Only one of the three period lists is visible at a time; a ListView makes its rows only once
	 * measured and laid out, here within 1000 by 1000.
	 */
	private static ListView shownList(View home) {
		for (int id : new int[] {R.id.lv_main1, R.id.lv_main2, R.id.lv_main3}) {
			ListView list = home.findViewById(id);
			if (list.getVisibility() == View.VISIBLE) {
				list.measure(0, 0);
				list.layout(0, 0, 1000, 1000);
				return list;
			}
		}
		// Fails the test when no list is visible.
		throw new AssertionError("no plan list shown");
	}

	private static String text(View root, int id) {
		// Trimmed, so padding whitespace in the views does not affect comparisons.
		return ((TextView) root.findViewById(id)).getText().toString().trim();
	}

	private static int image(View root, int id) {
		return image((ImageView) root.findViewById(id));
	}

	private static int image(ImageView view) {
		// The resource id the shown drawable was made from, which tells the on and off icons
		// apart.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}
}
