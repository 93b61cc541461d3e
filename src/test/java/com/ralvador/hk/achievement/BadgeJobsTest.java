/*
 * Drives the badge screens under Robolectric against the harness's server, clicking through a
 * medal's detail, its share sheet and the prize booking screen. Members are created and given
 * walking days through the same web calls the app makes. The tests then check texts and
 * visibilities on screen, and read the server's records back after a redemption. Each test walks
 * before opening any screen, and openBadges comes before openMedal or redeemTab, which read views
 * it leaves in place. NotifyEvent and PushNotifyEvent posts show how the screens react to the
 * event bus.
 */
package com.ralvador.hk.achievement;

import static com.ralvador.hk.treatment.BookingJobsTest.launchAs;
import static com.ralvador.hk.treatment.BookingJobsTest.member;
import static com.ralvador.hk.treatment.BookingJobsTest.offered;
import static com.ralvador.hk.treatment.BookingJobsTest.pick;
import static com.ralvador.hk.treatment.BookingJobsTest.tap;
import static com.ralvador.hk.treatment.BookingJobsTest.text;
import static com.ralvador.hk.treatment.BookingJobsTest.settle;
import static com.ralvador.hk.treatment.BookingJobsTest.wcf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.ralvador.hk.AppHarness;
import com.ralvador.hk.MainFragmentActivity;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.FragmentHelper;
import com.ralvador.hk.domain.NotifyEvent;
import com.ralvador.hk.domain.PushNotifyEvent;
import com.ralvador.hk.treatment.PriceActivity;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.List;

// My badges (medal detail, collectors, share) and redeeming a prize for them
@RunWith(RobolectricTestRunner.class)
public class BadgeJobsTest extends AppHarness {

	/**
	 * ShareDialog.lastShared is static, so it is cleared before every test; otherwise content
	 * shared in one test could satisfy another test's cast and assertions.
	 */
	@Before
	public void resetShare() {
		ShareDialog.lastShared = null;
	}

	/** Days on which the member walked past the daily target, sent as the app's step upload sends them */
	private void walk(String token, int days) throws Exception {
		// Builds one entry per day from yesterday back to `days` days ago, each at 12000 steps:
		// walk(token, 5) sends now-1 to now-5, and now-5 is the earliest date that the detail
		// screen and redeem list then show.
		JSONArray list = new JSONArray();
		for (int i = 1; i <= days; i++)
			list.put(new JSONObject().put("steps", 12000).put("date", LocalDate.now().minusDays(i) + " 00:00:00"));
		// All days go in one stepsDataList call; days of 0 sends an empty list.
		wcf(server, "/Submit/Steps", token, new JSONObject().put("stepsDataList", list));
	}

