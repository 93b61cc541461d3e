/*
 * Shows the logged-in member's cart lines with their prices and total. Pay runs three chained
 * POSTs: SubmitInvoice, then InitPaymentInvoice, then SubmitPaymentInvoice. Each step starts only
 * from the previous reply's data through the Step callback, and all share the post() envelope and
 * error display. A reply status of 3 or more empties the local cart, zeroes the badge and opens
 * the success screen. Any failure stops the chain and writes the reason into txtPaymentStatus.
 */
package com.ralvador.hk.cart;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralvador.hk.AbstractFragment;
import com.ralvador.hk.AppController;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.FragmentHelper;
import com.ralvador.hk.Utils.TraceUtil;
import com.ralvador.hk.dbdata.CartItem;
import com.ralvador.hk.dbdata.Database;
import com.ralvador.hk.login.LoginFragment;
import com.ralvador.hk.taker.CommonUtillity;
import com.ralvador.hk.taker.ResourceTaker;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 付款 (cart step 3): order summary, invoice, payment, then CartPaymentSuccessFragment.
 */
public class CartPaymentFragment extends AbstractFragment {

	/**
	 * Starts empty so the summary and invoice show nothing, instead of failing, when the database
	 * read throws.
	 */
	private List<Database> cartList = new ArrayList<Database>();
	private TextView txtPaymentStatus;
	private String invoiceId; // kept so that paying again pays the same invoice

	public static Fragment newInstance(Context context) {
		return new CartPaymentFragment();
	}

