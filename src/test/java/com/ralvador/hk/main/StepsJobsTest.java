/*
 * Checks the step figures that the home and step record screens build from the counter's
 * preferences, the once-a-day upload to /Submit/Steps, and the day, week and month charts. The
 * before step fills the user_setting preferences the way the counter would. The tests then launch,
 * read the home or open the record from its list row, and count handled replies to prove how many
 * uploads or page loads took place. Steps posted straight to the server for earlier days give the
 * day chart its older pages.
 */
package com.ralvador.hk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.ralvador.hk.MainFragmentActivity;
import com.ralvador.hk.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

// The day's steps from the device's step counter, their daily upload and the step history charts
@RunWith(RobolectricTestRunner.class)
public class StepsJobsTest extends MemberHome {

	/**
	 * Today's date in ISO form, which is the key the server files the member's steps under.
	 */
	private final String today = LocalDate.now().toString();

	@Before
	public void stepCounter() {
		notFirstVisit();
		// what the device's step counter writes: steps and 10-second units of activity
		counter().edit().putInt("STEP", 6000).putInt("ACTIVITY_TIME", 90).putInt("MAX_ACTIVITY_TIME", 400).putInt("MAX_NOACTIVITY_TIME", 3).commit();
	}

	/**
	 * The preferences file the app's step counter writes; the tests fill it directly.
	 */
	private static SharedPreferences counter() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("user_setting", Context.MODE_PRIVATE);
	}

	@Test
	public void homeShowsTodaysStepsAndSendsThemOncePerDay() throws Exception {
		View home = homeLoaded(launch());
		assertEquals("6000", text(home, R.id.txtStep));
		// Both figures fit 0.0326 kcal per step: 6000 steps give 195.60 and 7000 give 228.20.
		assertEquals("195.60Kcal", text(home, R.id.txtDecreaseKcal));
		// replies counts handled responses, so exactly one means this launch uploaded once.
		waitFor("the upload", () -> replies("/Submit/Steps") == 1);
		assertEquals(6000, (int) server.getMember(EMAIL).steps.get(today));
		// the activity in minutes: 15 in all, the longest 66, the longest rest under one shows 1
		Request<?> upload = replied.stream().filter(request -> request.getUrl().contains("/Submit/Steps")).findFirst().get();
		JSONObject day = new JSONObject(new String(upload.getBody(), "UTF-8")).getJSONObject("request").getJSONObject("data")
				.getJSONArray("stepsDataList").getJSONObject(0);
		// The units are 10 seconds: 90 units are 900 s, or 15 min; 400 units are 4000 s, cut down
		// to 66 min; 3 units are 30 s, which is raised to 1.
		assertEquals(List.of(15, 66, 1), List.of(day.getInt("totalEventMin"), day.getInt("maxEventMin"), day.getInt("maxIdleMin")));
		// the counter goes on: the home follows it, but the day's upload is done
		counter().edit().putInt("STEP", 7000).commit();
		// The home re-reads the counter without a new launch, so this only waits for the text to
		// change.
		waitFor("the refresh", () -> text(home, R.id.txtStep).equals("7000"));
		assertEquals("228.20Kcal", text(home, R.id.txtDecreaseKcal));
		homeLoaded(launch());
		// A second launch on the same day sends nothing, and the server keeps the 6000 from the
		// first upload.
		assertEquals(1, replies("/Submit/Steps"));
		assertEquals(6000, (int) server.getMember(EMAIL).steps.get(today));
		// a new day: the next start sends again
		int yesterday = Integer.parseInt(LocalDate.now().minusDays(1).toString().replace("-", ""));
		counter().edit().putInt("stepstoreday", yesterday).commit();
		launch();
		waitFor("the upload", () -> replies("/Submit/Steps") == 2);
		// The new upload replaces today's figure with the counter's current 7000.
		assertEquals(7000, (int) server.getMember(EMAIL).steps.get(today));
	}

	@Test
	public void stepHistoryShowsTheActivityAndTheDayWeekAndMonthCharts() throws Exception {
		// One earlier day on the server, ten days back, gives the day chart its second page.
		wcf("/Submit/Steps", new JSONObject().put("stepsDataList", new JSONArray().put(new JSONObject().put("steps", 8000)
				.put("date", LocalDate.now().minusDays(10) + " 12:00:00"))));
		MainFragmentActivity main = launch();
		homeLoaded(main).findViewById(R.id.lvStepRecord).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(main) instanceof StepRecordFragment);
		View steps = shown(main).getView();
		waitFor("the counter's figures", () -> text(steps, R.id.txtTodayProgress).equals("6000"));
		assertEquals("195.60", text(steps, R.id.txtKcal));
		// The goal stays at 10000 steps while txtTodayProgress follows the counter.
		assertEquals("10000步", text(steps, R.id.txtStep));
		// activity 15 min, longest activity 1 h 6 min, longest rest under a minute shows 1 min
		assertEquals(List.of("15", "分鐘"), shownTexts(steps, R.id.txtActivityHour, R.id.txtActivityHourText, R.id.txtActivityMin, R.id.txtActivityMinText));
		assertEquals(List.of("1", "小時", "6", "分鐘"), shownTexts(steps, R.id.txtActivityHour_long, R.id.txtActivityHourText_long, R.id.txtActivityMinLong,
				R.id.txtActivityMinLongText));
		assertEquals(List.of("1", "分鐘"), shownTexts(steps, R.id.txtAwayTimeHour, R.id.txtAwayTimeHourText, R.id.txtAwayTimeMin, R.id.txtAwayTimeMinText));
		ViewPager day = steps.findViewById(R.id.vp_chart1);
		// The day chart's scale tops out at 10000 steps, with the middle line at half of that.
		assertChart(day, "10000步", "5000步");
		// steps ten days ago: an older day page follows
		waitFor("the older day page", () -> day.getAdapter().getCount() == 2);
		steps.findViewById(R.id.btnWeek).performClick();
		ViewPager week = steps.findViewById(R.id.vp_chart2);
		assertEquals(View.VISIBLE, week.getVisibility());
		assertEquals(View.GONE, day.getVisibility());
		// The week chart tops out at 70000, seven times the day's top, with its middle line at
		// half.
		assertChart(week, "70000步", "35000步");
		steps.findViewById(R.id.btnMonth).performClick();
		ViewPager month = steps.findViewById(R.id.vp_chart3);
		assertEquals(View.VISIBLE, month.getVisibility());
		assertChart(month, "70000步", "35000步");
		// no steps before the older day page: no page after it
		assertEquals(2, day.getAdapter().getCount());
	}

	@Test
	public void draggingOnTheLastDayPageAsksOnceForTheOlderPage() throws Exception {
		// Steps 10 and 20 days back: the first older page arrives on its own, and the second only
		// after a drag past the end.
		for (int daysAgo : new int[] {10, 20})
			wcf("/Submit/Steps", new JSONObject().put("stepsDataList", new JSONArray().put(new JSONObject().put("steps", 8000)
					.put("date", LocalDate.now().minusDays(daysAgo) + " 12:00:00"))));
		MainFragmentActivity main = launch();
		homeLoaded(main).findViewById(R.id.lvStepRecord).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager day = shown(main).getView().findViewById(R.id.vp_chart1);
		waitFor("the older day page", () -> day.getAdapter() != null && day.getAdapter().getCount() == 2);
		// on the last page the member drags on before the oldest page comes
		day.setCurrentItem(1, false);
		// Two 40-pixel drags to the left past the last page start the load; the several drag
		// events must still lead to only one request.
		day.beginFakeDrag();
		day.fakeDragBy(-40);
		day.fakeDragBy(-40);
		day.endFakeDrag();
		waitFor("the oldest day page", () -> day.getAdapter().getCount() >= 3);
		// Waits half a second of wall time for a duplicate reply to add a fourth page, then checks
		// that none did.
		long later = System.currentTimeMillis() + 500;
		waitFor("any more pages", () -> System.currentTimeMillis() > later);
		assertEquals(3, day.getAdapter().getCount());
	}

	// The pager's first chart page: its scale and the server's chart image
	private static void assertChart(ViewPager pager, String max, String middle) {
		// The chart counts as loaded only once the first page's image has a drawable, which means
		// the server's image has arrived.
		waitFor("the chart", () -> pager.getAdapter() != null && pager.getChildCount() > 0
				&& ((ImageView) pager.getChildAt(0).findViewById(R.id.iv_chart)).getDrawable() != null);
		View page = pager.getChildAt(0);
		assertEquals(max, text(page, R.id.tx_1));
		assertEquals(middle, text(page, R.id.tx_2));
	}

	/**
	 * Joins the texts found under each id, in the order of the ids, so an hour and minute group
	 * reads as one list.
	 */
	private static List<String> shownTexts(View root, int... ids) {
		List<String> out = new ArrayList<>();
		for (int id : ids) out.addAll(texts(root.findViewById(id)));
		return out;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
