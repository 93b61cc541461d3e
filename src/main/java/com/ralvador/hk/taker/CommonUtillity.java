/*
 * Holds the process-wide session and login-flow state in static fields and gathers helpers shared
 * by the screens: reading the two shapes of server reply, ending the session, analytics events,
 * measuring views, date text, server-drawn chart images, copying product and inbox JSON into the
 * local database, and a few preference flags. go2Login resets the session fields together, and
 * each isFrom flag is set by the screen that starts a login, read by the login flow's last step to
 * pick the result code, and cleared when that screen gets its result.
 */
package com.ralvador.hk.taker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralvador.hk.AppController;
import com.ralvador.hk.LoginFragmentActivity;
import com.ralvador.hk.Utils.ACasheStringUtil;
import com.ralvador.hk.dbdata.CartItem;
import com.ralvador.hk.dbdata.Database;
import com.ralvador.hk.dbdata.InboxesItem;
import com.ralvador.hk.dbdata.ProductItem;
import com.ralvador.hk.domain.OrderHistoryInfo;
import com.ralvador.hk.login.LoginFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * App-wide state (session, login flow flags) and helpers shared by the screens.
 */
public class CommonUtillity {

	// Session, from the auth reply (FWAPIHandler=46)
	public static String APP_TOKEN = "";
	public static String APP_ISSUE = "";
	public static String APP_EXPIRES = "";

	// Name of the app's SharedPreferences file, also the notification title
	public static final String APP_NAME = "Smart Health";

	// Number of rows in the cart
	public static int CartBadges = 0;

	/**
	 * isLoginUser marks a signed-in member as opposed to a guest; screens for members check it
	 * before showing member data.
	 */
	public static boolean isClickGuestLogin = false;
	public static boolean isLoginUser = false;
	public static boolean isLogin = false;
	public static boolean isFromSelectPlanThenBackToHomePage = false;
	public static boolean isFromSolutionMainFragment = false;
	public static boolean isFromProductDetailsFragment_leveMessage = false;
	public static boolean isFromProductDetailsFragment_reply = false;

	// Bundle/Intent key and prefs key
	public static final String isFromSelectPlan = "isFromSelectPlan";
	public static final String isFirstLoginTag = "isFirstLogin_tag";

	// Request/result codes of the login screen
	public static final int isFromSolutionMainFragmentTag = 1001;
	public static final int isFromProductDetailsFragment_leveMessageTag = 1002;
	public static final int isFromProductDetailsFragment_replyTag = 1003;

	// "1" male, "2" other
	public static String gender = "";
	public static String activation_code = "";
	public static String login_id_tag = "";
	public static String User_NickName = "";
	public static String UserHeadurl = "";

	/**
	 * Preference keys used only by the getters and setters below, in the APP_NAME file.
	 */
	private static final String MAIN_PAGE_TAG = "mainPage_tag";
	private static final String TO_PAGE_TAG = "toPage_tag";

	private CommonUtillity() {
	}

	/* ---------- server replies ---------- */

	// FWAPIHandler reply: top-level "code", 1 = success
	public static int getCode(JSONObject response) {
		// A null reply and a reply without "code" both give -1.
		if (response == null) {
			return -1;
		}
		return response.optInt("code", -1);
	}

