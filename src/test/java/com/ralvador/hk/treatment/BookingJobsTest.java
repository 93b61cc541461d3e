package com.ralvador.hk.treatment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.ralvador.hk.AppController;
import com.ralvador.hk.AppHarness;
import com.ralvador.hk.MainFragmentActivity;
import com.ralvador.hk.R;
import com.ralvador.hk.login.SplashActivity;
import com.ralvador.hk.taker.CommonUtillity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StandInServer;

// Book a treatment: treatment, centre, date and a free time, terms, then the success screen
@RunWith(RobolectricTestRunner.class)
public class BookingJobsTest extends AppHarness {

	@Test
	public void bookTreatmentFromTheMenu() throws Exception {
		String token = member(server, "amy@mail.example", "55500001");
		MainFragmentActivity main = launchAs(token);
		tap(main, R.id.btnTreatmentPage);
		Activity booking = follow(main);
		settle();
		tap(booking, R.id.treatment_choose);
		// Treatments are offered in this order.
		assertEquals(List.of("身體成份分析", "營養諮詢"), offered());
		pick("營養諮詢");
		tap(booking, R.id.treatment_center_ad);
		pick("沙田中心");
		tap(booking, R.id.treatment_advice_date);
		// The first day offered; the same day is picked again after the booking.
		String day = offered().get(0);
		pick(day);
		tap(booking, R.id.treatment_advice_time);
		// Every slot of a fresh day is free.
		assertEquals(List.of("10:00:00", "11:00:00", "14:00:00", "15:00:00", "16:00:00"), offered());
		pick("14:00:00");
		tap(booking, R.id.cbAgreeReceive);
		tap(booking, R.id.btnSubmit);
		Activity success = follow(booking);
		assertTrue(texts(success.getWindow().getDecorView()).contains("預約成功"));
		// the slot is taken: the day picked again no longer offers it; the member got the confirmation
		tap(booking, R.id.treatment_advice_date);
		pick(day);
		tap(booking, R.id.treatment_advice_time);
		// 14:00:00 is gone, because one booking takes that slot at that centre.
		assertEquals(List.of("10:00:00", "11:00:00", "15:00:00", "16:00:00"), offered());
		JSONArray inbox = wcf(server, "/Get/Inbox", token, new JSONObject()).getJSONObject(0).getJSONArray("inboxes");
		// The newest inbox message is the last; it names the treatment, the day with the time, and
		// the centre.
		assertEquals("<p>你已預約 營養諮詢，時間 " + day + " 14:00:00，地點 沙田中心。</p>", inbox.getJSONObject(inbox.length() - 1).getString("message"));
		// another day while the network is down: its times are unknown, the last day's are not offered
		System.setProperty("hk.server", "http://127.0.0.1:1");
		tap(booking, R.id.treatment_advice_date);
		// A day not asked about before, so no times are known for it.
		pick(offered().get(1));
		assertEquals("获取預約時間失敗，請重試", tap(booking, R.id.treatment_advice_time));
	}

	/** The booking screen opened for a member whose session is open (as SplashActivity leaves it) */
	private Activity openBooking(String email, String phone) throws Exception {
		CommonUtillity.APP_TOKEN = member(server, email, phone);
		// setup() creates, starts and resumes the screen; settle then lets its first requests
		// answer.
		Activity booking = Robolectric.buildActivity(ActivityTreatmentMain.class).setup().get();
		settle();
		return booking;
	}

	@Test
	public void missingChoicesAreRefused() throws Exception {
		Activity booking = openBooking("amy@mail.example", "55500001");
		// Each refusal names the first missing choice: treatment, then centre, date, time, then
		// the terms.
		assertEquals("請選擇療程", tap(booking, R.id.btnSubmit));
		assertEquals("請先選擇療程", tap(booking, R.id.treatment_advice_date));
		assertEquals("請先選擇療程", tap(booking, R.id.treatment_advice_time));
		tap(booking, R.id.treatment_choose);
		pick("身體成份分析");
		assertEquals("請選擇中心地址", tap(booking, R.id.btnSubmit));
		assertEquals("請先選擇中心地址", tap(booking, R.id.treatment_advice_date));
		assertEquals("請先選擇中心地址", tap(booking, R.id.treatment_advice_time));
		tap(booking, R.id.treatment_center_ad);
		pick("中環中心");
		assertEquals("請選擇預約日期", tap(booking, R.id.btnSubmit));
		assertEquals("請先選擇日期", tap(booking, R.id.treatment_advice_time));
		tap(booking, R.id.treatment_advice_date);
		pick(offered().get(0));
		assertEquals("請選擇預約時間", tap(booking, R.id.btnSubmit));
		tap(booking, R.id.treatment_advice_time);
		pick("10:00:00");
		// another centre clears the chosen time
		tap(booking, R.id.treatment_center_ad);
		pick("沙田中心");
		// The time label falls back to its bare prefix.
		assertEquals("建議時段：", text(booking, R.id.time_tv));
		assertEquals("請選擇預約時間", tap(booking, R.id.btnSubmit));
		tap(booking, R.id.treatment_advice_time);
		pick("10:00:00");
		// All four choices are made; only the terms box is left.
		assertEquals(booking.getString(R.string.please_tandc), tap(booking, R.id.btnSubmit));
		// the terms open without their OK button; unticking the box refuses again
		tap(booking, R.id.preferential_term);
		assertEquals(View.GONE, follow(booking).findViewById(R.id.btnOK).getVisibility());
		tap(booking, R.id.cbAgreeReceive);
		// Two taps: ticked, then unticked.
		tap(booking, R.id.cbAgreeReceive);
		assertEquals(booking.getString(R.string.please_tandc), tap(booking, R.id.btnSubmit));
		// No success screen was started.
		assertEquals(null, shadowOf(booking).getNextStartedActivity());
		// Still one message, so no booking confirmation reached the inbox.
		assertEquals(1, wcf(server, "/Get/Inbox", CommonUtillity.APP_TOKEN, new JSONObject()).getJSONObject(0).getJSONArray("inboxes").length());
	}

