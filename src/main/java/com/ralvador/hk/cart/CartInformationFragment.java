/*
 * Runs the cart's delivery-details step. It takes the order JSON passed in under "order_car",
 * loads the member's profile and the list of delivery areas, and lets the user choose between
 * picking up at a store and delivery to the saved address or a new one. onCreateView starts a
 * two-step chain, getUserInfoRequest then GetAddressArea, behind a progress dialog that cannot be
 * cancelled and is dismissed when the chain ends or fails. Both requests write shared fields (the
 * addr_residential_* parts and strArrArea) that onClick and httpRequest read later. Store pickup
 * goes straight to CartPaymentFragment with the store id, while delivery first posts the address
 * and passes on the address id the server returns.
 */
package com.ralvador.hk.cart;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralvador.hk.AbstractFragment;
import com.ralvador.hk.AppController;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.AlertDialogUtil;
import com.ralvador.hk.Utils.FontUtil;
import com.ralvador.hk.Utils.FragmentHelper;
import com.ralvador.hk.Utils.TraceUtil;
import com.ralvador.hk.taker.CommonUtillity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles all of its own clicks: setListener registers this fragment on each clickable view, and
 * onClick dispatches by view id.
 */
public class CartInformationFragment extends AbstractFragment implements View.OnClickListener {
    private TextView txtTitle;
    private RelativeLayout btnBack;
    private FontUtil mFontUtil;
    private ViewPager vpHealthBlind;
    private CheckBox cpChooseDeliverAddress, cpNewAddress;
    private TextView txtDeliverAddress;
    /**
     * Created in onCreateView before the first request is queued, because the listeners of both
     * requests dismiss it.
     */
    ProgressDialog loadingDailog;
    /**
     * Parts of the member's saved residential address. All but the area are copied from the
     * profile response; the area gets the area name resolved in GetAddressArea and stays empty if
     * no area id matches.
     */
    String addr_residential_area = "";
    String addr_residential_bldg = "";
    String addr_residential_floor = "";
    String addr_residential_flat = "";
    String addr_residential_block = "";
    String addr_residential_street = "";

    private RelativeLayout layout_Choose_receiving_method;
    private RelativeLayout layout_Motion_must_stand, layout_Motion, layout_comfirm_btn1, layout_comfirm_btn2, btnBackPickMyself;
    private LinearLayout order_car_head_bg, layout_FatLastUpdate, layout_Motion_button;
    private TextView tx_Receiving_method, tx_motion_must_stand;

    /**
     * Fields for a new delivery address: ad1 to ad5 are free text sent as address1 to address5,
     * and ad6 holds an area name picked from strArrArea and is sent as address6.
     */
    private EditText choose_shopping_ad1, choose_shopping_ad2, choose_shopping_ad3,
            choose_shopping_ad4, choose_shopping_ad5, choose_shopping_ad6,
            choose_shopping_phone, choose_shopping_remarks;

    private LinearLayout layout_Use_new_address;

    /**
     * The context is not read here. Callers must still set arguments carrying the "order_car"
     * string, because onCreateView reads it every time.
     */
    public static Fragment newInstance(Context context) {
        CartInformationFragment f = new CartInformationFragment();
        return f;
    }

