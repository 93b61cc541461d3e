/*
 * Robolectric tests of push handling, driven by handing bundles straight to MyGcmListenerService
 * and then reading what the shadow notification manager holds or which activity the shadows record
 * as started. One group covers the app in the background, in front, or destroyed, and checks
 * whether a push becomes a notification, a broadcast to MyPushNotifyRec, a browser link or the
 * prize pop-up. Another starts PopPrizeActivity with a gift list and checks its pages after a
 * member's steps are posted to the stub server. Member state comes from MainScreenJobsTest
 * helpers, and every test ends with its closeAll.
 */
package com.ralvador.hk.gcm;

import static com.ralvador.hk.MainScreenJobsTest.loginMember;
import static com.ralvador.hk.MainScreenJobsTest.post;
import static com.ralvador.hk.MainScreenJobsTest.shown;
import static com.ralvador.hk.MainScreenJobsTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.ralvador.hk.AppHarness;
import com.ralvador.hk.MainFragmentActivity;
import com.ralvador.hk.MainScreenJobsTest;
import com.ralvador.hk.R;
import com.ralvador.hk.achievement.BadgeJobsTest;
import com.ralvador.hk.login.SplashActivity;
import com.ralvador.hk.product.ProductMainFragment;
import com.ralvador.hk.taker.CommonUtillity;
import com.ralvador.hk.treatment.ActivityTreatmentMain;
import com.ralvador.hk.treatment.PriceActivity;
import com.ralvador.hk.view.PopPromotionView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPendingIntent;

import java.time.LocalDate;
import java.util.List;

