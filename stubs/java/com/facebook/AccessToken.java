// Stand-in for the Facebook Android SDK's com.facebook.AccessToken. Nobody is signed in unless a test calls
// setCurrentAccessToken with a user whose Graph "/me" profile the token carries.
package com.facebook;

import org.json.JSONObject;

public class AccessToken {

	private static AccessToken current;

	final JSONObject profile;

	public AccessToken(JSONObject profile) {
		this.profile = profile;
	}

	public static AccessToken getCurrentAccessToken() {
		return current;
	}

	public static void setCurrentAccessToken(AccessToken accessToken) {
		current = accessToken;
	}
}
