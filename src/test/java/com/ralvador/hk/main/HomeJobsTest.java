package com.ralvador.hk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvador.hk.MainFragmentActivity;
import com.ralvador.hk.R;
import com.ralvador.hk.taker.CommonUtillity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

// Jobs 1 and 2 of the home screen: the dashboard and logging a supplement intake
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest extends MemberHome {

	@Test
	public void dashboardShowsTheMembersIndexesTipDietAndPlan() throws Exception {
		int today = CommonUtillity.getTodayType();
		// today's tips: one for the member's body-fat level (3), one for another level
		server.setReference("tips", "[{tipsType:'1',list:[{description:'<p>Fat tip</p>',dateType:'" + today + "',indicatorLevel:'3',indicatorType:'1'},"
				+ "{description:'<p>Other tip</p>',dateType:'" + today + "',indicatorLevel:'2',indicatorType:'2'}]}]");
		notFirstVisit();
		choosePlan(1);
		long t0 = System.currentTimeMillis();
		MainFragmentActivity main = launch();
		System.out.println("T launch " + (System.currentTimeMillis() - t0));
		View home = homeLoaded(main);
		System.out.println("T home " + (System.currentTimeMillis() - t0));
		waitFor("the tip", () -> text(home, R.id.txtTip).equals("Fat tip"));
		System.out.println("T tip " + (System.currentTimeMillis() - t0));
		assertEquals("25", text(home, R.id.txtPercentFat));
		assertEquals("100", text(home, R.id.txtPercentEnerg));
		assertEquals("100", text(home, R.id.txtPercentSkin));
		assertEquals(R.drawable.health_point_red, image(home, R.id.imgPercentFat));
		assertEquals(R.drawable.health_point_green, image(home, R.id.imgPercentEnerg));
		assertEquals(R.drawable.health_point_green, image(home, R.id.imgPercentSkin));
		assertEquals(dietTitle(today), text(home, R.id.txtCup));
		// the plan by time of day
		home.findViewById(R.id.btnMorning).performClick();
		assertEquals(List.of("2", "粒", "纖體膠囊"), texts(shownList(home)));
		home.findViewById(R.id.btnAfternoon).performClick();
		assertEquals(List.of("1", "杯", "纖維飲品"), texts(shownList(home)));
		home.findViewById(R.id.btnNight).performClick();
		assertEquals(List.of("2", "粒", "纖體膠囊"), texts(shownList(home)));
	}

	private void notFirstVisit() {
		prefs().edit().putBoolean(CommonUtillity.isFirstLoginTag, false).commit();
	}

	private String dietTitle(int dateType) throws Exception {
		JSONArray diet = wcf("/Get/DietTips", new JSONObject()).getJSONObject("response").getJSONArray("data");
		for (int i = 0; i < diet.length(); i++)
			if (diet.getJSONObject(i).getInt("dateType") == dateType) return diet.getJSONObject(i).getString("title");
		return null;
	}

	private static ListView shownList(View home) {
		for (int id : new int[] {R.id.lv_main1, R.id.lv_main2, R.id.lv_main3}) {
			ListView list = home.findViewById(id);
			if (list.getVisibility() == View.VISIBLE) {
				list.measure(0, 0);
				list.layout(0, 0, 1000, 1000);
				return list;
			}
		}
		throw new AssertionError("no plan list shown");
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString().trim();
	}

	private static int image(View root, int id) {
		return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
