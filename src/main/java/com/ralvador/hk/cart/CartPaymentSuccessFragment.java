/*
 * Shows the order-complete screen. It takes the invoice number from its arguments, reports the
 * screen name to analytics, displays the number and wires a continue button. The button reads the
 * shared CommonUtillity.isFromSelectPlanThenBackToHomePage flag set by CartMainFragment.onCreate.
 * It opens MainFragment when the flag is true and ProductMainFragment otherwise.
 */
package com.ralvador.hk.cart;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralvador.hk.AbstractFragment;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.FragmentHelper;
import com.ralvador.hk.Utils.TraceUtil;
import com.ralvador.hk.main.MainFragment;
import com.ralvador.hk.product.ProductMainFragment;
import com.ralvador.hk.taker.CommonUtillity;

public class CartPaymentSuccessFragment extends AbstractFragment {
    
    private TextView cart_success_order_id;
    private Button cart_success_continue;

    private String invoiceNo;


    public static Fragment newInstance(Context context) {
        CartPaymentSuccessFragment f = new CartPaymentSuccessFragment();
        return f;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_cart_success_payment, null);
        // Callers must set arguments holding the invoiceNo string before this fragment is shown;
        // the screen has no other source for the number.
        invoiceNo = getArguments().getString("invoiceNo");
        TraceUtil.sendScreenToAnalytics(mApp, "Shopping Cart_Payment_Completed");
        initView(viewGroup);
        return viewGroup;
    }

    private void initView(View v){
        cart_success_order_id = (TextView)v.findViewById(R.id.cart_success_order_id);
        // String concatenation turns a missing invoice number into the text "null" instead of
        // throwing.
        cart_success_order_id.setText(""+invoiceNo);

        cart_success_continue = (Button)v.findViewById(R.id.cart_success_continue);
        cart_success_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is static and read at click time, so it holds the value last written by
                // any CartMainFragment, e.g. true after a cart opened from the select-plan flow.
                if(CommonUtillity.isFromSelectPlanThenBackToHomePage){
                    Fragment mMainFragment = MainFragment.newInstance(getActivity());
                    FragmentHelper.callbackFragment(getActivity(), mMainFragment);
                }else {
                    Fragment mProductMainFragment = ProductMainFragment.newInstance(getActivity());
                    FragmentHelper.callbackFragment(getActivity(), mProductMainFragment);
                }
            }
        });
    }

}
