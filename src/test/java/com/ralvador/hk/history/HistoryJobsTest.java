/*
 * Checks the purchase records screen against invoices placed directly through the server's invoice
 * call, so the list holds exactly the invoices this test created. One of the two invoices is then
 * marked paid, so the list shows both states. Navigation uses the ShopHarness helpers, and await
 * yields the screen's fragment once it is showing. A second test points the app at a port where
 * nothing answers and checks that the loading dialog still closes.
 */
package com.ralvador.hk.history;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.ralvador.hk.MainFragmentActivity;
import com.ralvador.hk.R;
import com.ralvador.hk.cart.ShopHarness;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

// Purchase records: the member's invoices with their items and status
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest extends ShopHarness {

	private String buy(String token, JSONObject item) throws Exception {
		// Posts a one-item invoice for store ST1 with the sign-in token and reads data.invoiceNo
		// from the reply. A reply without that field throws a JSONException, which fails the test.
		return wcf("/Submit/Invoice", token, new JSONObject().put("storeAddressId", "ST1").put("items", new JSONArray().put(item)))
				.getJSONObject("data").getString("invoiceNo");
	}

	@Test
	public void recordsListTheInvoicesWithStatusAndOpenTheirItems() throws Exception {
		register();
		String token = signIn();
		String unpaid = buy(token, new JSONObject().put("supplementId", "S1").put("quantity", 2).put("type", 0));
		// This type 2 item carries a name and groupItems in place of the supplementId that the
		// type 0 item uses.
		String paid = buy(token, new JSONObject().put("type", 2).put("name", "活力體能組合").put("quantity", 1)
				.put("groupItems", new JSONArray().put(new JSONObject().put("id2", "S3"))));
		server.setPaid(paid);
		MainFragmentActivity main = main();
		tap(main, R.id.btnMenu);
		tap(main, R.id.btnHistoryPage);
		View records = await(main, HistoryMainFragment.class).getView();
		ListView list = (ListView) records.findViewById(R.id.lv_history_records);
		// The expected date is the device's current day, so the test assumes the invoices are
		// created and checked on the same day.
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		// newest first; an unpaid invoice offers to pay
		assertEquals(Arrays.asList(paid, "訂單日期", ": " + today, "訂單金額", ": HK$320", "送貨日期", ": "), texts(list.getChildAt(1)));
		// Rows are read from child 1 onward. The paid invoice was created second but comes first.
		// 560 is two items at 280 each, which matches the HK$280x2 detail row below.
		assertEquals(Arrays.asList(unpaid, "訂單日期", ": " + today, "訂單金額", ": HK$560", "送貨日期", ": ", "付款"), texts(list.getChildAt(2)));

		// Clicking the unpaid row opens its detail screen. Only this detail shows the repay label
		// before the order date.
		list.performItemClick(list.getChildAt(2), 2, 0);
		View detail = await(main, HistoryRecordDetailFragment.class).getView();
		assertEquals(Arrays.asList("訂單詳情", unpaid, "重新付款", "訂單日期", ": " + today, "金額", ": HK$560", "發貨日期", ": "), texts(detail).subList(0, 9));
		assertEquals(Arrays.asList("纖體膠囊", "HK$280x2"), texts(((ListView) detail.findViewById(R.id.lv_history_records_detail)).getChildAt(1)));

		// Back returns to the same records list, so the ListView reference can be reused. Idling
		// lets the pop finish before the paid row is clicked.
		main.onBackPressed();
		idle();
		list.performItemClick(list.getChildAt(1), 1, 0);
		detail = await(main, HistoryRecordDetailFragment.class).getView();
		assertEquals(Arrays.asList("訂單詳情", paid, "訂單日期"), texts(detail).subList(0, 3));
		assertEquals(Arrays.asList("活力體能組合", "HK$320x1"), texts(((ListView) detail.findViewById(R.id.lv_history_records_detail)).getChildAt(1)));
	}

	@Test
	public void recordsWithNoNetworkCloseTheLoading() throws Exception {
		register();
		signIn();
		MainFragmentActivity main = main();
		// The address is set after signing in, so only the records request goes to the unreachable
		// port.
		System.setProperty("hk.server", "http://127.0.0.1:1"); // nothing answers there
		tap(main, R.id.btnMenu);
		tap(main, R.id.btnHistoryPage);
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor("the loading to close", () -> !loading.isShowing());
	}
}
