// Stand-in for the Facebook Android SDK's com.facebook.GraphRequest: the "/me" request answers, on the main
// thread, with the fields asked for from the profile that the signed-in user's AccessToken carries.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken accessToken;
	private final GraphJSONObjectCallback callback;
	private Bundle parameters = new Bundle();

	private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		this.accessToken = accessToken;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, callback);
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				JSONObject object = me();
				callback.onCompleted(object, new GraphResponse(object));
			}
		});
	}

	// the profile, cut down to the "fields" parameter when there is one
	private JSONObject me() {
		JSONObject profile = accessToken.profile;
		String fields = parameters.getString("fields");
		if (fields == null) {
			return profile;
		}
		JSONObject object = new JSONObject();
		try {
			for (String field : fields.split(",")) {
				if (profile.has(field.trim())) {
					object.put(field.trim(), profile.get(field.trim()));
				}
			}
		} catch (JSONException e) {
			throw new FacebookException(e.getMessage());
		}
		return object;
	}
}
