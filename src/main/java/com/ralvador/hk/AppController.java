/*
 * Application singleton that owns the app's shared Volley RequestQueue, the ImageLoader built on
 * that queue, and the analytics Tracker, creating each lazily on first use. Every network request
 * from the screens goes through addToRequestQueue. That queue's HTTP stack passes each URL through
 * rewriteUrlToServer before sending. A static reference set in onCreate lets code without a
 * Context reach this object.
 */
package com.ralvador.hk;

import android.app.Application;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application: Volley queue, image loader and the analytics tracker.
 */
public class AppController extends Application {

	public static final String TAG = AppController.class.getSimpleName();

	/**
	 * Static handle returned by getInstance; it stays null until the framework has run onCreate.
	 */
	private static AppController mInstance;

	private RequestQueue mRequestQueue;
	private ImageLoader mImageLoader;
	private Tracker mTracker;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because the framework creates the Application itself. Only after this do
		// AppController.getInstance() calls from fragments and TraceUtil return non-null.
		mInstance = this;
	}

	public static synchronized AppController getInstance() {
		return mInstance;
	}

	/**
	 * Built once on first call and reused, so all requests share one queue and their tags can be
	 * cancelled together.
	 */
	public RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			// The UrlRewriter hook runs on every request this stack executes, so every URL goes
			// through rewriteUrlToServer.
			mRequestQueue = Volley.newRequestQueue(getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
				@Override
				public String rewriteUrl(String originalUrl) {
					return rewriteUrlToServer(originalUrl);
				}
			}));
		}
		return mRequestQueue;
	}

	// With -Dhk.server=http://host:port, the scheme, host and port of every request are replaced by it
	static String rewriteUrlToServer(String url) {
		String server = System.getProperty("hk.server");
		int hostStart = url.indexOf("://");
		if (TextUtils.isEmpty(server) || hostStart < 0) {
			return url;
		}
		int pathStart = url.indexOf('/', hostStart + 3);
		return server + (pathStart < 0 ? "" : url.substring(pathStart));
	}

	public ImageLoader getImageLoader() {
		if (mImageLoader == null) {
			mImageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
				// LruCache's default sizeOf counts entries, so this holds at most 20 bitmaps
				// whatever their byte size, evicting the least recently used.
				private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(20);

				@Override
				public Bitmap getBitmap(String url) {
					return mCache.get(url);
				}

				@Override
				public void putBitmap(String url, Bitmap bitmap) {
					mCache.put(url, bitmap);
				}
			});
		}
		return mImageLoader;
	}

	public <T> void addToRequestQueue(Request<T> req, String tag) {
		// An empty or null tag falls back to TAG, so every request carries a tag that
		// RequestQueue.cancelAll(tag) can match.
		req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
		getRequestQueue().add(req);
	}

	public <T> void addToRequestQueue(Request<T> req) {
		addToRequestQueue(req, TAG);
	}

	public synchronized Tracker getTracker() {
		if (mTracker == null) {
			// Synchronized and created once so all analytics hits share one Tracker, configured by
			// the ga_trackingId string resource.
			mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId));
		}
		return mTracker;
	}
}
