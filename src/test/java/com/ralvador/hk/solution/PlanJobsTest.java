package com.ralvador.hk.solution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.ralvador.hk.AppController;
import com.ralvador.hk.MainFragmentActivity;
import com.ralvador.hk.R;
import com.ralvador.hk.cart.CartMainFragment;
import com.ralvador.hk.dbdata.CartItem;
import com.ralvador.hk.dbdata.Database;
import com.ralvador.hk.main.MainFragment;
import com.ralvador.hk.taker.CommonUtillity;
import com.ralvador.hk.treatment.ActivityTreatmentMain;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

// Choose or update a plan (SolutionMainFragment's weight, energy and skin pages)
@RunWith(RobolectricTestRunner.class)
public class PlanJobsTest extends MemberHarness {

	/**
	 * Taps the third bottom tab and waits until fragment() finds a SolutionMainFragment. When
	 * replaced pagers leave several of them added, the one returned is the visible one. Tests call
	 * it again after another screen has taken over.
	 */
	private SolutionMainFragment plans(MainFragmentActivity main) {
		main.findViewById(R.id.btnTab3).performClick();
		waitFor("the plans", () -> fragment(main, SolutionMainFragment.class) != null);
		return fragment(main, SolutionMainFragment.class);
	}

	// A plan chosen earlier, as the plan pages send it
	private void choose(int category, String kol, String... supplements) throws Exception {
		// Builds one supplementComboList entry per id, in the order given. The request goes
		// straight to /Update/Solutions under the member's token, so member or account must run
		// first to set token.
		JSONArray combo = new JSONArray();
		for (String s : supplements) combo.put(new JSONObject().put("supplementId", s));
		wcf("/Update/Solutions", new JSONObject().put("apikey", 123).put("FWtoken", token).put("data", new JSONObject()
				.put("indicatorCatId", category).put("KOLRecommends", new JSONArray().put(kol)).put("supplementComboList", combo)));
	}

	// The last plan choice sent to analytics (custom dimension 6)
	private static String joined() {
		// Goes through every hit in order and keeps the last one that carries &cd6, so a later
		// choice overwrites an earlier one. Returns null if no choice was tracked.
		String joined = null;
		for (Map<String, String> hit : AppController.getInstance().getTracker().getHits())
			if (hit.containsKey("&cd6")) joined = hit.get("&cd6");
		return joined;
	}

	/**
	 * Tapping select on the body-fat page and answering no fills the cart with the combo and its
	 * products in order S1, S2. It also records combo C2 on the server and hides the select
	 * button.
	 */
	@Test
	public void choosePlanThenNoPutsTheComboInTheCartAndOpensIt() throws Exception {
		member("165", "70", "85", "95"); // body fat level 3
		MainFragmentActivity main = launch();
		plans(main);
		Body_fat_schemeFragment page = waitShown(main, Body_fat_schemeFragment.class, "HK460.0");
		String shown = String.join("|", texts(page.getView()));
		// The whole joined text is the assertion message, so a failure shows what the page really
		// displayed.
		assertTrue(shown, shown.contains("體脂改善組合|纖體膠囊|HK460.0") && shown.contains("全麥多士配雞蛋") && shown.contains("緩步跑"));
		click(page, R.id.tx_select_scheme_method);
		Dialog join = waitDialog();
		assertEquals("你是否已在服用建議的保健產品？|否|是", texts(join));
		join.findViewById(R.id.btn_cancel).performClick();
		waitFor("the cart", () -> fragment(main, CartMainFragment.class) != null && fragment(main, CartMainFragment.class).isVisible());
		// Only cart rows whose type column is 1 are read; the test expects exactly one, the combo.
		List<Database> cart = Database.getDatas(main, CartItem.class, "type", 1);
		assertEquals(1, cart.size());
		CartItem combo = (CartItem) cart.get(0);
		assertEquals("體脂改善組合", combo.name);
		// The combo keeps its products as a JSON string, so parsing it checks both the ids and
		// their order.
		JSONArray products = new JSONArray(combo.groupJsonArray);
		assertEquals("S1", products.getJSONObject(0).getString("id2"));
		assertEquals("S2", products.getJSONObject(1).getString("id2"));
		// Read from the server rather than the app, which proves the choice was actually sent.
		JSONArray selected = solutions().getJSONArray("selectedList");
		assertEquals(1, selected.length());
		assertEquals("C2", selected.getJSONObject(0).getString("supplementComboId"));
		assertEquals(View.GONE, page.getView().findViewById(R.id.tx_select_scheme_method).getVisibility());
	}

