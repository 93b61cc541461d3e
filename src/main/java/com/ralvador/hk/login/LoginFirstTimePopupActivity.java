package com.ralvador.hk.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvador.hk.AbstractFragment;
import com.ralvador.hk.MainFragmentActivity;
import com.ralvador.hk.R;
import com.ralvador.hk.taker.CommonUtillity;

/**
 * Last step of the first-login onboarding (after LoginQAndAFragment saved the answers):
 * a welcome, then back to the screen that asked for the login, or the main screen.
 */
public class LoginFirstTimePopupActivity extends AbstractFragment {

	public static Fragment newInstance(Context context) {
		return new LoginFirstTimePopupActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_login_first_time_popup, null);
		root.findViewById(R.id.btnStart).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishLogin();
			}
		});
		return root;
	}

	// as LoginFragment.loadTandC() does for a login that is not the first
	private void finishLogin() {
		// Only a member login is remembered for the next start. A guest session leaves isLogin_tag
		// unset.
		if (CommonUtillity.isLoginUser) {
			// LoginQAndAFragment has saved the member's defaulttoken
			getActivity().getSharedPreferences(CommonUtillity.APP_NAME, Context.MODE_PRIVATE).edit()
					.putBoolean("isLogin_tag", true).commit();
		}
		// The first flag that is set picks the result code. The requesting screen clears its own
		// flag when the result arrives.
		if (CommonUtillity.isFromSolutionMainFragment) {
			getActivity().setResult(CommonUtillity.isFromSolutionMainFragmentTag);
		} else if (CommonUtillity.isFromProductDetailsFragment_leveMessage) {
			getActivity().setResult(CommonUtillity.isFromProductDetailsFragment_leveMessageTag);
		} else if (CommonUtillity.isFromProductDetailsFragment_reply) {
			getActivity().setResult(CommonUtillity.isFromProductDetailsFragment_replyTag);
		} else {
			// No screen is waiting for a result, so the main screen opens instead.
			Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
			if (getArguments() != null && getArguments().getBoolean("isFromCartPage", false)) {
				intent.putExtra("isFromCartPage", true);
				// Coming from the cart, the main screen opens in a fresh task and the old back
				// stack is dropped.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			startActivity(intent);
		}
		// The activity always finishes, so the onboarding never stays on the back stack. Any
		// result set above goes to the requester.
		getActivity().finish();
	}
}