	/**
	 * One link of the payment chain; post() calls it only with a successful reply's data object.
	 */
	private interface Step {
		void onData(JSONObject data) throws JSONException;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_cart_payment, null);
		TraceUtil.sendScreenToAnalytics(mApp, "Shopping Cart_Payment");
		txtPaymentStatus = (TextView) root.findViewById(R.id.txtPaymentStatus);
		try {
			// Only the rows of LoginFragment.member_id, the same member saveData assigns to cart
			// rows.
			cartList = Database.getDatas(getActivity(), CartItem.class, "member_id", LoginFragment.member_id);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		StringBuilder summary = new StringBuilder();
		int total = 0;
		for (Database d : cartList) {
			CartItem cartItem = (CartItem) d;
			// The total is the sum of these line prices, so the summary lines always add up to
			// txtTotal.
			int price = linePrice(cartItem);
			total += price;
			// For example, a line named Tea with count 2 at price 60 reads "Tea x2    HK$60".
			summary.append(cartItem.name).append(" x").append(cartItem.supplementAddCount).append("    HK$").append(price).append('\n');
		}
		((TextView) root.findViewById(R.id.txtOrderSummary)).setText(summary.toString().trim());
		((TextView) root.findViewById(R.id.txtTotal)).setText("HKD" + total);
		root.findViewById(R.id.btnPay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Once SubmitInvoice has returned an id, a later tap skips straight to paying
					// that invoice, not creating another.
					if (invoiceId == null) {
						submitInvoice();
					} else {
						initPayment();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		return root;
	}

	// the same sums as CartOrderDataFragment.setTotalPrice()
	private int linePrice(CartItem cartItem) {
		// Type 0 lines multiply the unit price by the count: price "30", count 2 gives 60.
		if (cartItem.type == 0) {
			return Integer.parseInt(cartItem.price) * cartItem.supplementAddCount;
		}
		// Other types with a price use it as the line's price, not multiplied by the count.
		if (cartItem.price != null) {
			return Integer.parseInt(cartItem.price);
		}
		// Without a price, each group item's price times the count is summed: items at 10 and 15
		// with count 2 give 50. Unparsable JSON leaves whatever was summed so far.
		int price = 0;
		try {
			JSONArray group = new JSONArray(cartItem.groupJsonArray);
			for (int i = 0; i < group.length(); i++) {
				price += group.getJSONObject(i).getInt("price") * cartItem.supplementAddCount;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return price;
	}

	/**
	 * The invoice body repeats each cart line with its group items. The addresses and remarks come
	 * from the arguments the previous cart step set.
	 */
	private void submitInvoice() throws JSONException {
		JSONArray items = new JSONArray();
		for (Database d : cartList) {
			CartItem cartItem = (CartItem) d;
			// A null groupJsonArray becomes an empty array, so "groupItems" is always present.
			items.put(new JSONObject()
					.put("supplementId", cartItem.id2)
					.put("name", cartItem.name)
					.put("quantity", cartItem.supplementAddCount)
					.put("price", cartItem.price)
					.put("type", cartItem.type)
					.put("supplementComboId", cartItem.supplementComboId)
					.put("supplementComboName", cartItem.supplementComboName)
					.put("groupItems", cartItem.groupJsonArray == null ? new JSONArray() : new JSONArray(cartItem.groupJsonArray)));
		}
		// getArguments() must not be null here; keys missing from the bundle are put as null,
		// which JSONObject.put removes.
		JSONObject data = new JSONObject()
				.put("memberAddressId", getArguments().getString("memberAddressId"))
				.put("storeAddressId", getArguments().getString("add_id"))
				.put("remarks", getArguments().getString("remarks"))
				.put("items", items);
		post(ResourceTaker.SubmitInvoice, data, new Step() {
			@Override
			public void onData(JSONObject data) throws JSONException {
				// Stored before paying, so a failure further on leaves it set and the next tap
				// calls initPayment directly.
				invoiceId = data.getString("invoiceId");
				initPayment();
			}
		});
	}

	private void initPayment() throws JSONException {
		post(ResourceTaker.InitPaymentInvoice, new JSONObject().put("invoiceId", invoiceId), new Step() {
			@Override
			public void onData(JSONObject data) throws JSONException {
				// The paymentId from this reply only lives in the chain and is passed on to the
				// submit step.
				submitPayment(data.getString("paymentId"));
			}
		});
	}

	private void submitPayment(String paymentId) throws JSONException {
		// The payment must name both the invoice and the payment started for it.
		JSONObject data = new JSONObject().put("invoiceId", invoiceId).put("paymentId", paymentId);
		post(ResourceTaker.SubmitPaymentInvoice, data, new Step() {
			@Override
			public void onData(JSONObject data) throws JSONException {
				// the invoice statuses of the purchase records (history): 1 and 2 still to pay, 3 and on paid
				if (data.getInt("status") < 3) {
					txtPaymentStatus.setText(R.string.cart_payment_unpaid);
					return;
				}
				// paid: the order is the server's now, the local cart is emptied
				try {
					Database.deleteData(getActivity(), CartItem.class, "member_id", LoginFragment.member_id);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				// Cleared together with the table rows so the cart icon no longer counts the paid
				// items.
				CommonUtillity.CartBadges = 0;
				Fragment fragment = CartPaymentSuccessFragment.newInstance(getActivity());
				Bundle bundle = new Bundle();
				bundle.putString("invoiceNo", data.getString("invoiceNo"));
				fragment.setArguments(bundle);
				// Replaces the cart container's content with the success screen, carrying the
				// invoiceNo from the reply.
				FragmentHelper.fragmentStartChildFragmentByLayoutID(getActivity(), fragment, R.id.layout_cart);
			}
		});
	}

	/** POST {"request":{apikey, FWtoken, data}} and hand response.data to the next step */
	private void post(String path, JSONObject data, final Step step) throws JSONException {
		// Every step shares this envelope; only the data object and the path change.
		JSONObject request = new JSONObject().put("apikey", 123).put("FWtoken", CommonUtillity.APP_TOKEN).put("data", data);
		// The loading dialog covers the whole round trip; both listeners close it first.
		showLoading();
		JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, ResourceTaker.HTTP_DEV + path,
				new JSONObject().put("request", request), new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// Closed before parsing so that a parsing failure does not leave the
						// dialog up.
						closeLoading();
						try {
							JSONObject responseObject = response.getJSONObject("response");
							// Only on success does the chain go on; otherwise the server's message
							// is shown and nothing further runs.
							if (CommonUtillity.requestSuccess(response)) {
								step.onData(responseObject.getJSONObject("data"));
							} else {
								txtPaymentStatus.setText(responseObject.getString("message"));
							}
						} catch (JSONException e) {
							// A reply missing the expected "response", "data" or field names is
							// shown as a network error.
							txtPaymentStatus.setText(R.string.net_error);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						closeLoading();
						txtPaymentStatus.setText(R.string.net_error);
					}
				});
		// no retry: a repeated POST would make a second invoice or payment
		jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// The path doubles as the request tag, so each step can be cancelled by its path.
		AppController.getInstance().addToRequestQueue(jsonObjReq, path);
	}
}
