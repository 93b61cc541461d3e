/*
 * Robolectric tests of the meal challenge screen that the home screen opens, run through
 * MemberHome against its StandInServer. Each test sets the server's diet tips or the device's
 * share apps, then calls challenge, which launches the app and opens the screen from the home. The
 * tests page through the diet days with the arrows and read each page's title and weekday. They
 * also read the meal orders on the second tab, and follow share and reserve to what they start.
 * The main field keeps the launched activity, so started intents can be read from it.
 */
package com.ralvador.hk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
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
import java.util.List;
import java.util.Locale;

// The meal challenge from the home screen: diet plan by day, meal orders, share and reserve
@RunWith(RobolectricTestRunner.class)
public class MealChallengeJobsTest extends MemberHome {

	/**
	 * Set on each launch; the share test reads the intents it started.
	 */
	private MainFragmentActivity main;

	@Before
	public void laterVisit() {
		notFirstVisit();
		// lastShared is static and outlives a test, so it is cleared before each one.
		ShareDialog.lastShared = null;
	}

	// Starts the app and opens the meal challenge from the home screen (once it shows today's diet, if given)
	private View challenge(String todaysDiet) {
		main = launch();
		View home = homeLoaded(main);
		// Waiting for today's diet on the home means the tips have arrived before the challenge
		// opens.
		if (todaysDiet != null) waitFor("today's diet", () -> text(home, R.id.txtCup).equals(todaysDiet));
		home.findViewById(R.id.lvChallenge).performClick();
		// Lets the fragment transaction from the click take place.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(main) instanceof MenuChallengeFragment);
		return shown(main).getView();
	}

	@Test
	public void dietPlanShowsTodayFirstAndStepsThroughTheDays() {
		// Weekday numbers wrap from 7 back to 1: with today 7, next is 1 and after is 2; with
		// today 3, they are 4 and 5.
		int today = CommonUtillity.getTodayType(), next = today % 7 + 1, after = next % 7 + 1;
		// this week's tips, published with today first
		server.setReference("dietTips", "[" + tip(today, "Today's dish") + "," + tip(next, "Next dish") + "," + tip(after, "Last dish") + "]");
		View challenge = challenge("Today's dish");
		// The diet page fills only after its data arrives.
		waitFor("the diet page", () -> text(challenge, R.id.tx_title).equals("Today's dish"));
		assertEquals("About Today's dish", text(challenge, R.id.tx_description));
		assertEquals(weekday(today), dateOfPage(challenge));
		// On the first page, left stays put.
		challenge.findViewById(R.id.iv_left).performClick();
		assertEquals("Today's dish", text(challenge, R.id.tx_title));
		// Three rights on three pages stop at the last one.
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
		// challenge launches the app anew, so the new tips are read.
		View again = challenge("New today");
		assertEquals("New today", text(again, R.id.tx_title));
		assertEquals(weekday(today), dateOfPage(again));
		again.findViewById(R.id.iv_left).performClick();
		assertEquals(weekday(after), dateOfPage(again));
	}

	@Test
	public void dietTipsPublishedAfterTheStartOpenOnToday() {
		int today = CommonUtillity.getTodayType(), next = today % 7 + 1;
		// The home's first request finds no tips at all.
		server.setReference("dietTips", "[]");
		main = launch();
		waitFor("the home's diet tips", () -> replies("/Get/DietTips") == 1);
		// the week's tips come out: the diet plan asks for them itself
		server.setReference("dietTips", "[" + tip(next, "Next dish") + "," + tip(today, "Today's dish") + "]");
		homeLoaded(main).findViewById(R.id.lvChallenge).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View challenge = shown(main).getView();
		waitFor("today's diet page", () -> text(challenge, R.id.tx_title).equals("Today's dish"));
		assertEquals(weekday(today), dateOfPage(challenge));
	}

	@Test
	public void mealOrdersListThePlanForTheMembersBodyFat() {
		View challenge = challenge(null);
		tab(challenge, 1);
		ListView orders = challenge.findViewById(R.id.order_challenge_listview);
		waitFor("the meal orders", () -> orders.getAdapter() != null);
		orders.measure(0, 0);
		// Laid out so the list makes its rows.
		orders.layout(0, 0, 1000, 2000);
		// body fat at level 3: the plan for the higher levels
		assertEquals(List.of("早餐", "全麥多士配雞蛋", "晚餐", "蔬菜豆腐湯", "睡前", "無糖豆漿"), texts(orders));
	}

