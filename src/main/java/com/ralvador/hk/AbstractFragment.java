package com.ralvador.hk;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * Base of the app's screens: the application, the loading dialog and the cart button of the main screen.
 */
public abstract class AbstractFragment extends Fragment {

	protected AppController mApp;

	private ProgressDialog loadingDailog;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mApp = (AppController) context.getApplicationContext();
	}

	public void showLoading() {
		closeLoading();
		loadingDailog = ProgressDialog.show(getActivity(), null, getString(R.string.loading));
	}

	// Also called from network replies, with or without showLoading before
	public void closeLoading() {
		if (loadingDailog != null) {
			loadingDailog.dismiss();
			loadingDailog = null;
		}
	}

	public void setCartView(boolean isShow) {
		if (getActivity() instanceof MainFragmentActivity) {
			((MainFragmentActivity) getActivity()).setCartView(isShow);
		}
	}
}
