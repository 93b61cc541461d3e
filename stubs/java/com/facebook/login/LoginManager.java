// Stand-in for the Facebook Android SDK's com.facebook.login.LoginManager. There is no Facebook app to sign in
// with: a login reports, on the main thread, the user signed in through AccessToken.setCurrentAccessToken
// (a test's call), or onCancel when there is none.
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {

	private static LoginManager instance;

	private FacebookCallback<LoginResult> callback;

	public static synchronized LoginManager getInstance() {
		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AccessToken accessToken = AccessToken.getCurrentAccessToken();
				if (accessToken == null) {
					callback.onCancel();
				} else {
					callback.onSuccess(new LoginResult(accessToken));
				}
			}
		});
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}