	@Test
	public void shareGoesToFacebookOrTheChosenAppAndReserveOpensTheBooking() {
		// Four apps are registered to take shared text, but the share sheet lists only the other
		// three, never Twitter.
		shareApp("com.facebook.katana", "Facebook");
		shareApp("com.whatsapp", "WhatsApp");
		shareApp("com.android.email", "Email");
		shareApp("com.twitter.android", "Twitter");
		View challenge = challenge(null);
		// the challenge's share: Facebook
		((View) challenge.findViewById(R.id.txtShare).getParent()).performClick();
		assertEquals(List.of("Facebook", "WhatsApp", "Email"), texts(shareSheet().getContentView().findViewById(R.id.share_apps)));
		// Facebook takes the link through ShareDialog, whose lastShared keeps the content.
		tapApp("Facebook");
		ShareLinkContent shared = (ShareLinkContent) ShareDialog.lastShared;
		assertEquals("https://app.example/download/download.html", shared.getContentUrl().toString());
		assertEquals("即時啟動你的Smart Health App", shared.getContentTitle());
		// the diet page's share: another app gets the text
		challenge.findViewById(R.id.vpChallenge).findViewById(R.id.btnShare).performClick();
		tapApp("WhatsApp");
		// Any other app gets the plain text and the download link in a send intent aimed at its
		// package.
		Intent send = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("com.whatsapp", send.getPackage());
		assertEquals("即時啟動你的Smart Health App！下載：https://app.healthshare.example/App/download/download.html", send.getStringExtra(Intent.EXTRA_TEXT));
		// reserve: the treatment booking
		challenge.findViewById(R.id.txtReservation).performClick();
		// Reserve starts the treatment booking.
		Intent booking = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityTreatmentMain.class.getName(), booking.getComponent().getClassName());
	}

	/**
	 * Registers an app that answers plain-text ACTION_SEND intents of the default category, under
	 * the given label, so a query for such intents finds it.
	 */
	private static void shareApp(String packageName, String label) {
		ResolveInfo info = new ResolveInfo();
		info.nonLocalizedLabel = label;
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Share";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = packageName;
		Intent send = new Intent(Intent.ACTION_SEND, null).addCategory(Intent.CATEGORY_DEFAULT).setType("text/plain");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, info);
	}

	/**
	 * The newest popup of the app, which must be showing.
	 */
	private static PopupWindow shareSheet() {
		PopupWindow sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(sheet.isShowing());
		return sheet;
	}

	/**
	 * Clicks each entry with the label; a label that isn't listed clicks nothing, which the
	 * caller's later assertions catch.
	 */
	private static void tapApp(String label) {
		ViewGroup apps = shareSheet().getContentView().findViewById(R.id.share_apps);
		for (int i = 0; i < apps.getChildCount(); i++)
			if (((TextView) apps.getChildAt(i)).getText().toString().equals(label)) apps.getChildAt(i).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void tab(View screen, int index) {
		// The first child of the sliding tabs holds one view for each tab.
		ViewGroup strip = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.sliding_tabs)).getChildAt(0);
		strip.getChildAt(index).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String tip(int dateType, String title) {
		// The page shows the description with its tags stripped, as "About " followed by the
		// title.
		return "{dateType:" + dateType + ",title:\"" + title + "\",description:\"<p>About " + title + "</p>\",mediaLib:'diet1'}";
	}

	private static String weekday(int dateType) {
		// Indexed by the weekday number: 1 gives Sunday's name and 7 Saturday's, in Traditional
		// Chinese.
		return new DateFormatSymbols(Locale.TRADITIONAL_CHINESE).getWeekdays()[dateType];
	}

	// The date label of the diet page shown
	private String dateOfPage(View challenge) {
		ViewPager days = challenge.findViewById(R.id.vp_diet);
		// Asks the pager's adapter for the page at the current position to read its date label.
		Fragment page = (Fragment) days.getAdapter().instantiateItem(days, days.getCurrentItem());
		return text(page.getView(), R.id.tx_date);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString().trim();
	}
}
