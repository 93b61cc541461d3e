package com.ralvador.hk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.ralvador.hk.Utils.ACasheStringUtil;
import com.ralvador.hk.login.LoginFragment;
import com.ralvador.hk.main.MainFragment;
import com.ralvador.hk.taker.CommonUtillity;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StandInServer;

// Runs the app in Robolectric against a fresh stand-in server on a free port
public abstract class AppHarness {

	protected StandInServer server;

	@Before
	public void startServer() {
		OpenHelperManager.setHelper(null);
		CommonUtillity.APP_TOKEN = "";
		CommonUtillity.isLogin = CommonUtillity.isLoginUser = CommonUtillity.isClickGuestLogin = false;
		CommonUtillity.isFromSelectPlanThenBackToHomePage = CommonUtillity.isFromSolutionMainFragment = CommonUtillity.isFromProductDetailsFragment_leveMessage = CommonUtillity.isFromProductDetailsFragment_reply = false;
		CommonUtillity.gender = CommonUtillity.activation_code = CommonUtillity.login_id_tag = "";
		AccessToken.setCurrentAccessToken(null);
		// each test starts the app afresh, as a new process would: no data, cache or subscribers of the last one
		MainFragment.setEmptyData();
		LoginFragment.member_id = LoginFragment.login_id = LoginFragment.newToken = "";
		MainFragmentActivity.member_id = MainFragmentActivity.login_id = "";
		MainFragmentActivity.isFirstIn = true;
		CommonUtillity.CartBadges = 0;
		setStatic(ACasheStringUtil.class, "cache");
		setStatic(EventBus.class, "defaultInstance");
		// a device's app is signed (LoginFragment logs the key hash)
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {new Signature("00")};
		server = new StandInServer(0);
		server.start();
		System.setProperty("hk.server", "http://127.0.0.1:" + server.getPort());
	}

	private static void setStatic(Class<?> cls, String field) {
		try {
			Field f = cls.getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	@After
	public void stopServer() {
		server.stop();
	}

	// Idles the main looper until the condition holds (Volley replies arrive through it)
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	// Starts the activity that the given one asked for, as the system would
	public static Activity follow(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) fail(from.getClass().getSimpleName() + " started nothing");
		try {
			Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(cls, next).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	// The visible texts under a view, in layout order
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		if (view.getVisibility() != View.VISIBLE) return out;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return out;
	}
}
