/*
 * Hosts the cart screen. It reads two flags from its arguments at creation, inflates the cart
 * layout and places a CartOrderDataFragment in the layout_cart container. The select-plan flag is
 * copied into the shared CommonUtillity.isFromSelectPlanThenBackToHomePage field.
 * CartPaymentSuccessFragment reads that field later to choose where its continue button goes, so
 * this fragment's onCreate must run with arguments before the payment-success screen appears.
 */
package com.ralvador.hk.cart;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvador.hk.AbstractFragment;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.FontUtil;
import com.ralvador.hk.Utils.FragmentHelper;
import com.ralvador.hk.taker.CommonUtillity;

public class CartMainFragment extends AbstractFragment implements View.OnClickListener {

    /**
     * Read from the arguments in onCreate and passed unchanged to CartOrderDataFragment in
     * initView.
     */
    private boolean isFromCartPage;
    private boolean isFromSelectPlan;
    private TextView txtTitle;
    private TextView txtOrderDetails;
    private TextView txtDeliverDetails;
    private TextView txtPayment;

    private FontUtil mFontUtil;

    private RelativeLayout btn_next_step;

    public static Fragment newInstance(Context context) {
        CartMainFragment f = new CartMainFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments both booleans stay false, and the shared static flag keeps whatever
        // value an earlier cart screen left in it.
        if (getArguments() != null) {
            isFromCartPage = getArguments().getBoolean("isFromCartPage", false);
            isFromSelectPlan = getArguments().getBoolean(CommonUtillity.isFromSelectPlan, false);
            // Mirrors the argument into process-wide state. For example, arguments with the
            // select-plan key set to true make the later continue button open MainFragment instead
            // of ProductMainFragment.
            if (isFromSelectPlan) {
                CommonUtillity.isFromSelectPlanThenBackToHomePage = true;
            } else {
                CommonUtillity.isFromSelectPlanThenBackToHomePage = false;
            }
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_cart_main, null);
        setCartView(false);
        // Must run after onCreate, because initView reads isFromCartPage, which onCreate sets.
        initView(viewGroup);
        setListener();
        return viewGroup;
    }

    private void initView(View v) {
        txtTitle = (TextView) v.findViewById(R.id.txtTitle);
        txtOrderDetails = (TextView) v.findViewById(R.id.txtOrderDetails);
        txtDeliverDetails = (TextView) v.findViewById(R.id.txtDeliverDetails);
        txtPayment = (TextView) v.findViewById(R.id.txtPayment);

        // The order-data child gets the flag read in onCreate and is shown inside the layout_cart
        // container of this fragment's layout.
        Fragment mCartOrderDataFragment = CartOrderDataFragment.newInstance(getActivity(), isFromCartPage);
        FragmentHelper.fragmentStartChildFragmentByLayoutIDWithNoBackStack(getActivity(), mCartOrderDataFragment, R.id.layout_cart);
    }


    private void initFont() {
        mFontUtil = new FontUtil();
        txtTitle.setTypeface(mFontUtil.getDefaultAPPText(getActivity()));
        txtOrderDetails.setTypeface(mFontUtil.getDefaultAPPText(getActivity()));
        txtDeliverDetails.setTypeface(mFontUtil.getDefaultAPPText(getActivity()));
        txtPayment.setTypeface(mFontUtil.getDefaultAPPText(getActivity()));
    }

    private void setListener() {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

        }
    }
}
