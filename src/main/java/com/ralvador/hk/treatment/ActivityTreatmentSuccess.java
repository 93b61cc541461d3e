/*
 * Shows the booking-success screen: on creation it sets the layout and reports the screen name
 * "Booking_Success" to analytics through TraceUtil. initView, setListener and onClick contain no
 * work. Pressing back sets result code 100 and finishes, so the activity that started this screen
 * can tell it closed this way.
 */
package com.ralvador.hk.treatment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.ralvador.hk.AppController;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.FontUtil;
import com.ralvador.hk.Utils.TraceUtil;

public class ActivityTreatmentSuccess extends FragmentActivity implements
		View.OnClickListener {

	private TextView cbAgree;
	private TextView btnLater;
	private FontUtil mFontUtil;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_treatment_success);
		TraceUtil.sendScreenToAnalytics((AppController)getApplication(), "Booking_Success");
		initView();
		setListener();
	}

	private void initView() {
	}

	private void initFont() {
		mFontUtil = new FontUtil();
	}

	private void setListener() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The result is set before finish so the caller's onActivityResult receives 100; other
			// keys skip this and go straight to default handling.
			setResult(100);
			finish();
		}
		// Reached for every key, including back after finish has been requested.
		return super.onKeyDown(keyCode, event);
	}

}
