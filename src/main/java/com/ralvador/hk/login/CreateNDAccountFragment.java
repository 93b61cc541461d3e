/*
 * Sign-up screen. It loads the district list on creation, and the area field opens a wheel picker
 * built from that list. On submit it checks the required fields, e-mail format, password match and
 * the agreement box, in that order, stopping at the first failure with a toast. It then sends
 * every field as one FWAPIHandler=54 GET. On code 1 it keeps login_id and activation_code in
 * CommonUtillity, saves the login_id and the password's MD5 for the later login, and opens
 * VerificationCodeFragment with the phone. When built from a Facebook profile, name, e-mail,
 * gender and birthday are filled in first.
 */
package com.ralvador.hk.login;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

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
import com.ralvador.hk.domain.FacebookUserInfo;
import com.ralvador.hk.taker.CommonUtillity;
import com.ralvador.hk.taker.ResourceTaker;
import com.ralvador.hk.view.WheelDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册 (sign up): FWAPIHandler=54, then the SMS code screen.
 */
public class CreateNDAccountFragment extends AbstractFragment implements View.OnClickListener {

	/**
	 * Registration fields; name, e-mail, password and phone are required, the birth date and
	 * address parts may be left blank and are sent empty.
	 */
	private EditText edtName, edtEmail, edtPW, edtConfirmPW, edtPhone, edtYear, edtMonth, edtDay,
			edtFlat, edtFloor, edtBlock, edtBldg, edtStreet;
	private RadioButton rbMale, rbFemale;
	private TextView txtArea;
	private CheckBox cbAgree;
	/**
	 * Null until the district request succeeds; both the picker and the id lookup need it.
	 */
	private JSONArray areaArray;
	/**
	 * Empty until a district is picked, and sent that way if none is.
	 */
	private String areaId = "";

	public static Fragment newInstance(Context context) {
		return new CreateNDAccountFragment();
	}

