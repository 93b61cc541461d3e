/*
 * Robolectric tests of the health report opened from the second tab: an overall page and three
 * index tabs, each index row opening a detail page with three chart pages. Members and their
 * measurements are set up on the stub server through MemberHarness, and the screen is read back
 * from fragments and their view trees. Some tests change the server's reference data first, while
 * others edit the static lists in MainFragment after launch, so that missing ranges, missing
 * readings or empty groups take their path through the report. A test passes when the expected
 * texts, colours, pages and back-stack steps appear or, for the empty cases, when opening every
 * tab ends without an exception.
 */
package com.ralvador.hk.healthblind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvador.hk.MainFragmentActivity;
import com.ralvador.hk.R;
import com.ralvador.hk.main.MainFragment;
import com.ralvador.hk.solution.MemberHarness;
import com.ralvador.hk.solution.SolutionMainFragment;
import com.ralvador.hk.treatment.ActivityTreatmentMain;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// The health report (HealthBlindFragment) with its four tabs, index details and charts
@RunWith(RobolectricTestRunner.class)
public class HealthReportJobsTest extends MemberHarness {

	// A member with four measurements, the latest one red in body fat, green in energy and skin; the report opened from its tab
	private MainFragmentActivity report() throws Exception {
		// The report shows the last call's figures: weight 70 at height 165 gives BMI 70 / 1.65² =
		// 25.7, the figure checked later.
		member("165", "74", "85", "95");
		measure("165", "73", "85", "95");
		measure("165", "72", "85", "95");
		measure("165", "70", "85", "95");
		MainFragmentActivity main = launch();
		main.findViewById(R.id.btnTab2).performClick();
		// Waits for a figure on the skin tab, the last of the tabs the report fills.
		waitShown(main, CorticalFragment.class, "ECW|12.5");
		return main;
	}

	// The index rows of a tab (a list per sub-category in the tab's list)
	private static List<View> rows(Fragment tab) {
		List<View> rows = new ArrayList<>();
		ListView groups = (ListView) tab.getView().findViewById(R.id.lv_body_fat_all);
		for (int g = 0; g < groups.getChildCount(); g++) {
			ListView list = (ListView) groups.getChildAt(g).findViewById(R.id.lv_body_fat);
			for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
		}
		return rows;
	}

	private static int colour(Fragment f, int id) {
		return ((TextView) f.getView().findViewById(id)).getCurrentTextColor();
	}

	@Test
	public void theTabsShowTheIndexesColouredByLevelAndAnIndexOpensItsCharts() throws Exception {
		MainFragmentActivity main = report();
		OverallHealthFragment overall = fragment(main, OverallHealthFragment.class);
		// Body fat shows 50% in red and skin 100% in green, as set up by the four measurements.
		assertEquals("[50%, 100%, 100%]", "" + List.of(text(overall, R.id.tx_percent1), text(overall, R.id.tx_percent2), text(overall, R.id.tx_percent3)));
		String cards = String.join("|", texts(overall.getView())); // each card's title above its figure
		assertTrue(cards, cards.contains("體脂|Body Fat|50%") && cards.contains("精力|Energy|100%") && cards.contains("膚質|Skin Type|100%"));
		int red = main.getResources().getColor(R.color.red), green = main.getResources().getColor(R.color.deep_green);
		assertEquals(red, colour(overall, R.id.tx_percent1));
		assertEquals(green, colour(overall, R.id.tx_percent3));
		ListView fatIndexes = (ListView) overall.getView().findViewById(R.id.lv_1); // red first, then yellow, green
		// getView with no convertView builds a fresh row from the adapter, so the order can be
		// read without layout: BMI before PBF.
		assertEquals("BMI 體重(公斤)除以身高(米)的平方。", text(fatIndexes.getAdapter().getView(0, null, fatIndexes), R.id.tx_decription));
		assertEquals("PBF 體脂肪佔體重的百分比。", text(fatIndexes.getAdapter().getView(1, null, fatIndexes), R.id.tx_decription));
		click(overall, R.id.layout_cortical);
		// The body-composition card moves the report's pager to its fourth page, item 3.
		assertEquals(3, ((ViewPager) main.findViewById(R.id.vpHealthBlind)).getCurrentItem());

		BodyFatFragment fat = fragment(main, BodyFatFragment.class);
		String shown = String.join("|", texts(fat.getView()));
		assertTrue(shown, shown.contains("體脂|50%|體脂過高，建議立即改善。|體重管理|體重(Kg)|Weight|70.0|體質量指數(kg/m2)|BMI|25.7"));
		assertEquals(red, colour(fat, R.id.tx_percent));
		// Row 1 of the body-fat tab is BMI, after the weight row; the click goes through the list
		// holding it.
		ListView bmiList = (ListView) rows(fat).get(1).getParent();
		bmiList.performItemClick(rows(fat).get(1), 1, 1);
		BodyCompositionAnalysisFragment1 bmi = waitShown(main, BodyCompositionAnalysisFragment1.class, "體質量指數|BMI|25.7|體重(公斤)除以身高(米)的平方。");
		waitFor("the three charts", () -> charts(main).size() == 3 && charts(main).stream().allMatch(c -> ((ImageView) c.getView().findViewById(R.id.iv_chart)).getDrawable() != null));
		// The three chart pages are told their type through arguments, in this order.
		assertEquals("[half, one, three]", "" + charts(main).stream().map(c -> c.getArguments().getString("type")).toList());
		ViewPager pages = (ViewPager) bmi.getView().findViewById(R.id.vp_chart);
		// The third switch moves the chart pager to page 2.
		click(bmi, R.id.layout_3);
		assertEquals(2, pages.getCurrentItem());
		CorticalFragment skin = fragment(main, CorticalFragment.class);
		((ListView) rows(skin).get(0).getParent()).performItemClick(rows(skin).get(0), 0, 0);
		waitShown(main, BodyCompositionAnalysisFragment3.class, "細胞內水|ICW|20.3|細胞內的水份。");
	}