	@Test
	public void slotTakenMeanwhileIsRefusedAndAFullDayOffersNone() throws Exception {
		Activity booking = openBooking("amy@mail.example", "55500001");
		tap(booking, R.id.treatment_choose);
		pick("身體成份分析");
		tap(booking, R.id.treatment_center_ad);
		pick("中環中心");
		tap(booking, R.id.treatment_advice_date);
		// The sixth day offered, which the other member then books.
		String day = offered().get(5);
		pick(day);
		tap(booking, R.id.treatment_advice_time);
		pick("15:00:00");
		tap(booking, R.id.cbAgreeReceive);
		// another member books that slot first
		String other = member(server, "bob@mail.example", "55500002");
		JSONObject slot = new JSONObject().put("treatmentId", "TR2").put("centerId", "CT1").put("timeslot", day + " 15:00:00");
		wcf(server, "/Submit/TreatmentBooking", other, slot);
		// The slot was free when picked; the server now refuses it at submit.
		assertEquals("此時段已被預約，請選擇其他時間", tap(booking, R.id.btnSubmit));
		assertEquals(null, shadowOf(booking).getNextStartedActivity());
		// the rest of the day goes too: no time is offered
		for (String time : new String[] {"10:00:00", "11:00:00", "14:00:00", "16:00:00"})
			wcf(server, "/Submit/TreatmentBooking", other, slot.put("timeslot", day + " " + time));
		tap(booking, R.id.treatment_advice_date);
		pick(day);
		tap(booking, R.id.treatment_advice_time);
		// A day with no free time shows an alert instead of the wheel.
		AlertDialog none = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(none.isShowing());
		assertEquals("暫無建議時間", shadowOf(none).getMessage().toString());
	}

	// ---- helpers shared with achievement.BadgeJobsTest ----

	/** A WCFService request as the app sends it; returns response.data */
	public static JSONArray wcf(StandInServer server, String path, String token, JSONObject data) throws Exception {
		// The envelope every WCFService call carries: apikey, session token and data.
		JSONObject request = new JSONObject().put("apikey", 123).put("FWtoken", token).put("data", data);
		// The body wraps it once more under "request".
		JSONObject r = request(server, "/AppWS/WCFService.svc" + path, new JSONObject().put("request", request).toString());
		// optJSONArray gives null when data is not an array, as in a failure or an object reply.
		return r.getJSONObject("response").optJSONArray("data");
	}

	/** Registers, verifies and logs a member in through the server's requests, as the sign-up and login screens do; returns the token */
	public static String member(StandInServer server, String email, String phone) throws Exception {
		return signUp(server, email, "secret1", true, "name=Chan", "phone_mobile_local_number=" + phone);
	}

	/** Opens the app with the saved session of that member (prefs as the login leaves them): the main screen */
	public static MainFragmentActivity launchAs(String token) {
		// commit() writes at once, so the splash reads the session when it starts.
		prefs().edit().putString("defaulttoken", token).putBoolean("isLogin_tag", true).commit();
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The splash finishing is the sign it has started the next screen.
		waitFor("the splash to move on", splash::isFinishing);
		MainFragmentActivity main = (MainFragmentActivity) follow(splash);
		settle();
		return main;
	}

	/** Waits until every Volley request has been answered and its reply handed to the app (the home screen sends many) */
	public static void settle() {
		RequestQueue queue = AppController.getInstance().getRequestQueue();
		// Gives up after 60 s with requests still open.
		long end = System.currentTimeMillis() + 60000;
		List<Request<?>> open = new ArrayList<>();
		do {
			// On timeout, names the requests left open in the last round.
			assertTrue("requests still open: " + open, System.currentTimeMillis() < end);
			open.clear();
			waitFor("the app's requests", () -> true);
			// open.add comes before && false so it runs for every request; the filter itself
			// always answers false.
			queue.cancelAll(request -> open.add(request) && false); // lists the open requests, cancels none
		} while (!open.isEmpty() && sleep());
	}

	private static boolean sleep() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		return true;
	}

	/** Picks the item with that text on the open wheel dialog and confirms */
	public static void pick(String item) {
		Dialog wheel = ShadowDialog.getLatestDialog();
		assertTrue(wheel.isShowing());
		NumberPicker picker = wheel.findViewById(R.id.wheel);
		// indexOf gives -1 for an item not shown, which the next check catches.
		int at = Arrays.asList(picker.getDisplayedValues()).indexOf(item);
		assertTrue(item + " not offered", at >= 0);
		// Assumes the wheel counts from 0, so an index is also its value.
		picker.setValue(at);
		wheel.findViewById(R.id.wheel_ok).performClick();
		assertFalse(wheel.isShowing());
		// A pick may send a request; settle waits for it.
		settle();
	}

	/** The items the open wheel dialog offers */
	public static List<String> offered() {
		Dialog wheel = ShadowDialog.getLatestDialog();
		assertTrue(wheel.isShowing());
		return Arrays.asList(((NumberPicker) wheel.findViewById(R.id.wheel)).getDisplayedValues());
	}

	public static String tap(Activity screen, int id) {
		// Drops earlier toasts, so the one returned comes from this tap.
		ShadowToast.reset();
		screen.findViewById(id).performClick();
		settle();
		return ShadowToast.getTextOfLatestToast();
	}

	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