	// Auth reply (FWAPIHandler=46): keep the new token
	public static void setTokenAndIssue(JSONObject response) {
		try {
			// Fields are read in order token, expires, issued; a missing field throws there and
			// leaves the fields before it already updated.
			JSONObject data = response.getJSONObject("data");
			APP_TOKEN = data.getString("token");
			APP_EXPIRES = data.getString("expires");
			APP_ISSUE = data.getString("issued");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static boolean requestSuccess(JSONObject response) {
		// Only an explicit code 1, or a "success" message when there is no code, counts as
		// success.
		return getMessageCode(response) == 1;
	}

	// WCFService reply: 1 = success, 0 = failure, -1 = token refused (or no "response")
	public static int getMessageCode(JSONObject response) {
		JSONObject res = response == null ? null : response.optJSONObject("response");
		if (res == null) {
			return -1;
		}
		// An explicit "code" wins over "message"; a non-numeric code reads as 0. For example
		// {"response":{"message":"success"}} gives 1 and {"response":{"code":-1}} gives -1.
		if (res.has("code")) {
			return res.optInt("code", 0);
		}
		return "success".equals(res.optString("message")) ? 1 : 0;
	}

	// The token was refused: end the session and go to login
	public static boolean isTokenFailure(Activity activity, JSONObject response) {
		JSONObject res = response == null ? null : response.optJSONObject("response");
		// Only an explicit code -1 inside "response" counts here; a reply with no "response"
		// returns false even though getMessageCode reports -1 for it.
		if (res == null || res.optInt("code", 0) != -1) {
			return false;
		}
		// Returns true even when the activity is finishing, so the caller still stops handling the
		// reply.
		if (activity != null && !activity.isFinishing()) {
			go2Login(activity);
		}
		return true;
	}

	/* ---------- analytics ---------- */

	public static void trackGoogleAnalytics(Context context, String category, String action, String label, long value) {
		if (context == null) {
			return;
		}
		// The application object is cast to AppController, whose tracker sends the event.
		AppController app = (AppController) context.getApplicationContext();
		app.getTracker().send(new HitBuilders.EventBuilder().setCategory(category).setAction(action)
				.setLabel(label).setValue(value).build());
	}

	/* ---------- views ---------- */

	// A ListView inside a ScrollView: make it as tall as all its rows
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is built fresh without a recycled view and measured with 0,0, which is an
			// unbounded spec in both directions.
			View item = adapter.getView(i, null, listView);
			item.measure(0, 0);
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// n rows have n-1 dividers: three rows of 50 px with 2 px dividers give 154.
		params.height = totalHeight + listView.getDividerHeight() * (adapter.getCount() - 1);
		listView.setLayoutParams(params);
	}

	public static int getViewHeight(View view) {
		// Unbounded in both directions, so the result is the view's natural height regardless of
		// its parent.
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(spec, spec);
		return view.getMeasuredHeight();
	}

	// Server time "yyyy-MM-dd HH:mm:ss" or epoch millis to "yyyy-MM-dd"
	public static String dateFormat(String date) {
		if (date == null) {
			return "";
		}
		SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		// A string of only 9 to 18 digits is read as epoch milliseconds; anything else is parsed
		// as server time, and text that fails to parse is returned unchanged. Both use the
		// device's default time zone.
		if (date.matches("\\d{9,18}")) {
			return out.format(new Date(Long.parseLong(date)));
		}
		try {
			return out.format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date));
		} catch (ParseException e) {
			return date;
		}
	}

	// Chart image drawn by the server from the values and the colour ranges
	public static void requestChart(String chartUrl, final String data, final String rangeSet, final ImageView iv) {
		// The key ties the image view to this exact request, so a reply arriving after the view
		// was given another chart is dropped.
		final String key = chartUrl + "|" + data + "|" + rangeSet;
		iv.setTag(key);
		InputStreamRequest request = new InputStreamRequest(Request.Method.POST, chartUrl, new Response.Listener<byte[]>() {
			@Override
			public void onResponse(byte[] bytes) {
				// the row may have been reused meanwhile
				if (key.equals(iv.getTag())) {
					Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
					iv.setImageBitmap(bmp);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
			}
		}) {
			@Override
			public Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("data", data);
				params.put("rangeSet", rangeSet);
				return params;
			}
		};
		// 20 s timeout and no retries, so the POST is sent once.
		request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		AppController.getInstance().addToRequestQueue(request, "getChart");
	}

	/* ---------- dates ---------- */

	// dateType of today: 1 Sunday ... 7 Saturday
	public static int getTodayType() {
		return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
	}

	// Weekday name of a dateType, e.g. 星期一
	public static String getDateData(int dateType) {
		// getWeekdays has 8 entries with index 0 empty, so dateType 1 to 7 maps straight to Sunday
		// to Saturday; 0 gives an empty string and values outside 0 to 7 throw.
		return new DateFormatSymbols(Locale.TRADITIONAL_CHINESE).getWeekdays()[dateType];
	}

	/* ---------- products, cart, inbox ---------- */

	// Public fields of an item as a JSON object (a combo's products in CartItem.groupJsonArray)
	public static JSONObject ObjectToJSONObject(Object item) {
		JSONObject object = new JSONObject();
		// getFields lists public fields, inherited ones included; static fields are skipped, and
		// org.json drops a key whose value is null.
		for (Field field : item.getClass().getFields()) {
			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			try {
				object.put(field.getName(), field.get(item));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return object;
	}

	// A cart row for one product
	public static CartItem setCartItemData(ProductItem item, int type) {
		CartItem cartItem = new CartItem();
		cartItem.id2 = item.id2;
		cartItem.mappingProductId = item.mappingProductId;
		cartItem.mappingPackageId = item.mappingPackageId;
		cartItem.name = item.name;
		cartItem.leadIn = item.leadIn;
		cartItem.benefits = item.benefits;
		cartItem.directions = item.directions;
		cartItem.totalDosage = item.totalDosage;
		cartItem.price = item.price;
		cartItem.noOfStar = item.noOfStar;
		cartItem.isHeroProduct = item.isHeroProduct;
		cartItem.isDisplay = item.isDisplay;
		cartItem.modifiedAt = item.modifiedAt;
		cartItem.indicatorCatIdList = item.indicatorCatIdList;
		cartItem.indicatorIdList = item.indicatorIdList;
		cartItem.mediaLib = item.mediaLib;
		cartItem.type = type;
		// A new row starts with a count of 1 and belongs to the current member.
		cartItem.supplementAddCount = 1;
		cartItem.member_id = LoginFragment.member_id;
		return cartItem;
	}

	// Stores one supplement of /Get/Supplements (insert or update by id)
	public static void setSqlData(JSONObject supplement, Context context) {
		try {
			String id2 = supplement.getString("id");
			// Looked up by server id and current member, so each member keeps a separate copy; an
			// existing row is updated in place, otherwise a new one is saved.
			List<Database> list = Database.getDatass(context, ProductItem.class, "id2", id2, "member_id", LoginFragment.member_id);
			ProductItem item = list.size() > 0 ? (ProductItem) list.get(0) : new ProductItem();
			item.id2 = id2;
			item.member_id = LoginFragment.member_id;
			item.name = supplement.optString("name");
			item.price = supplement.optString("price");
			item.benefits = supplement.optString("benefits");
			item.directions = supplement.optString("directions");
			item.leadIn = supplement.optString("leadIn");
			item.totalDosage = supplement.optString("totalDosage");
			item.noOfStar = supplement.optString("noOfStar");
			item.modifiedAt = supplement.optString("modifiedAt");
			item.mappingPackageId = supplement.optString("mappingPackageId");
			item.mappingProductId = supplement.optString("mappingProductId");
			// Stored as the text "true" or "false"; a missing flag gives "false".
			item.isHeroProduct = String.valueOf(supplement.optBoolean("isHeroProduct"));
			item.isDisplay = String.valueOf(supplement.optBoolean("isDisplay"));
			item.indicatorCatIdList = arrayText(supplement, "indicatorCatIdList");
			item.indicatorIdList = arrayText(supplement, "indicatorIdList");
			item.therapistsRecommendList = arrayText(supplement, "therapistsRecommendList");
			JSONArray mediaLib = supplement.optJSONArray("mediaLib");
			// Only the url of the first media entry is kept, an empty string when there is none.
			item.mediaLib = mediaLib != null && mediaLib.length() > 0 ? mediaLib.getJSONObject(0).optString("url") : "";
			Database.saveData(context, ProductItem.class, item);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String arrayText(JSONObject object, String key) {
		JSONArray array = object.optJSONArray(key);
		// Arrays are kept as JSON text; a missing key or a non-array value gives "[]".
		return array == null ? "[]" : array.toString();
	}

	// Stores one message of /Get/Inbox; the read state is only kept locally
	public static void setInboxesSqlData(JSONObject inbox, Context context) {
		try {
			String id2 = inbox.getString("id");
			List<Database> list = Database.getDatass(context, InboxesItem.class, "id2", id2, "member_id", LoginFragment.member_id);
			InboxesItem item;
			// The server's status is taken only when the message is first stored; later syncs keep
			// the local read state.
			if (list.size() > 0) {
				item = (InboxesItem) list.get(0);
			} else {
				item = new InboxesItem();
				item.status = inbox.optInt("status");
			}
			item.id2 = id2;
			item.member_id = LoginFragment.member_id;
			item.senderName = inbox.optString("senderName");
			item.subject = inbox.optString("subject");
			item.message = inbox.optString("message");
			item.avatar = inbox.optString("avatar");
			item.date = inbox.optString("date");
			item.mediaLib = arrayText(inbox, "mediaLib");
			Database.saveData(context, InboxesItem.class, item);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// /Get/InvoiceHistory reply to the purchase records
	public static ArrayList<OrderHistoryInfo> getOrderHistoryInfoForObject(JSONObject response) {
		try {
			// Gson maps each element onto OrderHistoryInfo by field name; a missing "response" or
			// "data" or bad JSON gives an empty list, never null.
			JSONArray data = response.getJSONObject("response").getJSONArray("data");
			return new Gson().fromJson(data.toString(), new TypeToken<ArrayList<OrderHistoryInfo>>() {
			}.getType());
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<OrderHistoryInfo>();
		}
	}

	/* ---------- session and navigation ---------- */

	// Logout: forget the session and open the login screen
	public static void go2Login(Activity activity) {
		APP_TOKEN = "";
		APP_ISSUE = "";
		APP_EXPIRES = "";
		isLogin = false;
		isLoginUser = false;
		isClickGuestLogin = false;
		CartBadges = 0;
		// Removing the stored token and login flag as well as the fields above means the next
		// start does not sign the user back in.
		activity.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE).edit()
				.remove("defaulttoken").remove("isLogin_tag").remove("user_info").commit();
		Intent intent = new Intent(activity, LoginFragmentActivity.class);
		// NEW_TASK with CLEAR_TASK drops every activity of the task, so Back cannot return to a
		// signed-in screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finish();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
	}

	// Whether MainFragmentActivity is in the foreground (pushes are shown in place)
	public static void setMainPageTag(Context context, boolean inForeground) {
		// commit writes synchronously, so other components read the new value at once.
		prefs(context).edit().putBoolean(MAIN_PAGE_TAG, inForeground).commit();
	}

	public static boolean getMainPageTag(Context context) {
		return prefs(context).getBoolean(MAIN_PAGE_TAG, false);
	}

	// The promotion pop-up shows once per start of the app
	public static void setShowPopBarner(Context context, boolean show) {
		prefs(context).edit().putBoolean(ACasheStringUtil.POPBARNER, show).commit();
	}

	public static boolean getShowPopBarner(Context context) {
		return prefs(context).getBoolean(ACasheStringUtil.POPBARNER, false);
	}

	// Page to open once the home screen is ready (push payload), "" for none
	public static void setToPage(Context context, String pushJson) {
		prefs(context).edit().putString(TO_PAGE_TAG, pushJson).commit();
	}

	public static String getToPage(Context context) {
		// An empty string means no page is waiting; setToPage with "" clears it.
		return prefs(context).getString(TO_PAGE_TAG, "");
	}

	/* ---------- misc ---------- */

	public static String MD5(String s) {
		try {
			// The digest's 16 bytes become 32 lowercase hex digits; any exception is rethrown
			// unchecked.
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns the signed byte into 0 to 255, so -1 prints as "ff".
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static boolean matchEmail(String s) {
		// null is not an email address.
		return s != null && Patterns.EMAIL_ADDRESS.matcher(s).matches();
	}

	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An empty name when the package cannot be found.
			return "";
		}
	}
}
