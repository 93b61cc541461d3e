/*
 * Drives MainFragmentActivity in Robolectric as a logged-in member against the test server. It
 * covers the start-up sync of member, inbox and catalogue, push registration, the bottom tabs, the
 * drawer pages, logout, and the inbox's read and delete flows. Members are registered and logged
 * in by direct server requests rather than through the login screens. The test then checks what
 * the app kept in its store, prefs and statics. Activities made through start() are recorded, so
 * closeAll() can destroy them after each test and end their EventBus subscriptions.
 */
package com.ralvador.hk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvador.hk.Utils.ACache;
import com.ralvador.hk.Utils.SPUtils;
import com.ralvador.hk.achievement.AchievementMainFragment;
import com.ralvador.hk.alliance.AllianceMainFragment;
import com.ralvador.hk.cart.CartMainFragment;
import com.ralvador.hk.dbdata.CartItem;
import com.ralvador.hk.dbdata.Database;
import com.ralvador.hk.dbdata.InboxesItem;
import com.ralvador.hk.dbdata.ProductItem;
import com.ralvador.hk.gcm.QuickstartPreferences;
import com.ralvador.hk.gcm.RegistrationIntentService;
import com.ralvador.hk.healthblind.HealthBlindFragment;
import com.ralvador.hk.help.HelpMainFragment;
import com.ralvador.hk.history.HistoryMainFragment;
import com.ralvador.hk.login.ActivityCreateNDAccount;
import com.ralvador.hk.login.LoginFragment;
import com.ralvador.hk.login.SplashActivity;
import com.ralvador.hk.main.MainFragment;
import com.ralvador.hk.main.SettingsFragment;
import com.ralvador.hk.message.MessageDetailFragment;
import com.ralvador.hk.message.MessageMainFragment;
import com.ralvador.hk.product.ProductMainFragment;
import com.ralvador.hk.solution.SolutionMainFragment;
import com.ralvador.hk.taker.CommonUtillity;
import com.ralvador.hk.treatment.ActivityTreatmentMain;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

