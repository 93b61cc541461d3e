// Stand-in for the Facebook Android SDK's com.facebook.CallbackManager. The stand-in LoginManager reports
// to its callback directly, so no activity result is ever Facebook's.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return new CallbackManager() {
				@Override
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					// Always false here; the SDK's returns true for results it handles.
					return false;
				}
			};
		}
	}
}
