/*
 * Terms-and-conditions fragment whose OK button moves the login flow on to the health value input
 * screen. onCreateView inflates the layout, reads an optional isFromCartPage argument, reports the
 * screen to analytics and wires the button. onClick builds the next fragment, passes the flag on
 * and hands it to FragmentHelper.
 */
package com.ralvador.hk.login;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvador.hk.AbstractFragment;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.FontUtil;
import com.ralvador.hk.Utils.FragmentHelper;
import com.ralvador.hk.Utils.TraceUtil;

public class TAndCActivity extends AbstractFragment implements View.OnClickListener {
    TextView txtTNC;
    ImageView btnOK;
    private boolean isFromCartPage;
    private FontUtil mFontUtil;

    /**
     * The fragment starts with no arguments, so isFromCartPage stays false unless the caller sets
     * arguments afterwards.
     */
    public static Fragment newInstance(Context context) {
        TAndCActivity f = new TAndCActivity();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.activity_tnc, null);
        if (getArguments() != null) {
            // Defaults to false when the key is absent.
            isFromCartPage = getArguments().getBoolean("isFromCartPage", false);
        }
        TraceUtil.sendScreenToAnalytics(mApp, "T&C");
        initView(root);
        setListener();
        return root;
    }

    private void initView(View root) {
        txtTNC = (TextView) root.findViewById(R.id.txtTNC);

        btnOK = (ImageView) root.findViewById(R.id.btnOK);
    }

    private void setListener() {
        btnOK.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnOK:
                Fragment inputHealthValueFragment = InputHealthValueFragment.newInstance(getActivity());
                // The flag is forwarded only when true; otherwise the next fragment gets no
                // arguments at all.
                if (isFromCartPage) {
                    Bundle mBundle = new Bundle();
                    mBundle.putBoolean("isFromCartPage", true);
                    inputHealthValueFragment.setArguments(mBundle);
                }
                FragmentHelper.startLoginChildFragment(getActivity(), inputHealthValueFragment);
                break;
            default:
                break;
        }
    }
}