// The main screen: start-up sync, tabs and drawer, logout, inbox
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest extends AppHarness {

	/**
	 * Static, so it outlives a single test; closeAll empties it after each one.
	 */
	private static final List<ActivityController<?>> started = new ArrayList<>();

	@After
	public void closeScreens() {
		closeAll();
	}

	// Destroys the screens a test started (they stay EventBus subscribers until then)
	public static void closeAll() {
		for (ActivityController<?> c : started)
			try {
				// Runs the rest of the lifecycle in order. A screen the test already destroyed
				// throws, and that is swallowed so the remaining screens still get destroyed.
				c.pause().stop().destroy();
			} catch (RuntimeException ignored) {
				// already finished or destroyed
			}
		started.clear();
	}

	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		// Recorded before setup, so a screen whose setup throws is still destroyed by closeAll.
		started.add(c);
		return c.setup().get();
	}

	public static ActivityController<?> controllerOf(Activity activity) {
		for (ActivityController<?> c : started)
			if (c.get() == activity) return c;
		// Only activities made through start() can be found; any other activity fails the test.
		throw new AssertionError("not started here");
	}

	// One WCF request of the app's API sent straight to the stand-in server
	public static JSONObject post(AppHarness test, String path, JSONObject request) throws Exception {
		// Puts apikey into the caller's own request object, then wraps it as {"request": ...}. For
		// example, the path /Get/Inbox goes to /AppWS/WCFService.svc/Get/Inbox.
		return request(test.server, "/AppWS/WCFService.svc" + path, new JSONObject().put("request", request.put("apikey", 123)).toString());
	}

	/**
	 * A member registered, verified and logged in on the stand-in server through its requests (46, 54, 55, 52, 57),
	 * with what the login screen keeps of it (prefs, session and member statics). Returns the token.
	 */
	public static String loginMember(AppHarness test, String name, String email, String phone) throws Exception {
		// The name, gender and phone go along as registration_info fields, and every member gets
		// the password pw1.
		String token = signUp(test.server, email, "pw1", true, "name=" + name, "gender=F", "phone_mobile_local_number=" + phone);
		saveLogin(test.server, token, email);
		// saveLogin fills the prefs and member_id. These statics complete a logged-in session, and
		// AppHarness resets them before each test.
		CommonUtillity.APP_TOKEN = token;
		CommonUtillity.isLogin = true;
		LoginFragment.login_id = email;
		return token;
	}

	public static <T extends Database> List<Database> stored(Class<T> cls) throws Exception {
		// Filters on the current LoginFragment.member_id, so it is only meaningful after
		// loginMember or saveLogin has set that id.
		return Database.getDatas(RuntimeEnvironment.getApplication(), cls, "member_id", LoginFragment.member_id);
	}

	public static Fragment shown(MainFragmentActivity main) {
		// Idles the looper first, so a committed fragment transaction has run before the container
		// is read.
		waitFor("the fragment transaction", () -> true);
		return main.getSupportFragmentManager().findFragmentById(R.id.main);
	}

	private String token;

	/**
	 * Keeps the token in a field for book() and the direct inbox requests.
	 */
	private MainFragmentActivity launchAsMember() throws Exception {
		token = loginMember(this, "Amy", "amy@mail.example", "55501111");
		return startMain();
	}

	private MainFragmentActivity startMain() {
		MainFragmentActivity main = start(MainFragmentActivity.class, null);
		// Start-up counts as done only when the server time and product server time keys for this
		// login id are saved, the member id is set and the first-login flag is cleared. Waiting on
		// all four lets later checks see every start-up result.
		waitFor("the start-up sync", () -> !"".equals(SPUtils.get(main, "serverTime" + LoginFragment.login_id, ""))
				&& !"".equals(SPUtils.get(main, "productServerTime" + LoginFragment.login_id, "")) && !MainFragmentActivity.member_id.isEmpty()
				&& !prefs().getBoolean(CommonUtillity.isFirstLoginTag, true));
		return main;
	}

	private static TextView badge(Activity main) {
		return (TextView) main.findViewById(R.id.txtMsgPageBadge);
	}

	private void book(String slot) throws Exception {
		// slot is one digit placed in the timeslot's day, so "1" and "2" book different slots.
		// Each booking adds one message to the member's inbox on the server, which the inbox tests
		// count.
		JSONObject r = post(this, "/Submit/TreatmentBooking", new JSONObject().put("FWtoken", token)
				.put("data", new JSONObject().put("treatmentId", "TR1").put("centerId", "CT1").put("timeslot", "2030-01-0" + slot + " 10:00:00")));
		assertEquals(1, r.getJSONObject("response").getInt("code"));
	}

	@Test
	public void startUpSyncsMemberInboxAndCatalogueAndRegistersForPushes() throws Exception {
		MainFragmentActivity main = launchAsMember();
		// Both ids come from the start-up sync and are matched against the server's own record of
		// the member.
		assertEquals(server.getMember("amy@mail.example").memberId, MainFragmentActivity.member_id);
		assertEquals("amy@mail.example", MainFragmentActivity.login_id);
		// the welcome message, unread, in the store and on the drawer badge
		List<Database> inbox = stored(InboxesItem.class);
		// A new member has exactly one message, the welcome message; status 0 means unread.
		assertEquals(1, inbox.size());
		assertEquals("歡迎加入", ((InboxesItem) inbox.get(0)).subject);
		assertEquals(0, ((InboxesItem) inbox.get(0)).status);
		assertEquals(View.VISIBLE, badge(main).getVisibility());
		assertEquals("1", badge(main).getText().toString());
		// the whole catalogue in the store
		List<Database> products = stored(ProductItem.class);
		// The server's catalogue holds four products, and start-up stores all of them.
		assertEquals(4, products.size());
		// push registration: the service was started, and it gets a token
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(RegistrationIntentService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildIntentService(RegistrationIntentService.class, service).create().handleIntent();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false));
	}

	@Test
	public void nextStartAddsNewMessagesAndKeepsWhatWasRead() throws Exception {
		MainFragmentActivity main = launchAsMember();
		InboxesItem welcome = (InboxesItem) stored(InboxesItem.class).get(0);
		// Marked read locally before the restart; the later status check shows the next sync keeps
		// that state.
		welcome.status = 1;
		Database.saveData(main, InboxesItem.class, welcome);
		// The first screen is destroyed before booking, so the new messages arrive only through
		// the next start's sync.
		controllerOf(main).pause().stop().destroy();
		book("1");
		book("2");

		MainFragmentActivity again = startMain();
		List<Database> inbox = stored(InboxesItem.class);
		// The welcome message plus two booking messages; the badge counts only the two unread
		// ones.
		assertEquals(3, inbox.size());
		assertEquals(1, status(welcome.id2));
		assertEquals("2", badge(again).getText().toString());
	}

	@Test
	public void bottomTabsOpenTheirSections() throws Exception {
		MainFragmentActivity main = launchAsMember();
		int[] tabs = {R.id.btnTab1, R.id.btnTab2, R.id.btnTab3, R.id.btnTab4, R.id.btnTab5};
		Class<?>[] sections = {MainFragment.class, HealthBlindFragment.class, SolutionMainFragment.class, AllianceMainFragment.class,
				ProductMainFragment.class};
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			assertEquals(sections[i], shown(main).getClass());
			// Only checks that the tapped tab has some background drawable.
			assertTrue("tab " + (i + 1), main.findViewById(tabs[i]).getBackground() != null);
		}
		// the drawer's Home, after another tab and again: a new home each time
		for (int i = 0; i < 2; i++) {
			// Opens the drawer and taps Home, then switches to tab 2, so the next pass taps Home
			// from another section.
			main.findViewById(R.id.btnMenu).performClick();
			main.findViewById(R.id.btnMainPage).performClick();
			assertEquals(MainFragment.class, shown(main).getClass());
			main.findViewById(R.id.btnTab2).performClick();
		}
	}

	@Test
	public void drawerShowsMemberAndCartBadgeAndOpensEachPage() throws Exception {
		MainFragmentActivity main = launchAsMember();
		// One product in the cart makes the drawer's cart badge read 1.
		Database.saveData(main, CartItem.class, CommonUtillity.setCartItemData((ProductItem) stored(ProductItem.class).get(0), 0));
		main.findViewById(R.id.btnMenu).performClick();
		// The drawer only finishes opening once its scroll frames have run.
		settle(main);
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		assertTrue(drawer.isDrawerOpen(main.findViewById(R.id.right_drawer)));
		assertEquals("Amy", ((TextView) main.findViewById(R.id.right_drawer_profile_name)).getText().toString());
		TextView cartBadge = (TextView) main.findViewById(R.id.txtCartPageBadge);
		assertEquals(View.VISIBLE, cartBadge.getVisibility());
		assertEquals("1", cartBadge.getText().toString());

		int[] items = {R.id.btnMsgPage, R.id.btnCartPage, R.id.btnRewardsPage, R.id.btnSettingsPage, R.id.btnHelpPage};
		Class<?>[] pages = {MessageMainFragment.class, CartMainFragment.class, AchievementMainFragment.class, SettingsFragment.class,
				HelpMainFragment.class};
		for (int i = 0; i < items.length; i++) {
			// The drawer is reopened for each item because picking a page closes it, as the
			// assertion below checks.
			main.findViewById(R.id.btnMenu).performClick();
			main.findViewById(items[i]).performClick();
			settle(main);
			assertEquals(pages[i], shown(main).getClass());
			assertFalse(drawer.isDrawerOpen(main.findViewById(R.id.right_drawer)));
		}
		main.findViewById(R.id.btnHistoryPage).performClick();
		// Unlike the pages above, the history page is polled until it is shown.
		waitFor("the purchase records", () -> shown(main) instanceof HistoryMainFragment);

		main.findViewById(R.id.btnTreatmentPage).performClick();
		// Treatment opens a separate activity, so only the started intent is checked.
		assertEquals(ActivityTreatmentMain.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.lvProfilePic).performClick();
		Intent profile = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityCreateNDAccount.class.getName(), profile.getComponent().getClassName());
		// The profile screen gets the saved member info JSON as its userinfo extra.
		assertEquals("Amy", new JSONObject(profile.getStringExtra("userinfo")).getJSONObject("data").getString("name"));
	}

	@Test
	public void logoutClearsTheSessionAndTheNextLaunchStartsAtLogin() throws Exception {
		MainFragmentActivity main = launchAsMember();
		// A cached entry, used to check that logout clears the cache as well.
		ACache.get(main).put("resourcetaker_getmemberprize", new JSONObject().put("k", "v"));
		main.findViewById(R.id.btnMenu).performClick();
		main.findViewById(R.id.btnLogout).performClick();

		assertEquals(LoginFragmentActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		// Logout removes the token key entirely, clears the login flag, the cache entry and the
		// in-memory token, and finishes the main screen.
		assertFalse(prefs().contains("defaulttoken"));
		assertFalse(prefs().getBoolean("isLogin_tag", false));
		assertNull(ACache.get(main).getAsString("resourcetaker_getmemberprize"));
		assertEquals("", CommonUtillity.APP_TOKEN);

		// With the prefs cleared, a fresh splash must route to login rather than the main screen.
		Activity splash = start(SplashActivity.class, null);
		waitFor("the splash to move on", splash::isFinishing);
		assertEquals(LoginFragmentActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	private ListView openInbox(MainFragmentActivity main) {
		main.findViewById(R.id.btnMenu).performClick();
		main.findViewById(R.id.btnMsgPage).performClick();
		// The inbox fragment arrives through a transaction, so its list may not exist yet.
		waitFor("the inbox list", () -> main.findViewById(R.id.lv_message) != null);
		ListView list = (ListView) main.findViewById(R.id.lv_message);
		// Waits until every adapter row has a child view, so the getChildAt indexes used below
		// match adapter positions.
		waitFor("the inbox rows", () -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount());
		return list;
	}

	@Test
	public void inboxOpensAMessageAsReadAndDeletesAnother() throws Exception {
		// The first launch only creates the member and the welcome message. Destroying it lets the
		// booking message arrive through the second start.
		controllerOf(launchAsMember()).pause().stop().destroy();
		book("1");
		MainFragmentActivity main = startMain();
		assertEquals("2", badge(main).getText().toString());

		ListView list = openInbox(main);
		assertEquals(2, list.getAdapter().getCount());
		List<String> shown = texts(list);
		assertTrue(shown.toString(), shown.contains("歡迎加入") && shown.contains("預約成功"));
		// open the welcome message: detail, read in the store, one unread left on the badge
		int welcome = texts(list.getChildAt(0)).contains("歡迎加入") ? 0 : 1;
		String welcomeId = ((InboxesItem) Database.getDatas(main, InboxesItem.class, "subject", "歡迎加入").get(0)).id2;
		list.performItemClick(list.getChildAt(welcome), welcome, welcome);
		// The read state is saved after the click has been handled, so the store is polled.
		waitFor("the message to be saved read", () -> status(welcomeId) == 1);
		Fragment detail = main.getSupportFragmentManager().findFragmentById(R.id.message_main);
		assertTrue(detail instanceof MessageDetailFragment);
		// The detail's texts include the subject and the member's name.
		assertTrue(texts(detail.getView()).containsAll(List.of("健康管家", "歡迎加入", "Amy")));
		assertEquals("1", badge(main).getText().toString());
		main.getSupportFragmentManager().popBackStackImmediate();
		// a detail made before another one shows its own message
		InboxesItem other = new InboxesItem();
		other.subject = "另一個";
		Fragment first = MessageDetailFragment.newInstance(main, (InboxesItem) Database.getDatas(main, InboxesItem.class, "id2", welcomeId).get(0));
		MessageDetailFragment.newInstance(main, other);
		main.getSupportFragmentManager().beginTransaction().add(R.id.message_main, first).commit();
		main.getSupportFragmentManager().executePendingTransactions();
		assertTrue(texts(first.getView()).contains("歡迎加入"));
		main.getSupportFragmentManager().beginTransaction().remove(first).commit();
		main.getSupportFragmentManager().executePendingTransactions();

		// delete the booking message with its swipe menu: gone on the server, in the store and from the badge
		int booking = 1 - welcome;
		String bookingId = ((InboxesItem) Database.getDatas(main, InboxesItem.class, "subject", "預約成功").get(0)).id2;
		// Taps the delete button in the row's swipe menu directly, without a swipe gesture.
		clickText(list.getChildAt(booking), "刪除");
		waitFor("the delete", () -> list.getAdapter().getCount() == 1);
		assertEquals("刪除成功", ShadowToast.getTextOfLatestToast());
		// status() gives -1 once the row is gone from the store.
		assertEquals(-1, status(bookingId));
		assertEquals(View.GONE, badge(main).getVisibility());
		JSONObject onServer = post(this, "/Get/Inbox", new JSONObject().put("FWtoken", token).put("lastModifiedAt", ""));
		// Only the welcome message is left on the server.
		assertEquals(1, onServer.getJSONObject("response").getJSONArray("data").getJSONObject(0).getJSONArray("inboxes").length());
	}

	@Test
	public void inboxFetchesWhenTheStoreWasEmptyAndKeepsAMessageTheServerRefusesToDelete() throws Exception {
		token = loginMember(this, "Amy", "amy@mail.example", "55501111");
		// The welcome message is deleted on the server before the app starts, so the start-up sync
		// leaves the store empty and the badge hidden.
		String welcomeId = post(this, "/Get/Inbox", new JSONObject().put("FWtoken", token).put("lastModifiedAt", ""))
				.getJSONObject("response").getJSONArray("data").getJSONObject(0).getJSONArray("inboxes").getJSONObject(0).getString("id");
		post(this, "/Delete/Inbox", new JSONObject().put("FWtoken", token).put("data", new JSONObject().put("inboxId", welcomeId)));
		MainFragmentActivity main = startMain();
		assertEquals(View.GONE, badge(main).getVisibility());
		// Booked after start-up, so the new message is not stored and the inbox must fetch it
		// itself.
		book("1");

		// the store is empty: the inbox asks the server itself
		ListView list = openInbox(main);
		waitFor("the new message", () -> list.getAdapter().getCount() == 1);
		assertTrue(texts(list).contains("預約成功"));

		// deleted meanwhile on another device: the server refuses, the message stays
		String id = ((InboxesItem) stored(InboxesItem.class).get(0)).id2;
		// Deleting on the server first makes the app's own delete request fail. The app shows its
		// network-error toast and keeps the row in both the list and the store.
		post(this, "/Delete/Inbox", new JSONObject().put("FWtoken", token).put("data", new JSONObject().put("inboxId", id)));
		clickText(list.getChildAt(0), "刪除");
		waitFor("the refusal", () -> "網絡連線錯誤，請稍後再試".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, stored(InboxesItem.class).size());
	}

	// Lets the drawer's slide run to its end (Robolectric draws no frames, so each frame's computeScroll is called here)
	public static void settle(Activity main) {
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		// 50 frames of 20 ms give the drawer one second of animation time.
		for (int frame = 0; frame < 50; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			drawer.computeScroll();
		}
	}

	// The read state of a stored message, -1 when it is not stored
	public static int status(String id2) {
		// Checked exceptions are wrapped, so the helper can be called inside waitFor's
		// BooleanSupplier lambdas.
		try {
			List<Database> rows = Database.getDatas(RuntimeEnvironment.getApplication(), InboxesItem.class, "id2", id2);
			return rows.isEmpty() ? -1 : ((InboxesItem) rows.get(0)).status;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// Clicks the view under root that shows the text
	public static void clickText(View root, String text) {
		View v = find(root, text);
		// The failure message lists the texts that were found, to show what the view held.
		if (v == null) throw new AssertionError("no " + text + " in " + texts(root));
		v.performClick();
	}

	private static View find(View v, String text) {
		// Depth-first, and returns the first match in child order. Unlike texts(), it does not
		// skip hidden views.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		return null;
	}
}
