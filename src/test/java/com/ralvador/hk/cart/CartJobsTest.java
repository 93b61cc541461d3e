/*
 * Runs the shop's checkout under Robolectric, clicking through the cart, the receiving-method
 * screen and payment while checking totals, toasts and the server's invoice records. Products from
 * the local database are placed in the cart the way the product screens save them. fillCart always
 * adds a fixed combo after the given single products, so each cart holds it until a row is
 * deleted. offline swaps the server address in a system property to fail requests mid-flow, and
 * each test that calls it switches back before going on. Payment stays unpaid until the test
 * server is told the invoice is paid.
 */
package com.ralvador.hk.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.ralvador.hk.MainFragmentActivity;
import com.ralvador.hk.R;
import com.ralvador.hk.dbdata.CartItem;
import com.ralvador.hk.dbdata.Database;
import com.ralvador.hk.dbdata.ProductItem;
import com.ralvador.hk.login.LoginFragment;
import com.ralvador.hk.taker.CommonUtillity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

// Cart and checkout: review the cart, delivery or pick-up, payment
@RunWith(RobolectricTestRunner.class)
public class CartJobsTest extends ShopHarness {

	/**
	 * Finds the stored product with that id2 belonging to the member id LoginFragment currently
	 * holds.
	 */
	private static ProductItem product(String id) throws Exception {
		return (ProductItem) Database.getDatasAtFirst1(RuntimeEnvironment.getApplication(), ProductItem.class, "id2", id, "member_id", LoginFragment.member_id);
	}

	// The cart as the product screens leave it: single products, and the energy combo added twice on the combos page
	private static void fillCart(String... ids) throws Exception {
		// Single products are saved through the app's own setCartItemData, one row each, in the
		// order given, which is the order the cart shows them.
		for (String id : ids) Database.saveData(RuntimeEnvironment.getApplication(), CartItem.class, CommonUtillity.setCartItemData(product(id), 0));
		// The combo is a type 2 row with a count of 2, holding product S3 as JSON in
		// groupJsonArray; the cart lists that product beneath the combo.
		CartItem combo = new CartItem();
		combo.id2 = combo.name = "活力體能組合";
		combo.type = 2;
		combo.supplementAddCount = 2;
		combo.groupJsonArray = new JSONArray().put(CommonUtillity.ObjectToJSONObject(product("S3"))).toString();
		Database.saveData(RuntimeEnvironment.getApplication(), CartItem.class, combo);
	}

	private static View openCart(MainFragmentActivity main) {
		tap(main, R.id.btnMenu);
		tap(main, R.id.btnCartPage);
		// Returns the view of the CartOrderDataFragment once it is shown, after the menu and
		// cart-page taps.
		return await(main, CartOrderDataFragment.class).getView();
	}

	private static String total(View order) {
		return ((TextView) order.findViewById(R.id.cart_order_total_price)).getText().toString();
	}

	// Texts of the screen less the swipe menus' hidden buttons
	private static List<String> shownTexts(View root) {
		// removeAll drops every copy of both words, not just the first.
		List<String> out = texts(root);
		out.removeAll(Arrays.asList("取消", "刪除"));
		return out;
	}

	@Test
	public void cartCountsUpAndDownDeletesAndGoesOnForAMember() throws Exception {
		register();
		signIn();
		MainFragmentActivity main = main();
		fillCart("S2", "S1");
		View order = openCart(main);
		// HKD1100 = 180 + 280 + 2 × 320, with the combo counted twice.
		assertEquals(Arrays.asList("纖維飲品", "HK$180", "1", "纖體膠囊", "HK$280", "1", "活力體能組合", "HK$320", "2", "活力蛋白粉", "HK$320    x 1",
				"總額：", "HKD1100", "下一步"), shownTexts(order));

		// The first row's plus raises 纖維飲品 to two: 1100 + 180 = 1280.
		tap(all(order, R.id.order_add).get(0));
		assertEquals("HKD1280", total(order));
		// minus stops at one
		tap(all(order, R.id.order_delete).get(0));
		tap(all(order, R.id.order_delete).get(0));
		// The two minuses go 2 → 1, then stay at 1, so the total is back at 1100.
		assertEquals("HKD1100", total(order));
		// The combo's own plus gives three combos: 3 × 320 = HK$960 in textView39, and 180 + 280 +
		// 960 = 1420.
		tap(all(order, R.id.order_num_one_add).get(0));
		assertEquals("HK$960", ((TextView) order.findViewById(R.id.textView39)).getText().toString());
		assertEquals("HKD1420", total(order));
		// The stored cart follows the screen's counts.
		assertEquals(Arrays.asList("纖維飲品 x1", "纖體膠囊 x1", "活力體能組合 x3"), cart());
		// a cleared count: plus and minus leave the cart as it is
		((EditText) all(order, R.id.order_num).get(0)).setText("");
		tap(all(order, R.id.order_add).get(0));
		((EditText) order.findViewById(R.id.order_num_one)).setText("");
		tap(all(order, R.id.order_num_one_delete).get(0));
		assertEquals("HKD1420", total(order));
		assertEquals(Arrays.asList("纖維飲品 x1", "纖體膠囊 x1", "活力體能組合 x3"), cart());

		// swiped rows show "delete"
		tap(withText(((ListView) order.findViewById(R.id.lv_cart)).getChildAt(1), "刪除"));
		// Each delete rebuilds the cart fragment, so its view is fetched again before the next
		// tap; after both deletes only the first row remains, at HKD180.
		order = await(main, CartOrderDataFragment.class).getView();
		tap(withText(order.findViewById(R.id.swipeLay), "刪除"));
		order = await(main, CartOrderDataFragment.class).getView();
		assertEquals(Arrays.asList("纖維飲品 x1"), cart());
		assertEquals("HKD180", total(order));

		// no network: the loading closes and the member stays signed in
		AccessToken.setCurrentAccessToken(new AccessToken(new JSONObject()));
		offline(true);
		tap(order.findViewById(R.id.layout_next_step));
		settle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(AccessToken.getCurrentAccessToken() != null);
		offline(false);
		// Back online, the same next step reaches the delivery screen.
		tap(order.findViewById(R.id.layout_next_step));
		await(main, CartInformationFragment.class);
	}