	// prefilled from the Facebook profile
	public static Fragment newInstance(Context context, FacebookUserInfo info) {
		// Copies only the four profile fields the form uses into the arguments; onCreateView reads
		// them back.
		Fragment f = new CreateNDAccountFragment();
		Bundle bundle = new Bundle();
		bundle.putString("name", info.getName());
		bundle.putString("email", info.getEmail());
		bundle.putString("birthday", info.getBirthday());
		bundle.putString("gender", info.getGender());
		f.setArguments(bundle);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_create_nd_account, null);
		TraceUtil.sendScreenToAnalytics(mApp, "Register");
		edtName = (EditText) root.findViewById(R.id.edtName);
		edtEmail = (EditText) root.findViewById(R.id.edtEmail);
		edtPW = (EditText) root.findViewById(R.id.edtPW);
		edtConfirmPW = (EditText) root.findViewById(R.id.edtConfirmPW);
		edtPhone = (EditText) root.findViewById(R.id.edtPhone);
		edtYear = (EditText) root.findViewById(R.id.edtYear);
		edtMonth = (EditText) root.findViewById(R.id.edtMonth);
		edtDay = (EditText) root.findViewById(R.id.edtDay);
		rbMale = (RadioButton) root.findViewById(R.id.rbMale);
		rbFemale = (RadioButton) root.findViewById(R.id.rbFemale);
		edtFlat = (EditText) root.findViewById(R.id.edtFlat);
		edtFloor = (EditText) root.findViewById(R.id.edtFloor);
		edtBlock = (EditText) root.findViewById(R.id.edtBlock);
		edtBldg = (EditText) root.findViewById(R.id.edtBldg);
		edtStreet = (EditText) root.findViewById(R.id.edtStreet);
		txtArea = (TextView) root.findViewById(R.id.txtArea);
		cbAgree = (CheckBox) root.findViewById(R.id.cbAgree);
		txtArea.setOnClickListener(this);
		root.findViewById(R.id.btnSubmit).setOnClickListener(this);
		Bundle args = getArguments();
		// The "name" key marks the Facebook case; plain arguments, such as isFromCartPage, do not
		// prefill anything.
		if (args != null && args.containsKey("name")) {
			edtName.setText(args.getString("name"));
			edtEmail.setText(args.getString("email"));
			// Only the female button is set from the profile; any other gender value leaves the
			// buttons as the layout sets them.
			rbFemale.setChecked("female".equals(args.getString("gender")));
			// "03/15/1990" splits into month 03, day 15, year 1990. A null birthday becomes
			// "null", splits into one part and fills nothing.
			String[] birthday = ("" + args.getString("birthday")).split("/"); // Facebook: MM/dd/yyyy
			if (birthday.length == 3) {
				edtMonth.setText(birthday[0]);
				edtDay.setText(birthday[1]);
				edtYear.setText(birthday[2]);
			}
		}
		// Started at once so the list is usually in before the user taps the area field.
		requestArea();
		return root;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.txtArea:
				// A failed or still pending load leaves areaArray null, so a tap only retries the
				// request, and the picker opens on a later tap.
				if (areaArray == null) {
					requestArea();
				} else {
					showAreaDialog();
				}
				break;
			case R.id.btnSubmit:
				register();
				break;
		}
	}

	/** 地区列表 (districts) */
	private void requestArea() {
		// GET with the parameters in the query string: handler 48, the area action and the app
		// token.
		JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
				ResourceTaker.HTTP_DEV_FW_GET + "FWAPIHandler=48&" + ResourceTaker.SysGetAddressArea + "&token=" + CommonUtillity.APP_TOKEN,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// optJSONArray yields null when "data" is missing or not an array, which
						// keeps the retry path open.
						areaArray = response.optJSONArray("data");
					}
				}, new Response.ErrorListener() {
					// Failures are silent; the user only notices because the picker does not open.
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
		AppController.getInstance().addToRequestQueue(jsonObjReq, ResourceTaker.SysGetAddressArea);
	}

	private void showAreaDialog() {
		// Names follow the order of the reply, one per district.
		String[] names = new String[areaArray.length()];
		for (int i = 0; i < names.length; i++) {
			names[i] = areaArray.optJSONObject(i).optString("name");
		}
		final WheelDialog.Builder builder = new WheelDialog.Builder(getActivity(), names);
		builder.setPositiveButton(getString(R.string.cart_done), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The wheel returns a name, not an index, so the id is found by matching names.
				String name = builder.getWheelContent();
				// The loop does not stop at a match, so with duplicate names the last matching
				// district's id is the one kept.
				for (int i = 0; i < areaArray.length(); i++) {
					if (name.equals(areaArray.optJSONObject(i).optString("name"))) {
						areaId = areaArray.optJSONObject(i).optString("delivery_area_id");
						txtArea.setText(name);
					}
				}
				dialog.dismiss();
			}
		});
		// Cancel only closes the picker, leaving the earlier choice and areaId unchanged.
		builder.setNegativeButton(null, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void register() {
		// E-mail and phone are trimmed before checking and sending; the password is taken exactly
		// as typed.
		String email = edtEmail.getText().toString().trim();
		final String password = edtPW.getText().toString();
		final String phone = edtPhone.getText().toString().trim();
		// The name is checked by raw length, so a name of spaces only passes while an e-mail of
		// spaces fails.
		if (edtName.getText().length() == 0 || email.isEmpty() || password.isEmpty() || phone.isEmpty()) {
			Toast.makeText(getActivity(), getString(R.string.register_fill_in), Toast.LENGTH_SHORT).show();
			return;
		}
		// Format check only; whether the address is already registered is left to the server's
		// reply.
		if (!CommonUtillity.matchEmail(email)) {
			Toast.makeText(getActivity(), getString(R.string.register_email_error), Toast.LENGTH_SHORT).show();
			return;
		}
		// Compared untrimmed, so a trailing space in one box counts as different.
		if (!password.equals(edtConfirmPW.getText().toString())) {
			Toast.makeText(getActivity(), getString(R.string.register_password_differ), Toast.LENGTH_SHORT).show();
			return;
		}
		// Checked last, so the user first hears about missing or wrong fields.
		if (!cbAgree.isChecked()) {
			Toast.makeText(getActivity(), getString(R.string.register_agree_first), Toast.LENGTH_SHORT).show();
			return;
		}
		// ConfirmPassword sends the same password because the check above has already proved both
		// boxes equal. No gender chosen sends "M". areaId goes unencoded, as it comes from the
		// server's list.
		String urlParameters = "FWAPIHandler=54&" + ResourceTaker.defalutparam
				+ "&registration_info.addr_email=" + Uri.encode(email)
				+ "&registration_info.Password=" + Uri.encode(password)
				+ "&registration_info.ConfirmPassword=" + Uri.encode(password)
				+ "&registration_info.name=" + Uri.encode(edtName.getText().toString())
				+ "&registration_info.gender=" + (rbFemale.isChecked() ? "F" : "M")
				+ "&registration_info.phone_mobile_local_number=" + Uri.encode(phone)
				+ "&registration_info.dob_year=" + Uri.encode(edtYear.getText().toString())
				+ "&registration_info.dob_month=" + Uri.encode(edtMonth.getText().toString())
				+ "&registration_info.dob_day=" + Uri.encode(edtDay.getText().toString())
				+ "&registration_info.addr_residential_flat=" + Uri.encode(edtFlat.getText().toString())
				+ "&registration_info.addr_residential_floor=" + Uri.encode(edtFloor.getText().toString())
				+ "&registration_info.addr_residential_block=" + Uri.encode(edtBlock.getText().toString())
				+ "&registration_info.addr_residential_bldg=" + Uri.encode(edtBldg.getText().toString())
				+ "&registration_info.addr_residential_street=" + Uri.encode(edtStreet.getText().toString())
				+ "&registration_info.addr_residential_area_id=" + areaId
				+ "&registration_info.Agree=true"
				+ "&token=" + CommonUtillity.APP_TOKEN;
		// One loading dialog per submit; both listeners close it before anything else.
		showLoading();
		JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, ResourceTaker.HTTP_DEV_FW_GET + urlParameters,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						closeLoading();
						// Any code other than 1 shows the server's message and stays on the form.
						if (CommonUtillity.getCode(response) != 1) {
							Toast.makeText(getActivity(), response.optString("message"), Toast.LENGTH_SHORT).show();
							return;
						}
						try {
							JSONObject data = response.getJSONObject("data");
							// Kept in static fields so VerificationCodeFragment can read them
							// without extras.
							CommonUtillity.login_id_tag = data.getString("login_id");
							CommonUtillity.activation_code = data.getString("activation_code");
							// VerificationCodeFragment logs in with these once the code is verified
							getActivity().getSharedPreferences(CommonUtillity.APP_NAME, Context.MODE_PRIVATE).edit()
									.putString("login_id", CommonUtillity.login_id_tag)
									.putString("password", CommonUtillity.MD5(password)).commit();
							// Set before the code is verified, since the account now exists on the
							// server.
							CommonUtillity.isLoginUser = true;
							Fragment mVerificationCodeFragment = VerificationCodeFragment.newInstanceWithPhone(getActivity(), phone);
							// Passes on the cart origin so the verification step can route back to
							// the cart.
							if (getArguments() != null && getArguments().getBoolean("isFromCartPage", false)) {
								mVerificationCodeFragment.getArguments().putBoolean("isFromCartPage", true);
							}
							// Replaces the sign-up form in the login container with the code
							// screen.
							FragmentHelper.startLoginChildFragment(getActivity(), mVerificationCodeFragment);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A network failure leaves the form filled in, so the user can submit
						// again.
						closeLoading();
						Toast.makeText(getActivity(), getString(R.string.net_error), Toast.LENGTH_SHORT).show();
					}
				});
		// no retry: a second registration would fail on the same e-mail
		jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// Tagged with the RegisterMember action, so this request can be cancelled by that tag.
		AppController.getInstance().addToRequestQueue(jsonObjReq, ResourceTaker.RegisterMember);
	}
}
