/*
 * Shows the confirmation screen after account details are sent to the user's phone. It fills the
 * title, help text and button label from string resources. Its single clickable control replaces
 * the current login section with a new LoginFragment through FragmentHelper.
 */
package com.ralvador.hk.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvador.hk.AbstractFragment;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.FragmentHelper;
import com.ralvador.hk.Utils.TraceUtil;

public class SendAccountToPhoneFragment extends AbstractFragment implements View.OnClickListener {
    private TextView send_account_to_ph_backbt;
    private TextView send_account_to_ph_txtTitle2;
    private TextView send_account_to_ph_txtTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_send_account, null);
        TraceUtil.sendScreenToAnalytics(mApp, "Forgot Account Thank You");
        initView(root);
        setListener();

        return root;
    }

    private void initView(View view) {
        send_account_to_ph_backbt = (TextView) view.findViewById(R.id.send_account_to_ph_backbt);
        send_account_to_ph_txtTitle2 = (TextView) view.findViewById(R.id.send_account_to_ph_txtTitle2);
        send_account_to_ph_txtTitle = (TextView) view.findViewById(R.id.send_account_to_ph_txtTitle);
    }

    /**
     * The texts are set here rather than in initView, so initView must run first to bind the three
     * views.
     */
    private void setListener() {
        send_account_to_ph_txtTitle.setText(R.string.send_account_to_phone_title);
        send_account_to_ph_txtTitle2.setText(R.string.send_account_to_phone_help);
        send_account_to_ph_backbt.setText(getResources().getString(R.string.send_account_to_phone_back_login));
        send_account_to_ph_backbt.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only the back button has this listener, so it is the only case handled.
        switch (view.getId()) {
            case R.id.send_account_to_ph_backbt:

                Fragment login_fragmet = LoginFragment.newInstance(getActivity());
                FragmentHelper.changeLoginSection(getActivity(), login_fragmet);
                break;

        }

    }
}