// Receiving a push, tapping it, and the prize pop-up
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest extends AppHarness {

	/**
	 * The application whose shadow records every activity started and holds the notification
	 * manager the tests read.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by startMain and walker from the login; walker sends it with the posted steps.
	 */
	private String token;

	/**
	 * JUnit runs this after every test, passed or failed.
	 */
	@After
	public void closeScreens() {
		MainScreenJobsTest.closeAll();
	}

	/**
	 * Logs in Amy, starts the main screen with no intent, and returns only once its first-login
	 * pages are over.
	 */
	private MainFragmentActivity startMain() throws Exception {
		token = loginMember(this, "Amy", "amy@mail.example", "55501111");
		MainFragmentActivity main = start(MainFragmentActivity.class, null);
		// The default true counts a tag not yet written as still the first login, so the wait goes
		// on until the app writes false.
		waitFor("the home screen", () -> !prefs().getBoolean(CommonUtillity.isFirstLoginTag, true));
		return main;
	}

	// The push host hands a message to the listener service
	private void receive(String... keyValues) {
		// Arguments come in key, value pairs: receive("alert", "x", "ToAppPage", "9") gives the
		// bundle {alert=x, ToAppPage=9}; an odd count runs past the array on the last key.
		Bundle data = new Bundle();
		for (int i = 0; i < keyValues.length; i += 2) data.putString(keyValues[i], keyValues[i + 1]);
		// A fresh service instance is built and created for each push, and "1234" is passed as the
		// sender.
		Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived("1234", data);
	}

	private List<Notification> posted() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * The first posted notification whose text equals the argument; String.valueOf makes a missing
	 * text the string "null" instead of throwing.
	 */
	private Notification posted(String text) {
		for (Notification n : posted())
			if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) return n;
		throw new AssertionError("no notification " + text);
	}

	/**
	 * Fails unless exactly one notification has been posted so far.
	 */
	private Notification onlyNotification() {
		assertEquals(1, posted().size());
		return posted().get(0);
	}

	// The user taps the notification
	private void tap(Notification n) throws Exception {
		// Fires the notification's PendingIntent; the wait's condition holds at once, as in
		// ShopHarness.idle, so it only lets the tap be handled before the checks.
		n.contentIntent.send();
		waitFor("the tap", () -> true);
	}

	/**
	 * No activity is started here, so the app counts as in the background for both pushes.
	 */
	@Test
	public void pushInTheBackgroundPostsANotificationForAPageOrALink() throws Exception {
		receive("alert", "新產品推介", "ToAppPage", "9");
		Notification n = onlyNotification();
		assertEquals(CommonUtillity.APP_NAME, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("新產品推介", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// A page push is tapped through a broadcast to MyPushNotifyRec, which gets the whole push
		// back as JSON in pushMessage.
		ShadowPendingIntent tap = shadowOf(n.contentIntent);
		assertTrue(tap.isBroadcast());
		Intent broadcast = tap.getSavedIntent();
		assertEquals(MyPushNotifyRec.class.getName(), broadcast.getComponent().getClassName());
		assertEquals("hk.ralvador.com.android", broadcast.getAction());
		JSONObject message = new JSONObject(broadcast.getStringExtra("pushMessage"));
		assertEquals("9", message.getString("ToAppPage"));
		assertEquals("新產品推介", message.getString("alert"));

		// page 0: the notification opens the link in a browser
		receive("alert", "優惠", "ToAppPage", "0", "ToExternalUrl", "https://shop.example/offer");
		// Two notifications are posted by now, so this one is picked by its text.
		ShadowPendingIntent link = shadowOf(posted("優惠").contentIntent);
		assertTrue(link.isActivity());
		assertEquals(Intent.ACTION_VIEW, link.getSavedIntent().getAction());
		assertEquals("https://shop.example/offer", link.getSavedIntent().getDataString());
	}

	@Test
	public void pushWithTheAppInFrontOpensThePrizePopUpForGiftsAndNotifiesOtherwise() throws Exception {
		MainFragmentActivity main = startMain();
		receive("alert", "你獲得了獎章", "giftItemList", "1,P1");
		// The gift goes straight to the pop-up, with giftItemList passed unchanged as its message.
		Intent popUp = shadowOf(app).getNextStartedActivity();
		assertEquals(PopPrizeActivity.class.getName(), popUp.getComponent().getClassName());
		assertEquals("1,P1", popUp.getStringExtra("message"));
		assertTrue(posted().isEmpty());

		// A push without giftItemList still only notifies, even with the main screen in front.
		receive("alert", "預約提醒", "ToAppPage", "15");
		assertEquals("預約提醒", onlyNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// in the background a gift is only a notification
		MainScreenJobsTest.controllerOf(main).pause();
		receive("alert", "你獲得了獎章", "giftItemList", "1,P1");
		// Two: the reminder above plus this gift, with no pop-up started for it.
		assertEquals(2, posted().size());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/**
	 * The same notification tap, with the main screen resumed, switches pages inside it for page 9
	 * and starts another activity for page 15.
	 */
	@Test
	public void tapWithTheMainScreenUpOpensThePageThePushNames() throws Exception {
		MainFragmentActivity main = startMain();
		receive("alert", "新產品推介", "ToAppPage", "9");
		tap(onlyNotification());
		assertEquals(ProductMainFragment.class, shown(main).getClass());
		assertTrue(main.findViewById(R.id.btnTab5).getBackground() != null);

		receive("alert", "預約提醒", "ToAppPage", "15");
		tap(posted("預約提醒"));
		Intent next = shadowOf(main).getNextStartedActivity();
		// Skips any main-screen starts queued ahead of the page's own activity.
		while (next != null && next.getComponent().getClassName().equals(MainFragmentActivity.class.getName()))
			next = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityTreatmentMain.class.getName(), next.getComponent().getClassName());

		// a gift received while away is shown in the prize pop-up when tapped
		MainScreenJobsTest.controllerOf(main).pause();
		receive("alert", "你獲得了獎章", "giftItemList", "1,P1");
		// Resumed before the tap, so the tap finds the main screen up and opens the pop-up from
		// there.
		MainScreenJobsTest.controllerOf(main).resume();
		tap(posted("你獲得了獎章"));
		Intent popUp = shadowOf(main).getNextStartedActivity();
		assertEquals(PopPrizeActivity.class.getName(), popUp.getComponent().getClassName());
		assertEquals("1,P1", popUp.getStringExtra("message"));
	}

	/**
	 * With the main screen destroyed, the tap starts SplashActivity carrying the push, the splash
	 * passes it on to the main screen, and the home screen then opens page 9.
	 */
	@Test
	public void tapWithTheAppClosedLaunchesItAndTheHomeScreenOpensThePage() throws Exception {
		MainScreenJobsTest.controllerOf(startMain()).pause().stop().destroy();
		receive("alert", "新產品推介", "ToAppPage", "9");
		tap(onlyNotification());
		Intent launch = shadowOf(app).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
		assertEquals("9", new JSONObject(launch.getStringExtra("pushMessage")).getString("ToAppPage"));

		Activity splash = start(SplashActivity.class, launch);
		waitFor("the splash to move on", splash::isFinishing);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainFragmentActivity.class.getName(), next.getComponent().getClassName());
		MainFragmentActivity main = start(MainFragmentActivity.class, next);
		waitFor("the home screen to open the page", () -> shown(main) instanceof ProductMainFragment);
		// No target page is left stored once the home screen has opened it.
		assertEquals("", CommonUtillity.getToPage(app));
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof PopPromotionView)); // the page instead of the promotion
	}

	/**
	 * Starts the pop-up on a gift list and waits until its pager has an adapter; pages are checked
	 * only after that.
	 */
	private PopPrizeActivity popUp(String giftItemList) {
		PopPrizeActivity pop = start(PopPrizeActivity.class, new Intent(app, PopPrizeActivity.class).putExtra("message", giftItemList));
		ViewPager pages = (ViewPager) pop.findViewById(R.id.guidePages);
		waitFor("the prize pages", () -> pages.getAdapter() != null);
		return pop;
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	// A member who walked enough for the walker's prize
	private void walker() throws Exception {
		token = loginMember(this, "Amy", "amy@mail.example", "55501111");
		JSONArray days = new JSONArray();
		for (int i = 1; i <= 5; i++) days.put(new JSONObject().put("date", LocalDate.now().minusDays(i) + " 00:00:00").put("steps", 12000));
		post(this, "/Submit/Steps", new JSONObject().put("FWtoken", token).put("data", new JSONObject().put("stepsDataList", days)));
	}

	@Test
	public void prizePopUpShowsTheWonMedalsAndRedeemsWhatCanBeRedeemed() throws Exception {
		walker();
		// Entries are split by ';' and each holds a medal id and a prize id; three entries give
		// two pages here.
		PopPrizeActivity pop = popUp("1,P1;3,P3;9,P9");
		ViewPager pages = (ViewPager) pop.findViewById(R.id.guidePages);
		assertEquals(2, pages.getAdapter().getCount());
		View walker = pages.getChildAt(0), shopper = pages.getChildAt(1);
		assertEquals("免費身體成份分析", text(walker, R.id.title));
		assertEquals("恭喜你獲得步行達人獎章！", text(walker, R.id.onPopUp));
		// changge is shown only on the page whose prize can be redeemed; the shopper's page offers
		// sharing instead.
		assertEquals(View.VISIBLE, walker.findViewById(R.id.changge).getVisibility());
		assertEquals("會員禮品", text(shopper, R.id.title));
		assertEquals("恭喜你獲得健康購物獎章！", text(shopper, R.id.onPopUp));
		assertEquals(View.GONE, shopper.findViewById(R.id.changge).getVisibility());
		assertEquals(View.VISIBLE, shopper.findViewById(R.id.btnShare).getVisibility());

		// Redeeming starts PriceActivity with the prize's id and its name from the medal list.
		walker.findViewById(R.id.changge).performClick();
		Intent booking = shadowOf(pop).getNextStartedActivity();
		assertEquals(PriceActivity.class.getName(), booking.getComponent().getClassName());
		assertEquals("P1", booking.getStringExtra("prizeId"));
		assertEquals("身體成份分析", booking.getStringExtra("prizeName"));
	}

	@Test
	public void prizePopUpPassesAMedalWithoutPrizesAndRedeemsAPrizeWithoutPicture() throws Exception {
		// The medal list is replaced by a single medal, P1, whose entry has no picture field.
		server.setReference("medals", BadgeJobsTest.medals("{prizeId:'P1',name:'免費身體成份分析',prizeName:'身體成份分析',accumulableQuantity:5}"));
		walker();
		ViewPager pages = (ViewPager) popUp("1,P1").findViewById(R.id.guidePages);
		assertEquals(1, pages.getAdapter().getCount());
		assertEquals(View.VISIBLE, pages.getChildAt(0).findViewById(R.id.changge).getVisibility());
	}
}