	private void offline(boolean off) {
		// hk.server is a JVM-wide system property, so the switch affects every later request until
		// it is set back; port 1 replaces the test server's port.
		System.setProperty("hk.server", "http://127.0.0.1:" + (off ? 1 : server.getPort()));
	}

	@Test
	public void nextAsksAGuestToLogInAndComesBackToDelivery() throws Exception {
		register();
		enterAsGuest();
		MainFragmentActivity main = main();
		fillCart("S1");
		// For a guest, next step starts the login activity instead of the delivery screen, with
		// the fromCart extra set.
		tap(openCart(main).findViewById(R.id.layout_next_step));
		Activity login = follow(main);
		assertTrue(login.getIntent().getBooleanExtra("fromCart", false));
		View form = login.findViewById(R.id.mainLogin);
		((EditText) form.findViewById(R.id.edtEmail)).setText(EMAIL);
		((EditText) form.findViewById(R.id.edtPW)).setText(PASSWORD);
		tap(form.findViewById(R.id.btnLogin));
		// The login completes asynchronously, so the test waits for the activity to finish before
		// reading what it started.
		waitFor("the login to finish", login::isFinishing);
		MainFragmentActivity back = (MainFragmentActivity) follow(login);
		await(back, CartInformationFragment.class);
		// On the server, the app's token now belongs to the member who logged in.
		assertEquals(EMAIL, server.getMemberOfToken(CommonUtillity.APP_TOKEN).loginId);
		// the guest's cart is the member's now: its payment lists it
		settle();
		// 纖體膠囊 at 280 and the combo at 2 × 320 = 640, carried over from the guest's cart.
		assertEquals("纖體膠囊 x1    HK$280\n活力體能組合 x2    HK$640", texts(toPayment(back)).get(1));
	}

	// A member's cart, through its next step to the delivery screen
	private MainFragmentActivity toDelivery(String... ids) throws Exception {
		register();
		signIn();
		MainFragmentActivity main = main();
		fillCart(ids);
		tap(openCart(main).findViewById(R.id.layout_next_step));
		await(main, CartInformationFragment.class);
		settle();
		return main;
	}

	private static void pick(int item) {
		// Clicks the item at that index in the latest AlertDialog, then idles so its click handler
		// runs.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		idle();
	}

	// Chooses the receiving method: 1 pick-up, 2 delivery
	private static View method(MainFragmentActivity main, int item) {
		View info = shown(main, CartInformationFragment.class).getView();
		tap(info.findViewById(R.id.layout_Choose_receiving_method));
		pick(item);
		return info;
	}