	private static String text(Fragment f, int id) {
		return text(f.getView(), id);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Only added fragments count, so chart pages of a detail page already popped are left out.
	 */
	private static List<BodyFatChartFragment> charts(MainFragmentActivity main) {
		List<BodyFatChartFragment> charts = new ArrayList<>();
		for (Fragment f : fragments(main.getSupportFragmentManager()))
			if (f instanceof BodyFatChartFragment && f.isAdded()) charts.add((BodyFatChartFragment) f);
		return charts;
	}

	/**
	 * Size above 1 keeps the check from passing on an empty tab, where allMatch is true.
	 */
	@Test
	public void everyTabDrawsTheLast4PointChartOfEachIndex() throws Exception {
		MainFragmentActivity main = report();
		for (Class<? extends Fragment> tab : List.of(BodyFatFragment.class, PhysicalFragment.class, CorticalFragment.class))
			waitFor(tab.getSimpleName() + "'s charts", () -> rows(fragment(main, tab)).size() > 1 && rows(fragment(main, tab)).stream()
					.allMatch(row -> ((ImageView) row.findViewById(R.id.iv_chart)).getDrawable() != null));
	}

	@Test
	public void bookInBodyOpensTheBookingAndStartPlanOpensTheTabsPlan() throws Exception {
		MainFragmentActivity main = report();
		click(fragment(main, BodyFatFragment.class), R.id.layout_order);
		assertEquals(ActivityTreatmentMain.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		click(fragment(main, CorticalFragment.class), R.id.layout_suggest_plan);
		// The plan tab's CorticalFragment, a different class from the report's one of the same
		// simple name.
		waitShown(main, com.ralvador.hk.solution.CorticalFragment.class, "水潤皮質組合");
		SolutionMainFragment plans = fragment(main, SolutionMainFragment.class);
		assertTrue(plans.isVisible());
		assertEquals(2, ((ViewPager) plans.getView().findViewById(R.id.vpSolutionMain)).getCurrentItem());
	}

	private static long added(MainFragmentActivity main, Class<?> cls) {
		return fragments(main.getSupportFragmentManager()).stream().filter(f -> cls.isInstance(f) && f.isAdded()).count();
	}

	// Taps an index row of a tab; its details open
	private static void open(MainFragmentActivity main, Class<? extends Fragment> tab, int row) {
		View v = rows(fragment(main, tab)).get(row);
		((ListView) v.getParent()).performItemClick(v, row, row);
		waitFor("the index's details", () -> main.getSupportFragmentManager().getBackStackEntryCount() > 0);
	}

	/**
	 * Adds an empty sub-category to the third category before launch, then checks that switching
	 * tabs away and back keeps a single overall page and that each index opened twice has exactly
	 * three chart pages.
	 */
	@Test
	public void aReportOrIndexOpenedAgainHoldsOnlyItsOwnPagesAndAnEmptySkinGroupHidesNoOther() throws Exception {
		JSONArray cats = new JSONObject(Files.readString(Path.of("stubs/java/stubserver/data.json"))).getJSONArray("indicatorCatList");
		cats.getJSONObject(2).getJSONArray("indicatorSubCatList").put(new JSONObject().put("title", "膚色").put("indicatorList", new JSONArray()));
		server.setReference("indicatorCatList", cats.toString());
		MainFragmentActivity main = report(); // skin's indexes shown
		main.findViewById(R.id.btnTab1).performClick();
		main.findViewById(R.id.btnTab2).performClick();
		waitShown(main, CorticalFragment.class, "ECW|12.5");
		assertEquals(1, added(main, OverallHealthFragment.class));
		for (Class<? extends Fragment> tab : List.of(BodyFatFragment.class, PhysicalFragment.class, CorticalFragment.class))
			for (int twice = 0; twice < 2; twice++) {
				open(main, tab, 0);
				// Waits for at least three and then asserts exactly three, so leftover pages from
				// an earlier open would fail here.
				waitFor("the index's charts", () -> charts(main).size() >= 3);
				assertEquals(3, charts(main).size());
				main.getSupportFragmentManager().popBackStackImmediate();
			}
	}

	// Indexes as the server may send them: BMI and ICW without their ranges, SMM not measured
	@Test
	public void indexesWithoutRangesOrMeasurementShowAndOpen() throws Exception {
		// Edits MainFragment's static lists after launch, before the report is opened, so the
		// report reads the edited data.
		member("165", "74", "85", "95");
		MainFragmentActivity main = launch();
		((Map) ((List) MainFragment.requestData_bodyfat.get(0).bodyFatChart.get(0)).get(1)).remove("rangeSet");
		((Map) ((List) MainFragment.requestData_bodyfat.get(2).bodyFatChart.get(0)).get(0)).remove("rangeSet");
		var energy = MainFragment.requestData_bodyfat.get(1);
		// The energy lists run in step by index, so removing the first entry from each drops one
		// index, SMM, whole.
		for (List group : List.of(energy.bodyFatId, energy.bodyFatValue, energy.bodyFatColor, energy.bodyFatChart, energy.bodyFatcreateAt))
			((List) group.get(0)).remove(0);
		main.findViewById(R.id.btnTab2).performClick();
		waitShown(main, CorticalFragment.class, "ICW");
		List<View> smmBmr = rows(fragment(main, PhysicalFragment.class));
		// The unmeasured SMM row shows an empty value while BMR still shows one.
		assertEquals("", text(smmBmr.get(0), R.id.tx_value));
		assertFalse(text(smmBmr.get(1), R.id.tx_value).isEmpty());
		open(main, BodyFatFragment.class, 1);
		waitShown(main, BodyCompositionAnalysisFragment1.class, "體質量指數|BMI");
		main.getSupportFragmentManager().popBackStackImmediate();
		open(main, CorticalFragment.class, 0);
		waitShown(main, BodyCompositionAnalysisFragment3.class, "ICW");
	}

	// A member without InBody readings yet, the home's levels not in: the report's loading ends, and every tab's index opens empty
	@Test
	public void withoutReadingsTheReportLoadsAndIndexesOpenWithoutData() throws Exception {
		member("165", "74", "85", "95");
		// Clears the member's readings on the server before launch, so the report has no InBody
		// data to show.
		server.getMember(EMAIL).readings.clear();
		MainFragmentActivity main = launch();
		// Cleared after launch, leaving the report without the home screen's levels.
		MainFragment.showList.clear();
		main.findViewById(R.id.btnTab2).performClick();
		// Loading is over once no progress dialog is showing.
		waitFor("the report's loading to end", () -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		for (Class<? extends Fragment> tab : List.of(BodyFatFragment.class, PhysicalFragment.class, CorticalFragment.class)) {
			open(main, tab, 0);
			main.getSupportFragmentManager().popBackStackImmediate();
		}
	}
}