	/**
	 * Registers a fake app with the shadow package manager so that the share sheet has an entry
	 * for it, labelled by nonLocalizedLabel; the first test expects the apps in the order they
	 * were added.
	 */
	private static void installShareApp(String pkg, String label) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = pkg;
		info.activityInfo.name = pkg + ".Share";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = pkg;
		info.nonLocalizedLabel = label;
		// Only queries with this action, category and MIME type together will resolve to the fake
		// app.
		Intent send = new Intent(Intent.ACTION_SEND).addCategory(Intent.CATEGORY_DEFAULT).setType("text/plain");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, info);
	}

	private static MainFragmentActivity openBadges(String token) {
		MainFragmentActivity main = launchAs(token);
		// Waits for the badges fragment and its loads to finish so the grid and tabs can be looked
		// up.
		main.findViewById(R.id.btnRewardsPage).performClick();
		settle();
		return main;
	}

	/**
	 * getChildAt takes a visible child index, so it equals the adapter position only while the
	 * first cell is on screen; the result is the root view of whatever fragment then fills
	 * achievement_main.
	 */
	private static View openMedal(MainFragmentActivity main, int position) {
		GridView grid = main.findViewById(R.id.gv_achievement);
		grid.performItemClick(grid.getChildAt(position), position, position);
		settle();
		return main.getSupportFragmentManager().findFragmentById(R.id.achievement_main).getView();
	}

	private static ListView redeemTab(MainFragmentActivity main) {
		// The sliding tab layout's first child is its strip of tabs, and child 1 of that strip is
		// the second tab, the redeem list.
		ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.sliding_tabs)).getChildAt(0);
		strip.getChildAt(1).performClick();
		settle();
		return main.findViewById(R.id.lv_redeem);
	}

	private static JSONObject prize(JSONArray medals, int medal) throws Exception {
		// Reads the first prize of the medal at that index in a /Get/MemberPrize result; a medal
		// with an empty memberPrizeList throws JSONException.
		return medals.getJSONObject(medal).getJSONArray("memberPrizeList").getJSONObject(0);
	}

	@Test
	public void myBadgesShowMedalDetailWithCollectorsAndShare() throws Exception {
		// Amy walks five days and Bob one, while Cat never walks, so two members hold the walking
		// medal; that matches the '已有2人' text and the two children of layout_hscroll.
		String token = member(server, "amy@mail.example", "55500001");
		walk(token, 5);
		walk(member(server, "bob@mail.example", "55500002"), 1);
		member(server, "cat@mail.example", "55500003");
		installShareApp("com.facebook.katana", "Facebook");
		installShareApp("com.android.email", "Email");
		MainFragmentActivity main = openBadges(token);
		GridView grid = main.findViewById(R.id.gv_achievement);
		assertEquals(List.of("步行達人", "堅持服用", "健康購物"), texts(grid));

		View detail = openMedal(main, 0);
		// 5/5 counts five medals against the five the prize needs, and the date is the earliest of
		// Amy's walking days.
		assertEquals(List.of("總數5個", "每日步數達到目標可得一個獎章。", LocalDate.now().minusDays(5).toString(), "已有2人獲得此獎章",
				"免費身體成份分析", "你已換領數0次", "5/5", "換領獎品", "分享"), texts(detail));
		assertEquals(2, ((ViewGroup) detail.findViewById(R.id.layout_hscroll)).getChildCount());

		// share: a sheet of the share apps; Facebook takes a link, the others a text
		detail.findViewById(R.id.relativeLayout32).performClick();
		// The sheet is a PopupWindow outside the activity's view tree, so it is fetched through
		// the application shadow.
		PopupWindow sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ViewGroup apps = sheet.getContentView().findViewById(R.id.share_apps);
		assertEquals(List.of("Facebook", "Email"), texts(apps));
		apps.getChildAt(0).performClick();
		// Facebook gets no intent: the content goes to ShareDialog as a ShareLinkContent, carrying
		// the prize title and the download link.
		ShareLinkContent shared = (ShareLinkContent) ShareDialog.lastShared;
		assertEquals("免費身體成份分析", shared.getContentTitle());
		assertEquals("https://app.health-portal.example/app/download/download.html", shared.getContentUrl().toString());
		// Choosing an app dismisses the sheet, so the email share has to open a fresh one.
		assertFalse(sheet.isShowing());
		detail.findViewById(R.id.relativeLayout32).performClick();
		((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.share_apps))
				.getChildAt(1).performClick();
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("com.android.email", mail.getPackage());
		// The email text is the prize title followed directly by the URL, with no separator.
		assertEquals("免費身體成份分析https://app.health-portal.example/app/download/download.html", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void redeemPrizeBooksCentreDateAndSlotThenBadgesRefresh() throws Exception {
		String token = member(server, "amy@mail.example", "55500001");
		walk(token, 5);
		MainFragmentActivity main = openBadges(token);
		View detail = openMedal(main, 0);
		// The redeem button is clickable here because all five medals the prize needs are held.
		detail.findViewById(R.id.layout_change).performClick();
		Activity price = follow(main);
		settle();
		assertEquals("選擇獎品", text(price, R.id.txtChooseTreament));
		tap(price, R.id.treatment_choose);
		assertEquals(List.of("身體成份分析"), offered());
		pick("身體成份分析");
		tap(price, R.id.treatment_center_ad);
		pick("中環中心");
		tap(price, R.id.treatment_advice_date);
		// The third offered date is kept so the server's slots for that day can be queried
		// afterwards.
		String day = offered().get(2);
		pick(day);
		tap(price, R.id.treatment_advice_time);
		pick("11:00:00");
		assertEquals(List.of("身體成份分析", "中環中心", day, "11:00:00"), List.of(text(price, R.id.txtChooseTreament),
				text(price, R.id.txtAddress), text(price, R.id.txtDate), text(price, R.id.time_tv)));
		// the terms, then agree and submit
		tap(price, R.id.private_term);
		Activity terms = follow(price);
		terms.findViewById(R.id.btnOK).performClick();
		assertTrue(terms.isFinishing());
		tap(price, R.id.cbAgreeReceive);
		// Submitting succeeds only once the agreement box is ticked, and the booking screen then
		// finishes.
		assertEquals("登記領取獎品成功", tap(price, R.id.btnSubmit));
		assertTrue(price.isFinishing());

		// the prize is used and its slot taken
		JSONObject used = prize(wcf(server, "/Get/MemberPrize", token, new JSONObject()), 0);
		assertEquals("1", used.getString("redeemedCount"));
		assertEquals("false", used.getString("allowToRedeemType"));
		// Slots for centre CT1 on the booked day: 11:00 is gone while 10:00 remains, so only the
		// booked slot was taken.
		JSONArray slots = wcf(server, "/Get/Booking/AvailableTimeslot", token,
				new JSONObject().put("centerId", "CT1").put("date", day + " 00:00:00")).getJSONObject(0).getJSONArray("timeslots");
		assertFalse(slots.toString().contains(day + " 11:00:00"));
		assertTrue(slots.toString().contains(day + " 10:00:00"));
		// NotifyEvent refreshed the badge screens
		assertEquals(View.GONE, detail.findViewById(R.id.layout_change).getVisibility());
		assertEquals("你已換領數1次", ((TextView) detail.findViewById(R.id.tx_redeemedCount)).getText().toString());
		assertEquals(1, ((ViewGroup) detail.findViewById(R.id.layout_hscroll)).getChildCount());
		// After the detail is popped and reopened, it shows the same count, so the refreshed data
		// is not held only by the old view.
		main.getSupportFragmentManager().popBackStackImmediate();
		assertEquals("你已換領數1次", ((TextView) openMedal(main, 0).findViewById(R.id.tx_redeemedCount)).getText().toString());
		ListView list = redeemTab(main);
		assertEquals(1, list.getChildCount());
		assertEquals(List.of("免費身體成份分析", LocalDate.now().minusDays(5).toString(), "你已換領數1次", "換領"), texts(list.getChildAt(0)));
		// A used prize's row has no click listener on layout_register, so it cannot start a second
		// booking.
		assertFalse(list.getChildAt(0).findViewById(R.id.layout_register).hasOnClickListeners());
	}

	@Test
	public void badgesOpenedOnAPageWithAMedalKeepThemAcrossARefresh() throws Exception {
		String token = member(server, "amy@mail.example", "55500001");
		walk(token, 5);
		MainFragmentActivity main = launchAs(token);
		// Opens the badges fragment straight onto pager page 1 instead of going through the
		// rewards button.
		FragmentHelper.startSlideFragment(main, AchievementMainFragment.newInstance(main, 1, "1"));
		settle();
		ViewPager pages = main.findViewById(R.id.vpHealthBlind1);
		assertEquals(1, pages.getCurrentItem());
		// An empty NotifyEvent triggers the same refresh as a redemption; the pager must stay on
		// page 1 instead of going back to page 0.
		EventBus.getDefault().post(new NotifyEvent(""));
		settle();
		assertEquals(1, pages.getCurrentItem());
		// one back closes the medal the screen opened
		main.getSupportFragmentManager().popBackStackImmediate();
		assertEquals(null, main.getSupportFragmentManager().findFragmentById(R.id.achievement_main));
	}

	@Test
	public void aTappedPushOfATwoDigitMedalOpensThatMedal() throws Exception {
		// Only the walking medal's id changes to '12': "id:'1'" occurs once in the medals string,
		// since prizeId is spelt with a capital I.
		server.setReference("medals", medals("{prizeId:'P1',name:'免費身體成份分析',prizeName:'身體成份分析',accumulableQuantity:5}").replace("id:'1'", "id:'12'"));
		String token = member(server, "amy@mail.example", "55500001");
		walk(token, 5);
		MainFragmentActivity main = launchAs(token);
		// giftItemList carries the medal id and the prize id; a two-character medal id checks that
		// the whole id is read.
		EventBus.getDefault().post(new PushNotifyEvent("{ToAppPage:'99',giftItemList:'12,P1'}"));
		settle();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.achievement_main) instanceof MyMedalDetailFragment);
	}

	/** The shop's medals: a first one without prizes, then the walker's with these prizes */
	public static String medals(String prizes) {
		// Keys are unquoted and strings single-quoted, which org.json's lenient parser accepts;
		// the caller's prize text is pasted verbatim, so several prizes must already be
		// comma-separated.
		return "[{id:'4',name:'新手',mediaLib:'medal1',_rule:'steps',_prizes:[]},{id:'1',name:'步行達人',onPopUp:'恭喜你獲得步行達人獎章！',"
				+ "mediaLib:'medal1',_rule:'steps',_prizes:[" + prizes + "]}]";
	}

	@Test
	public void aMedalWithoutPrizesLeavesTheOthersAndAPrizeIsFoundAmongItsMedals() throws Exception {
		// P9 comes first and needs nine medals, P1 second and needs five, so five walking days are
		// enough for P1 only.
		server.setReference("medals", medals("{prizeId:'P9',name:'會員禮品',prizeName:'會員禮品',accumulableQuantity:9},"
				+ "{prizeId:'P1',name:'免費身體成份分析',prizeName:'身體成份分析',accumulableQuantity:5}"));
		String token = member(server, "amy@mail.example", "55500001");
		walk(token, 5);
		assertEquals(1, redeemTab(openBadges(token)).getChildCount());
		// a push names the medal's second prize: its booking offers it and the centres
		Activity price = Robolectric.buildActivity(PriceActivity.class, new Intent(RuntimeEnvironment.getApplication(), PriceActivity.class)
				.putExtra("prizeId", "P1").putExtra("isGetDataByIdPush", true)).setup().get();
		settle();
		tap(price, R.id.treatment_choose);
		assertEquals(List.of("身體成份分析"), offered());
		pick("身體成份分析");
		tap(price, R.id.treatment_center_ad);
		pick("中環中心");
	}

	@Test
	public void shortOfMedalsShowsProgressWithoutRedeem() throws Exception {
		// Three walking days give three of five medals: the progress block shows, but the redeem
		// button stays hidden.
		String token = member(server, "amy@mail.example", "55500001");
		walk(token, 3);
		MainFragmentActivity main = openBadges(token);
		View detail = openMedal(main, 0);
		assertEquals("總數3個", ((TextView) detail.findViewById(R.id.tx_name)).getText().toString());
		assertEquals("3/5", ((TextView) detail.findViewById(R.id.tx_percent)).getText().toString());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_btn).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.layout_change).getVisibility());
		main.getSupportFragmentManager().popBackStackImmediate();
		// The second medal in the grid has no holders, and its whole progress block is hidden.
		detail = openMedal(main, 1);
		assertEquals("已有0人獲得此獎章", ((TextView) detail.findViewById(R.id.tx_numOfMembersCollected)).getText().toString());
		assertEquals(View.GONE, detail.findViewById(R.id.layout_btn).getVisibility());
		main.getSupportFragmentManager().popBackStackImmediate();
		// the redeem list holds the earned medal only, its button inert
		ListView list = redeemTab(main);
		assertEquals(1, list.getChildCount());
		// The row appears with its date three days back, but layout_register gets no listener
		// while the prize is out of reach.
		assertEquals(List.of("免費身體成份分析", LocalDate.now().minusDays(3).toString(), "你已換領數0次", "換領"), texts(list.getChildAt(0)));
		assertFalse(list.getChildAt(0).findViewById(R.id.layout_register).hasOnClickListeners());
	}

	@Test
	public void redeemMissingChoicesAndATakenSlotAreRefused() throws Exception {
		String token = member(server, "amy@mail.example", "55500001");
		walk(token, 5);
		MainFragmentActivity main = openBadges(token);
		// Starts the booking from the redeem list's row rather than from the medal detail.
		redeemTab(main).getChildAt(0).findViewById(R.id.layout_register).performClick();
		Activity price = follow(main);
		settle();
		// Submit asks for the prize, then the centre, then the date, in turn; the date and time
		// pickers refuse to open until a prize and a centre are chosen.
		assertEquals("請選擇獎品", tap(price, R.id.btnSubmit));
		assertEquals("請先選擇獎品", tap(price, R.id.treatment_advice_date));
		assertEquals("請先選擇獎品", tap(price, R.id.treatment_advice_time));
		tap(price, R.id.treatment_choose);
		pick("身體成份分析");
		assertEquals("請選擇中心地址", tap(price, R.id.btnSubmit));
		assertEquals("請先選擇中心地址", tap(price, R.id.treatment_advice_date));
		assertEquals("請先選擇中心地址", tap(price, R.id.treatment_advice_time));
		tap(price, R.id.treatment_center_ad);
		pick("沙田中心");
		// A time can be picked before any date.
		tap(price, R.id.treatment_advice_time);
		pick("16:00:00");
		assertEquals("請選擇預約日期", tap(price, R.id.btnSubmit));
		tap(price, R.id.treatment_advice_date);
		// The first offered date is kept for Bob's competing booking below.
		String day = offered().get(0);
		pick(day);
		assertEquals(price.getString(R.string.please_tandc), tap(price, R.id.btnSubmit));
		// another centre clears the chosen time
		tap(price, R.id.treatment_center_ad);
		pick("中環中心");
		// With the time cleared, time_tv falls back to its bare label.
		assertEquals("建議時段：", text(price, R.id.time_tv));
		tap(price, R.id.cbAgreeReceive);
		assertEquals("請選擇預約時間", tap(price, R.id.btnSubmit));
		// a slot someone else has taken meanwhile: the server's refusal is shown and the prize stays unused
		wcf(server, "/Submit/TreatmentBooking", member(server, "bob@mail.example", "55500002"),
				new JSONObject().put("treatmentId", "TR1").put("centerId", "CT1").put("timeslot", day + " 16:00:00"));
		tap(price, R.id.treatment_advice_time);
		pick("16:00:00");
		assertEquals("此時段已被預約，請選擇其他時間", tap(price, R.id.btnSubmit));
		assertFalse(price.isFinishing());
		// btnLater closes the screen without booking, and the server still shows no redemption.
		tap(price, R.id.btnLater);
		assertTrue(price.isFinishing());
		assertEquals("0", prize(wcf(server, "/Get/MemberPrize", token, new JSONObject()), 0).getString("redeemedCount"));
	}
}