	@Test
	public void deliveryToTheSavedAddressOrPickUpAtAStoreGoesToPayment() throws Exception {
		MainFragmentActivity main = toDelivery("S1");
		View info = method(main, 2);
		// The saved address's parts are joined with no spaces between them.
		assertEquals("中環3Queen's RoadA", ((TextView) info.findViewById(R.id.txtDeliverAddress)).getText().toString());
		((EditText) info.findViewById(R.id.choose_shopping_phone)).setText("55501234");
		offline(true); // the address can't be saved: said so, and the loading closes
		// Offline, confirming shows net_error and closes the loading dialog instead of moving on.
		tap(info.findViewById(R.id.layout_comfirm_btn2));
		settle();
		assertEquals(main.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		offline(false);
		tap(info.findViewById(R.id.layout_comfirm_btn2));
		CartPaymentFragment payment = await(main, CartPaymentFragment.class);
		// Online, the saved address's id is passed to payment under memberAddressId.
		assertTrue(payment.getArguments().getString("memberAddressId").startsWith("AD"));

		// Back from payment returns to the receiving-method screen so pick-up can be tried.
		main.onBackPressed();
		idle();
		info = method(main, 1);
		tap(info.findViewById(R.id.layout_Motion));
		pick(1);
		// Store item 1 fills in its address and passes ST2 to payment as add_id.
		assertEquals("旺角彌敦道600號1樓", ((TextView) info.findViewById(R.id.tx_motion_must_stand)).getText().toString());
		tap(info.findViewById(R.id.layout_comfirm_btn1));
		assertEquals("ST2", await(main, CartPaymentFragment.class).getArguments().getString("add_id"));
	}

	private static void confirmRefused(MainFragmentActivity main, View button, String toast) {
		// settle lets the click's checks run; a refusal leaves its toast and no payment fragment.
		tap(button);
		settle();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertEquals(null, shown(main, CartPaymentFragment.class));
	}

	@Test
	public void emptyRequiredDeliveryFieldsAreRefused() throws Exception {
		MainFragmentActivity main = toDelivery("S1");
		View info = method(main, 2);
		View confirm = info.findViewById(R.id.layout_comfirm_btn2);
		// The phone is asked for first. Ticking cbNewAddress then switches to a new address, whose
		// checks follow in turn: at least one address part, then a district.
		confirmRefused(main, confirm, "請輸入聯繫電話");
		tap(info.findViewById(R.id.cbNewAddress));
		((EditText) info.findViewById(R.id.choose_shopping_phone)).setText("55501234");
		confirmRefused(main, confirm, "請至少選擇室、樓、座、大廈、街道、任意一項");
		((EditText) info.findViewById(R.id.choose_shopping_ad4)).setText("海景大廈");
		confirmRefused(main, confirm, "請選擇地區");
		tap(info.findViewById(R.id.choose_shopping_ad6));
		// District item 2 completes the address, so the next confirm goes through.
		pick(2);
		tap(confirm);
		assertTrue(await(main, CartPaymentFragment.class).getArguments().getString("memberAddressId").startsWith("AD"));

		// pick-up needs a store
		main.onBackPressed();
		idle();
		// Pick-up with no store chosen opens a dialog instead of payment.
		tap(method(main, 1).findViewById(R.id.layout_comfirm_btn1));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(null, shown(main, CartPaymentFragment.class));
	}

	// Payment after choosing the first store
	private static View toPayment(MainFragmentActivity main) {
		View info = method(main, 1);
		tap(info.findViewById(R.id.layout_Motion));
		// Store item 0 is the first store listed.
		pick(0);
		tap(info.findViewById(R.id.layout_comfirm_btn1));
		return await(main, CartPaymentFragment.class).getView();
	}

	private JSONArray history() throws Exception {
		// Invoice history for the app's current token, as its data array.
		return wcf("/Get/InvoiceHistory", CommonUtillity.APP_TOKEN, new JSONObject()).getJSONArray("data");
	}

	@Test
	public void paymentStaysUnpaidUntilTheBillingServiceMarksTheInvoicePaid() throws Exception {
		MainFragmentActivity main = toDelivery("S1");
		View payment = toPayment(main);
		// HKD920 = 280 + 2 × 320, the single capsule plus two combos.
		assertEquals(Arrays.asList("訂單摘要", "纖體膠囊 x1    HK$280\n活力體能組合 x2    HK$640", "HKD920", "確認付款"), texts(payment));
		tap(payment.findViewById(R.id.btnPay));
		settle();
		// The first pay creates an invoice with status 1 and amount 920 that the server has not
		// marked paid.
		assertEquals("付款未完成，訂單仍未付款，請稍後再試。", ((TextView) payment.findViewById(R.id.txtPaymentStatus)).getText().toString());
		JSONObject invoice = history().getJSONObject(0);
		assertEquals(1, invoice.getInt("status"));
		assertEquals("920", invoice.getString("amount"));

		// paying again asks about the same invoice
		server.setPaid(invoice.getString("invoiceNo"));
		tap(payment.findViewById(R.id.btnPay));
		View success = await(main, CartPaymentSuccessFragment.class).getView();
		assertEquals(Arrays.asList("付款成功", "訂單編號：", invoice.getString("invoiceNo"), "繼續購物"), texts(success));
		// Still a single invoice, since the second attempt reused it, now at status 3, and the
		// cart was emptied.
		assertEquals(1, history().length());
		assertEquals(3, history().getJSONObject(0).getInt("status"));
		assertEquals(Arrays.asList(), cart());

		// the emptied cart can't be paid again: the shop's refusal shows
		tap(success.findViewById(R.id.cart_success_continue));
		await(main, com.ralvador.hk.product.ProductMainFragment.class);
		// The empty cart still reaches payment, where paying shows the shop's refusal and no
		// invoice is added.
		tap(openCart(main).findViewById(R.id.layout_next_step));
		await(main, CartInformationFragment.class);
		settle();
		payment = toPayment(main);
		tap(payment.findViewById(R.id.btnPay));
		settle();
		assertEquals("購物車是空的", ((TextView) payment.findViewById(R.id.txtPaymentStatus)).getText().toString());
		assertEquals(1, history().length());
	}
}