	/**
	 * Answering no on the energy page is tracked as Not Joined and adds that combo to the cart.
	 * Answering yes on the skin page is tracked as Joined and opens the booking screen. The server
	 * keeps both choices in order, C3 then C4.
	 */
	@Test
	public void joiningOpensTheBookingAndNotJoiningIsTrackedSoOnEveryPage() throws Exception {
		member("165", "70", "85", "95");
		MainFragmentActivity main = launch();
		tab(plans(main), 1);
		PhysicalFragment energy = waitShown(main, PhysicalFragment.class, "活力蛋白粉");
		click(energy, R.id.tx_select_scheme_method);
		waitDialog().findViewById(R.id.btn_cancel).performClick();
		waitFor("the cart", () -> fragment(main, CartMainFragment.class) != null);
		assertEquals("Not Joined", joined());
		assertEquals(1, Database.getDatas(main, CartItem.class, "name", "活力體能組合").size());

		// plans() is called again because the cart has replaced the plans on screen.
		tab(plans(main), 2);
		CorticalFragment skin = waitShown(main, CorticalFragment.class, "水潤膠原");
		click(skin, R.id.tx_select_scheme_method);
		waitDialog().findViewById(R.id.btn_ok).performClick();
		// getNextStartedActivity also removes the intent, so it reflects only this yes.
		Intent booking = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityTreatmentMain.class.getName(), booking.getComponent().getClassName());
		assertTrue(booking.getBooleanExtra(CommonUtillity.isFromSelectPlan, false));
		assertEquals("Joined", joined());
		JSONArray selected = solutions().getJSONArray("selectedList");
		assertEquals("C3", selected.getJSONObject(0).getString("supplementComboId"));
		assertEquals("C4", selected.getJSONObject(1).getString("supplementComboId"));
	}

	/**
	 * A guest who opens the plans is sent to login through startActivityForResult. After the
	 * result, the flag set for the plans is cleared, the user counts as logged in, and a new plans
	 * fragment is shown without a second login request. The new token belongs to the member and is
	 * saved as defaulttoken.
	 */
	@Test
	public void aGuestLogsInFirstAndComesBackToThePlans() throws Exception {
		// account, not member: the member exists on the server but no session is saved, so guest()
		// starts as a guest.
		account("165", "70", "85", "95");
		MainFragmentActivity main = guest();
		SolutionMainFragment asking = plans(main);
		assertTrue(CommonUtillity.isFromSolutionMainFragment);
		loginFor(main);
		assertFalse(CommonUtillity.isFromSolutionMainFragment);
		assertTrue(CommonUtillity.isLoginUser);
		SolutionMainFragment shown = fragment(main, SolutionMainFragment.class);
		// A different instance proves the plans were rebuilt once the result arrived.
		assertTrue(shown != asking && shown.isVisible());
		assertEquals(null, shadowOf(main).getNextStartedActivityForResult());
		assertEquals(EMAIL, server.getMemberOfToken(CommonUtillity.APP_TOKEN).loginId);
		assertEquals(CommonUtillity.APP_TOKEN, main.getSharedPreferences(CommonUtillity.APP_NAME, Context.MODE_PRIVATE).getString("defaulttoken", null));
		waitShown(main, Body_fat_schemeFragment.class, "選擇方案");
		// the pages of the plans replaced went with them
		assertEquals(1, fragments(main.getSupportFragmentManager()).stream().filter(f -> f instanceof Body_fat_schemeFragment && f.isAdded()).count());
	}

	/**
	 * Swapping APP_TOKEN for one the server does not know makes the choice request fail. The
	 * loading dialog must then close and a network error toast must appear.
	 */
	@Test
	public void aChoiceTheServerRefusesClosesTheLoading() throws Exception {
		member("165", "70", "85", "95");
		MainFragmentActivity main = launch();
		tab(plans(main), 2);
		CorticalFragment skin = waitShown(main, CorticalFragment.class, "水潤膠原");
		CommonUtillity.APP_TOKEN = "ended"; // the session has ended on the server
		click(skin, R.id.tx_select_scheme_method);
		// Taken right after the click, so it is the loading dialog the click showed.
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor("the loading to close", () -> !loading.isShowing());
		assertEquals("網絡連線錯誤，請稍後再試", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * A tip stored for level "2" and today's type appears on the chosen body-fat plan once the
	 * home screen has kept the member's levels.
	 */
	@Test
	public void aChosenPlanShowsTodaysTipsForItsLevel() throws Exception {
		member("165", "64", "85", "95"); // body fat level 2 (yellow)
		choose(1, "K2", "S1", "S2");
		server.addTip("2", CommonUtillity.getTodayType(), 1, 2, "<p>今天少吃一點甜品。</p>");
		// the home matches tips against the levels it has kept from an earlier start
		launch().finish();
		// launch() waits for the static plan list to reach three entries. Without clearing it, the
		// second launch would pass at once on the first launch's stale data.
		MainFragment.setEmptyData();
		MainFragmentActivity main = launch();
		plans(main);
		waitShown(main, Body_fat_schemeFragment.class, "1/1");
		// The tip's HTML paragraph is waited for as plain text.
		waitShown(main, Body_fat_scheme_vpmessageFragment.class, "今天少吃一點甜品。");
	}

	/**
	 * After a new measurement moves the member from level 3 to green, the update button is shown.
	 * Tapping it resends the combo that fits (C1), which the server marks as the same as the
	 * latest solution. The page then shows the new combo's name.
	 */
	@Test
	public void updateResendsThePlanThatFitsTheNewMeasurement() throws Exception {
		member("165", "70", "85", "95");
		// the body-fat plan chosen at level 3, then a new measurement in the green
		choose(1, "K2", "S1", "S2");
		measure("165", "58", "75", "95");
		MainFragmentActivity main = launch();
		plans(main);
		Body_fat_schemeFragment page = waitShown(main, Body_fat_schemeFragment.class, "體脂改善組合");
		View update = page.getView().findViewById(R.id.tx_update_scheme_method);
		assertEquals(View.VISIBLE, update.getVisibility());
		update.performClick();
		// The update finishes asynchronously; the button hiding marks its end.
		waitFor("the update", () -> update.getVisibility() == View.GONE);
		assertEquals("更新成功", ShadowToast.getTextOfLatestToast());
		JSONObject selected = solutions().getJSONArray("selectedList").getJSONObject(0);
		assertEquals("C1", selected.getString("supplementComboId"));
		assertEquals("true", selected.getString("sameAsLatestSolution"));
		waitShown(main, Body_fat_schemeFragment.class, "輕盈體態組合");
	}
}
