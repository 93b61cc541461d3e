/*
 * Standalone activity showing the same terms layout, whose OK button simply closes it. The
 * isFromTreatment launch extra decides whether that button is shown.
 */
package com.ralvador.hk.login;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.ralvador.hk.R;

public class TandCActivity2 extends FragmentActivity implements View.OnClickListener {
    private ImageView btnOK;
    private boolean isfromTreatment;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tnc);
        // A missing extra defaults to false, which leaves the button visible.
        isfromTreatment = getIntent().getBooleanExtra("isFromTreatment", false);
        initView();
        setListener();
    }

    private void setListener() {
        btnOK.setOnClickListener(this);
    }

    private void initView() {
        btnOK = (ImageView) findViewById(R.id.btnOK);
        //从治疗页面进入时隐藏确定按钮 反之显示
        btnOK.setVisibility(isfromTreatment ? View.GONE : View.VISIBLE);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnOK:
                // Closing returns to whichever screen started this activity.
                finish();
                break;
            default:
                break;
        }
    }
}
