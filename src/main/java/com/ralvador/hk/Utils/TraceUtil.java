package com.ralvador.hk.Utils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralvador.hk.AppController;

/**
 * Sends screen views and events to Google Analytics through the app's tracker.
 */
public class TraceUtil {

	public static void sendScreenToAnalytics(AppController app, String screenName) {
		Tracker tracker = tracker(app);
		tracker.setScreenName(screenName);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	public static void sendEventToAnalytics(AppController app, String category, String action) {
		tracker(app).send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
	}

	// mApp may not be set yet when a fragment calls in
	private static Tracker tracker(AppController app) {
		return (app != null ? app : AppController.getInstance()).getTracker();
	}
}
