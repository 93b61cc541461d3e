package com.ralvador.hk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.ralvador.hk.login.LoginFragment;

/**
 * Host of the login flow: the login fragments replace each other in R.id.mainLogin
 * and set this activity's result or finish it themselves.
 */
public class LoginFragmentActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		if (savedInstanceState == null) {
			Fragment mLoginFragment = LoginFragment.newInstance(this);
			// e.g. "fromCart" from the cart's next step
			mLoginFragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().replace(R.id.mainLogin, mLoginFragment).commit();
		}
	}
}