    /**
     * Parsed order passed in by the caller, expected to hold response.data.storeAddress: an array
     * of objects with "value" (the text shown and matched) and "id" (passed on as add_id). Stays
     * null if the string is not valid JSON.
     */
    private JSONObject jsonObject;
    /**
     * Area names from GetAddressArea, in server order. Null until that response arrives with a
     * non-empty list, and while it is null the area field opens no picker.
     */
    String[] strArrArea = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_cart_choose_shipping_method, null);
        // The order arrives as a JSON string under "order_car"; getArguments() must not be null
        // here.
        String orderCar = (String) getArguments().getSerializable("order_car");
        Log.w("joe__orderCar_", orderCar);
        TraceUtil.sendScreenToAnalytics(mApp,"Shopping Cart_Delivery");
        // A parse failure is only logged and leaves jsonObject null; the store-list dialog checks
        // for that case.
        try {
            jsonObject = new JSONObject(orderCar);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        initView(root);
        setListener();
        // The saved address is the default choice, so its summary line starts visible to match.
        cpChooseDeliverAddress.setChecked(true);
        txtDeliverAddress.setVisibility(View.VISIBLE);
        // Not cancellable, so the user cannot act before the profile and area list load; the
        // request chain started next dismisses it.
        loadingDailog = ProgressDialog.show(getActivity(), null, getString(R.string.loading));
        loadingDailog.setCancelable(false);
        getUserInfoRequest();
        return root;
    }

    private void initView(View root) {
        order_car_head_bg = (LinearLayout) root.findViewById(R.id.order_car_head_bg);
        order_car_head_bg.setBackgroundResource(R.drawable.cart_topbar_2delivery_details);
        layout_Choose_receiving_method = (RelativeLayout) root.findViewById(R.id.layout_Choose_receiving_method);

        btnBack = (RelativeLayout) root.findViewById(R.id.btnBack);
        btnBackPickMyself = (RelativeLayout) root.findViewById(R.id.btnBackPickMyself);
        tx_Receiving_method = (TextView) root.findViewById(R.id.tx_Receiving_method);

        layout_Motion_must_stand = (RelativeLayout) root.findViewById(R.id.layout_Motion_must_stand);
        layout_Use_new_address = (LinearLayout) root.findViewById(R.id.layout_Use_new_address);
        tx_motion_must_stand = (TextView) root.findViewById(R.id.tx_motion_must_stand);
        txtDeliverAddress = (TextView) root.findViewById(R.id.txtDeliverAddress);
        layout_Motion = (RelativeLayout) root.findViewById(R.id.layout_Motion);
        layout_Motion_button = (LinearLayout) root.findViewById(R.id.layout_Motion_button);

        layout_comfirm_btn1 = (RelativeLayout) root.findViewById(R.id.layout_comfirm_btn1);
        layout_comfirm_btn2 = (RelativeLayout) root.findViewById(R.id.layout_comfirm_btn2);
        choose_shopping_ad1 = (EditText) root.findViewById(R.id.choose_shopping_ad1);
        choose_shopping_ad2 = (EditText) root.findViewById(R.id.choose_shopping_ad2);
        choose_shopping_ad3 = (EditText) root.findViewById(R.id.choose_shopping_ad3);
        choose_shopping_ad4 = (EditText) root.findViewById(R.id.choose_shopping_ad4);
        choose_shopping_ad5 = (EditText) root.findViewById(R.id.choose_shopping_ad5);
        choose_shopping_ad6 = (EditText) root.findViewById(R.id.choose_shopping_ad6);
        choose_shopping_phone = (EditText) root.findViewById(R.id.choose_shopping_phone);
        choose_shopping_remarks = (EditText) root.findViewById(R.id.choose_shopping_remarks);

        // Not focusable, so no keyboard opens; the area can only be set through the picker opened
        // from onClick.
        choose_shopping_ad6.setFocusable(false);
        cpChooseDeliverAddress = (CheckBox) root.findViewById(R.id.cbChooseDeliverAddress);
        cpNewAddress = (CheckBox) root.findViewById(R.id.cbNewAddress);

    }

    private void initFont() {
        mFontUtil = new FontUtil();
        txtTitle.setTypeface(mFontUtil.getDefaultAPPText(getActivity()));
    }

    private void setListener() {
        layout_Choose_receiving_method.setOnClickListener(this);
        layout_Motion.setOnClickListener(this);
        layout_comfirm_btn1.setOnClickListener(this);
        layout_comfirm_btn2.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnBackPickMyself.setOnClickListener(this);
        cpChooseDeliverAddress.setOnClickListener(this);
        cpNewAddress.setOnClickListener(this);
        choose_shopping_ad6.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_Choose_receiving_method:
                // This row opens showDialog_Motion_must_stand, the three-way receiving-method
                // menu. layout_Motion opens showDialog_Choose_receiving_method, the store list.
                showDialog_Motion_must_stand();
                break;
            case R.id.layout_Motion:
                showDialog_Choose_receiving_method();
                break;
            // The two check boxes act as a radio pair. Each click forces the clicked box on and
            // the other off, so clicking a box that is already on keeps it on. Only the
            // saved-address choice shows its summary line.
            case R.id.cbChooseDeliverAddress:
                txtDeliverAddress.setVisibility(View.VISIBLE);
                cpChooseDeliverAddress.setChecked(true);
                cpNewAddress.setChecked(false);
                break;
            case R.id.cbNewAddress:
                txtDeliverAddress.setVisibility(View.GONE);
                cpChooseDeliverAddress.setChecked(false);
                cpNewAddress.setChecked(true);
                break;
            case R.id.choose_shopping_ad6:
                // Does nothing until the area list has loaded.
                if (strArrArea != null) {
                    AlertDialogUtil mAlertDialogUtil = new AlertDialogUtil(getActivity(), strArrArea, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // i indexes the same array the picker shows, so it is always in range.
                            choose_shopping_ad6.setText(strArrArea[i]);
                        }
                    }, null);
                    mAlertDialogUtil.show();
                }
                break;
            // Both back buttons return to the order data step, replacing this screen in
            // layout_cart.
            case R.id.btnBack: {
                Fragment fragment = com.ralvador.hk.cart.CartOrderDataFragment.newInstance(getActivity(), false);
                FragmentHelper.fragmentStartChildFragmentByLayoutID(getActivity(), fragment, R.id.layout_cart);
                break;
            }
            case R.id.layout_comfirm_btn2:
                httpRequest();
                break;
            case R.id.btnBackPickMyself: {
                Fragment fragment = com.ralvador.hk.cart.CartOrderDataFragment.newInstance(getActivity(), false);
                FragmentHelper.fragmentStartChildFragmentByLayoutID(getActivity(), fragment, R.id.layout_cart);
                break;
            }
            case R.id.layout_comfirm_btn1:
                CommonUtillity.trackGoogleAnalytics(getActivity(), "Shopping_cart", "Order_delvierysubmit", "", 0l);
                // If the store label still holds the placeholder text, no store was picked, and
                // that same text is shown as the alert.
                if (tx_motion_must_stand.getText().toString().equals(getActivity().getString(R.string.cart_must_stand_outlets))) {
                    AlertDialogUtil mAlertDialogUtil = new AlertDialogUtil(getActivity(), getActivity().getString(R.string.cart_must_stand_outlets));
                    mAlertDialogUtil.show();
                } else {
                    try {
                        String s = tx_motion_must_stand.getText().toString();

                        // Relies on jsonObject parsed in onCreateView. A missing key throws
                        // JSONException, which is logged, and the screen stays where it is.
                        JSONArray storeAddress = jsonObject.getJSONObject("response").getJSONObject("data").getJSONArray("storeAddress");
                        Log.i("", "storeAddress:"+storeAddress.length());
                        if (storeAddress != null&&storeAddress.length()>0) {

                            // Finds the store by its display value, the same text the store dialog
                            // wrote into tx_motion_must_stand. Each entry whose value matches
                            // starts the payment fragment with that entry's id.
                            for (int i = 0; i < storeAddress.length(); i++) {
                                String value = storeAddress.getJSONObject(i).getString("value");
                                if (s.equals(value)) {
                                    String id = storeAddress.getJSONObject(i).getString("id");
                                    Fragment fragment=CartPaymentFragment.newInstance(getActivity());
                                    Bundle bundle =new Bundle();
                                    // The payment step receives exactly one of memberAddressId or
                                    // add_id filled; an empty memberAddressId with a store id
                                    // marks pickup.
                                    bundle.putString("memberAddressId", "");
                                    bundle.putString("remarks",choose_shopping_remarks.getText().toString());
                                    bundle.putString("add_id",id);
                                    fragment.setArguments(bundle);
                                    FragmentHelper.fragmentStartChildFragmentByLayoutID(getActivity(), fragment, R.id.layout_cart);
                                }
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                break;
        }

    }


    /**
     * First step of the load chain. It fetches the member profile, caches the raw response in
     * shared preferences under "user_info", records the gender in CommonUtillity and keeps the
     * address parts. It then starts GetAddressArea with the member's area id. On success the
     * loading dialog stays up, because the next request dismisses it.
     */
    private void getUserInfoRequest() {

        String mUrl = "FWAPIHandler=" + 57 + "&/Member/GetMemberInfo" + "&token=" + CommonUtillity.APP_TOKEN;
        // With no method argument and no body, Volley's JsonObjectRequest sends this as a GET.
        JsonObjectRequest jsonRequest = new JsonObjectRequest("https://app.shop.example/ShopWS/FWAPIHandler.ashx?" + mUrl,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject obj) {
                        Log.e("LoginFragment", "LoginFragment:::::::" + obj.toString());
                        // the app's prefs: the screen may be gone by now (leaving the checkout re-creates it on the way back)
                        SharedPreferences sharedPreferences = mApp.getSharedPreferences(CommonUtillity.APP_NAME, Context.MODE_PRIVATE);
                        sharedPreferences.edit().putString("user_info", obj.toString()).commit();
                        try {
                            // Any value other than "M", including an empty one, maps to "2". A
                            // missing gender key throws, and the catch below dismisses the dialog,
                            // which ends the chain.
                            String gender = obj.getJSONObject("data").getString("gender");
                            if ("M".equals(gender)) {
                                CommonUtillity.gender = "1";
                            } else {
                                CommonUtillity.gender = "2";
                            }
                            // optString yields an empty string for absent keys, so a missing
                            // address part becomes empty and does not stop the chain.
                            String addr_residential_area_id = obj.getJSONObject("data").optString("addr_residential_area_id");
                            addr_residential_bldg = obj.getJSONObject("data").optString("addr_residential_bldg");
                            addr_residential_floor = obj.getJSONObject("data").optString("addr_residential_floor");
                            addr_residential_flat = obj.getJSONObject("data").optString("addr_residential_flat");
                            addr_residential_block = obj.getJSONObject("data").optString("addr_residential_block");
                            addr_residential_street = obj.getJSONObject("data").optString("addr_residential_street");
                            // Reached only when parsing succeeded; from here GetAddressArea owns
                            // dismissing the dialog.
                            GetAddressArea(addr_residential_area_id);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            loadingDailog.dismiss();
                        }
                    }
                },
                new Response.ErrorListener() {

                    // A failure ends the chain here. No area request is made, so strArrArea stays
                    // null and the area picker never opens.
                    public void onErrorResponse(VolleyError error) {
                        loadingDailog.dismiss();


                    }
                });
        // Tagged with the API path in the app-wide request queue.
        AppController.getInstance().addToRequestQueue(jsonRequest, "/Member/GetMemberInfo");

    }

    /**
     * Second step of the chain. It fetches the delivery areas and fills strArrArea with their
     * names for the area picker. When an area matches the member's area id, it stores that name
     * and shows the whole saved address in txtDeliverAddress.
     */
    private void GetAddressArea(final String addr_residential_area_id) {

        String mUrl = "FWAPIHandler=" + 48 + "&/Sys/GetAddressArea" + "&token=" + CommonUtillity.APP_TOKEN;
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, "https://app.shop.example/ShopWS/FWAPIHandler.ashx?" + mUrl,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject obj) {
                        // Dismissed first, so every outcome of this response frees the screen,
                        // including a null or malformed body.
                        loadingDailog.dismiss();
                        if (obj != null) {
                            try {
                                // getJSONArray throws, rather than returning null, when "data" is
                                // absent or not an array. That lands in the outer catch with
                                // strArrArea still null.
                                if (obj.getJSONArray("data") != null && obj.getJSONArray("data").length() > 0) {
                                    JSONArray arrayArea = obj.getJSONArray("data");
                                    strArrArea = new String[arrayArea.length()];
                                    for (int i = 0; i < arrayArea.length(); i++) {

                                        // Names are kept in server order, so the picker's index i
                                        // maps back to strArrArea[i].
                                        strArrArea[i] = arrayArea.getJSONObject(i).getString("name");

                                    }
                                    if (arrayArea != null) {

                                        if (arrayArea.length() != 0) {
                                            // Resolve the member's area id to its name and show the full address
                                            for (int i = 0; i < arrayArea.length(); i++) {
                                                try {
                                                    // Ids are compared as strings, so the profile's id
                                                    // must match the area's delivery_area_id text
                                                    // exactly. An entry that fails to parse is skipped
                                                    // by the inner catch, and the loop goes on.
                                                    String strArea_id = arrayArea.getJSONObject(i).getString("delivery_area_id");
                                                    if (addr_residential_area_id.equals(strArea_id)) {

                                                        addr_residential_area = arrayArea.getJSONObject(i).getString("name");
                                                        // Parts are joined with no separator, in the order
                                                        // area, floor, block, building, street, flat. For
                                                        // example, area "Central", floor "3", block "A" and
                                                        // the rest empty give "Central3A".
                                                        txtDeliverAddress.setText(addr_residential_area + addr_residential_floor +
                                                                addr_residential_block + addr_residential_bldg + addr_residential_street + addr_residential_flat);
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }

                                    } else {
                                        txtDeliverAddress.setText(addr_residential_area_id + addr_residential_floor +
                                                addr_residential_block + addr_residential_bldg + addr_residential_street + addr_residential_flat);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                },
                new Response.ErrorListener() {

                    public void onErrorResponse(VolleyError error) {
                        // On failure strArrArea stays null, so the area picker stays unavailable
                        // and the saved address area stays empty.
                        loadingDailog.dismiss();


                    }
                });
        AppController.getInstance().addToRequestQueue(jsonRequest, "/Sys/GetAddressArea");

    }

    /**
     * Three-entry receiving-method menu. Index 0 (the prompt) hides both the store and new-address
     * sections, 1 shows the store section with its confirm button, and 2 shows the new-address
     * section. The chosen label is written to tx_Receiving_method in every case.
     */
    private void showDialog_Motion_must_stand() {
        String[] SymptomMenu = {
                getActivity().getString(R.string.cart_choose_shipping_method),
                getActivity().getString(R.string.cart_motion_must_stand),
                getActivity().getString(R.string.cart_Door_to_door_delivery)
        };
        final String[] finalSymptomMenu = SymptomMenu;
        AlertDialogUtil mAlertDialogUtil = new AlertDialogUtil(getActivity(), SymptomMenu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                int selectMenuPosition = i;
                if (selectMenuPosition == 0) {
                    layout_Motion_must_stand.setVisibility(View.GONE);
                    layout_Motion_button.setVisibility(View.GONE);
                    layout_Use_new_address.setVisibility(View.GONE);
                } else if (selectMenuPosition == 1) {
                    layout_Motion_must_stand.setVisibility(View.VISIBLE);
                    layout_Motion_button.setVisibility(View.VISIBLE);
                    layout_Use_new_address.setVisibility(View.GONE);
                } else if (selectMenuPosition == 2) {
                    layout_Use_new_address.setVisibility(View.VISIBLE);
                    layout_Motion_must_stand.setVisibility(View.GONE);
                    layout_Motion_button.setVisibility(View.GONE);
                }
                tx_Receiving_method.setText(finalSymptomMenu[i]);
            }
        }, null);
        mAlertDialogUtil.show();
    }

    /**
     * Lists the stores from the order JSON by their "value". With an empty store array the only
     * entry is the placeholder text, which layout_comfirm_btn1 treats as no choice. If jsonObject
     * is null or a key is missing, SymptomMenu stays null and is passed to AlertDialogUtil as it
     * is.
     */
    private void showDialog_Choose_receiving_method() {
        String[] SymptomMenu = null;
        if (jsonObject != null) {
            try {

                JSONArray storeAddress = jsonObject.getJSONObject("response").getJSONObject("data").getJSONArray("storeAddress");
                if (storeAddress != null&&storeAddress.length()>0) {
                    SymptomMenu = new String[storeAddress.length()];
                    for (int i = 0; i < storeAddress.length(); i++) {
                        String value = storeAddress.getJSONObject(i).getString("value");
                        SymptomMenu[i] = value;
                    }
                }else
                {
                    SymptomMenu = new String[]{
                            getActivity().getString(R.string.cart_must_stand_outlets)
                    };
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        final String[] finalSymptomMenu = SymptomMenu;
        AlertDialogUtil mAlertDialogUtil = new AlertDialogUtil(getActivity(), SymptomMenu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // The displayed text is the only record of the choice; layout_comfirm_btn1 looks
                // the store id up again from it.
                tx_motion_must_stand.setText(finalSymptomMenu[i]);
            }
        }, null);
        mAlertDialogUtil.show();
    }


    /**
     * Saves the delivery address on the server, then moves to payment with the returned address
     * id. With the saved address chosen, the typed fields are replaced by the profile parts. With
     * a new address, at least one of the first five fields and an area are required. A phone is
     * required either way, and each failed check shows a toast and returns before any request is
     * sent.
     */
    private void httpRequest() {
        JSONObject postData = new JSONObject();
        JSONObject postRequestData = new JSONObject();
        JSONObject data = new JSONObject();
        String address1 = choose_shopping_ad1.getText().toString();
        String address2 = choose_shopping_ad2.getText().toString();
        String address3 = choose_shopping_ad3.getText().toString();
        String address4 = choose_shopping_ad4.getText().toString();
        String address5 = choose_shopping_ad5.getText().toString();
        String address6 = choose_shopping_ad6.getText().toString();
        String phone = choose_shopping_phone.getText().toString();
        String remarks = choose_shopping_remarks.getText().toString();

        if (cpChooseDeliverAddress.isChecked()) {
            // Field mapping: address1 is the flat, 2 the floor, 3 the block, 4 the building, 5 the
            // street and 6 the area name. The area is empty if GetAddressArea found no match, and
            // no check applies on this branch.
            address1 = addr_residential_flat;
            address2 = addr_residential_floor;
            address3 = addr_residential_block;
            address4 = addr_residential_bldg;
            address5 = addr_residential_street;
            address6 = addr_residential_area;
        } else if (cpNewAddress.isChecked()) {
            // For example, only the street filled and no area picked passes this check but stops
            // at the area check below.
            if (address1.isEmpty() && address2.isEmpty() && address3.isEmpty() && address4.isEmpty() && address5.isEmpty()) {
                Toast.makeText(getActivity(), "請至少選擇室、樓、座、大廈、街道、任意一項", Toast.LENGTH_SHORT).show();
                return;
            } else {
                if (address6.isEmpty()) {
                    Toast.makeText(getActivity(), "請選擇地區", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }

        if (phone.isEmpty()) {
            Toast.makeText(getActivity(), "請輸入聯繫電話", Toast.LENGTH_SHORT).show();
            return;
        } else {
            // The loading indicator opened here is closed in both response listeners.
            showLoading();
            try {
                // The body nests as {request: {apikey, FWtoken, data: {id, address1..6, phone,
                // remarks, action}}}.
                postRequestData.put("apikey", 123);
                postRequestData.put("FWtoken", CommonUtillity.APP_TOKEN);
                data.put("id", "");
                data.put("address1", address1);
                data.put("address2", address2);
                data.put("address3", address3);
                data.put("address4", address4);
                data.put("address5", address5);
                data.put("address6", address6);
                data.put("phone", phone);
                data.put("remarks", remarks);
                data.put("action", "Add");

                postRequestData.put("data", data);
                postData.put("request", postRequestData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JsonObjectRequest mJsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                    "https://app.shop.example/ShopWS/WCFService.svc/Manage/InvoiceAddress", postData,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            closeLoading();
                            // Only code 1 leads on. Any other code just closes the loading
                            // indicator and leaves the user on this screen with no message.
                            int code = CommonUtillity.getMessageCode(jsonObject);
                            Log.e("CartInformationFragment", jsonObject.toString());
                            if (1 == code) {
                                String memberAddressId = "";
                                try {
                                    // response and data are parsed again from their string form.
                                    // If either step fails, memberAddressId stays empty and
                                    // navigation still happens.
                                    JSONObject jsonObject1 = new JSONObject(jsonObject.getString("response"));
                                    JSONObject josnobj = new JSONObject(jsonObject1.getString("data"));
                                    memberAddressId = josnobj.getString("memberAddressId");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                Fragment fragment = com.ralvador.hk.cart.CartPaymentFragment.newInstance(getActivity());

                                Bundle bundle = new Bundle();
                                bundle.putString("memberAddressId", memberAddressId);
                                bundle.putString("remarks", choose_shopping_remarks.getText().toString());
                                // An empty add_id with a filled memberAddressId marks delivery,
                                // the reverse of the pickup path.
                                bundle.putString("add_id", "");
                                fragment.setArguments(bundle);
                                FragmentHelper.fragmentStartChildFragmentByLayoutID(getActivity(), fragment, R.id.layout_cart);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            closeLoading();
                            // getActivity() is used here, so the toast needs the fragment still
                            // attached when the error arrives.
                            Toast.makeText(getActivity(), getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                            Log.e("CartInformationFragment", "Error");
                        }
                    });
            AppController.getInstance().addToRequestQueue(mJsonObjectRequest);
        }
    }
}
