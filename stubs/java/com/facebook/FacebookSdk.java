// Stand-in for the Facebook Android SDK's com.facebook.FacebookSdk: nothing to set up on this device.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

	private FacebookSdk() {
	}

	public static void sdkInitialize(Context applicationContext) {
	}
}
