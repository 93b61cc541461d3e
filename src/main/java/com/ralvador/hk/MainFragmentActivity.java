/*
 * Runs the app's main screen: a right-side drawer menu, a five-tab bottom bar, and a content area
 * whose fragments are swapped through FragmentHelper. onCreate finds the views, routes every click
 * to onClick and shows the home fragment. It also loads the saved user info and starts requests
 * for member ids, inbox messages and products, whose results go into static fields and the local
 * database. When Google Play services is available, it starts the push registration service.
 * EventBus delivers push payloads to gotoPage, which picks a tab, section or activity, and
 * delivers read events that adjust the unread-message badge. Several views and the member and
 * login ids are static, so the static SetBottomTabOn and other classes can reach them.
 */
package com.ralvador.hk;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.ralvador.hk.Utils.ACache;
import com.ralvador.hk.Utils.FragmentHelper;
import com.ralvador.hk.Utils.LogUtil;
import com.ralvador.hk.Utils.SPUtils;
import com.ralvador.hk.achievement.AchievementMainFragment;
import com.ralvador.hk.alliance.AllianceMainFragment;
import com.ralvador.hk.cart.CartMainFragment;
import com.ralvador.hk.dbdata.CartItem;
import com.ralvador.hk.dbdata.Database;
import com.ralvador.hk.dbdata.InboxesItem;
import com.ralvador.hk.dbdata.ProductItem;
import com.ralvador.hk.domain.OrderHistoryInfo;
import com.ralvador.hk.domain.PushNotifyEvent;
import com.ralvador.hk.domain.ReadEvent;
import com.ralvador.hk.gcm.MyPushNotifyRec;
import com.ralvador.hk.gcm.PopPrizeActivity;
import com.ralvador.hk.gcm.RegistrationIntentService;
import com.ralvador.hk.healthblind.HealthBlindFragment;
import com.ralvador.hk.help.HelpMainFragment;
import com.ralvador.hk.history.HistoryMainFragment;
import com.ralvador.hk.login.ActivityCreateNDAccount;
import com.ralvador.hk.login.LoginFragment;
import com.ralvador.hk.main.MainFragment;
import com.ralvador.hk.main.SettingsFragment;
import com.ralvador.hk.message.MessageMainFragment;
import com.ralvador.hk.product.ProductMainFragment;
import com.ralvador.hk.solution.SolutionMainFragment;
import com.ralvador.hk.taker.CommonUtillity;
import com.ralvador.hk.taker.ResourceTaker;
import com.ralvador.hk.treatment.ActivityTreatmentMain;
import com.ralvador.hk.treatment.PriceActivity;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragmentActivity extends FragmentActivity implements View.OnClickListener {

	private LinearLayout btnMainPage;
	/**
	 * Static so code outside an instance can reach these views. initView reassigns them, so they
	 * point at the views of the instance that ran initView last.
	 */
	public static RelativeLayout btnMsgPage;
	public static RelativeLayout btnCartPage;
	private LinearLayout btnTreatmentPage;
	private LinearLayout btnRewardsPage;
	private LinearLayout btnHistoryPage;
	private LinearLayout btnSettingsPage;
	private LinearLayout btnHelpPage;
	private ImageView btnMenu_cart;
	/**
	 * The tabs are static because the static SetBottomTabOn changes their backgrounds. They are
	 * null until initView has run.
	 */
	public static RelativeLayout btnTab1;
	public static RelativeLayout btnTab2;
	public static RelativeLayout btnTab3;
	public static RelativeLayout btnTab4;
	public static RelativeLayout btnTab5;
	private TextView btnLogout;
	private TextView txtMainPage;
	private TextView txtMsgPage;
	private TextView txtMsgPageBadge;
	private TextView txtCartPageBadge;
	private TextView txtCartPage;
	private TextView txtTreatmentPage;
	private TextView txtRewardsPage;
	private TextView txtHistoryPage;
	private TextView txtSettingsPage;
	private TextView txtHelpPage;
	private TextView txtTab1;
	private TextView txtTab2;
	private TextView txtTab3;
	private TextView txtTab4;
	private TextView txtTab5;
	private ImageView right_drawer_profilepic;
	private TextView right_drawer_profile_name;
	private ImageView btnMenu;
	public static RelativeLayout lvProfilePic;
	private DrawerLayout mDrawerLayout;
	private LinearLayout right_drawer;

	private RelativeLayout top_item;

	private LinearLayout bottombar;

	/**
	 * The single loading dialog shared by showLoading and closeLoading. showLoading dismisses any
	 * previous one before it stores a new one.
	 */
	private ProgressDialog loadingDailog;

	/**
	 * Home fragment used by onClick, which creates it lazily. initData builds its own local home
	 * fragment, so this field stays null until the first click.
	 */
	private Fragment mMainFragment;

	/**
	 * Created on first use in onClick and reused on later clicks.
	 */
	private Fragment mMessageMainFragment;

	private Fragment mSolutionMainFragment;

	private Fragment mAchievementMainFragment;

	/**
	 * Replaced by the no-argument open2Section, which first removes the previous instance from the
	 * fragment manager.
	 */
	private Fragment mFragmentHealthBlind;

	/**
	 * Replaced by the no-argument open5Section, which first removes the previous instance.
	 */
	private Fragment mProductMainFragment;

	/**
	 * Created on first use and shared by the top-bar cart icon and the drawer's cart entry.
	 */
	private Fragment mCartMainFragment;

	/**
	 * Static flag shared with other classes. This class only writes it, setting it back to true on
	 * logout.
	 */
	public static boolean isFirstIn=true;

	/**
	 * Rebuilt on each successful invoice-history response, after the previous instance is removed.
	 */
	private Fragment mHistoryMainFragment;

	/**
	 * Parsed from the invoice-history response and passed to the history fragment as a
	 * serializable argument.
	 */
	private ArrayList<OrderHistoryInfo> orderHistoryInfoArrayList;

	public AppController mApp;

	private CallbackManager callbackManager;

	private ShareDialog shareDialog;

	private SharedPreferences sharedPreferences;
	/**
	 * Read from the launching intent's "isFromCartPage" extra, which defaults to false. When true,
	 * the home fragment gets the same flag as an argument.
	 */
	private boolean isFromCartPage;

	/**
	 * Filled from the member-info response. They stay empty until that response arrives. The other
	 * methods here read LoginFragment's ids, not these fields.
	 */
	public static String member_id = "";
	public static String login_id = "";


	/**
	 * Request code passed to the Play services error dialog, so its result comes back to this
	 * activity.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Parsed from the "user_info" preference. It stays null when the preference is missing, empty
	 * or not valid JSON. The profile click treats null as not logged in.
	 */
	private JSONObject userinfoObject;
	/**
	 * Last ToAppPage value read from a push payload.
	 */
	private String topge;
	/**
	 * First gift id taken from a push payload's giftItemList.
	 */
	private String id = "";
	/**
	 * Last value carried by a ReadEvent. The value 1 means a message was read.
	 */
	int isRead = 0;
	/**
	 * Unread-message count shown on the inbox badge. setmDrawerLayoutMessageCount adds one for
	 * each unread row, and a ReadEvent with value 1 subtracts one.
	 */
	int num = 0;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_container);

		// Registered here and unregistered in onDestroy, so push and read events reach this
		// instance only while it exists.
		EventBus.getDefault().register(this);

		// The order matters: initView fills the view fields that setListener and initData use.
		// initData needs mDrawerLayout and the badge views.
		initView();
		setListener();
		initData();
		// This product request is independent of the requests started in initData. Its timestamp
		// key uses LoginFragment.login_id.
		requestAPI_getSupplements();


		//获取当前设备注册
		if(checkPlayServices()){
			//start the service
			Intent intent = new Intent(this, RegistrationIntentService.class);
			// The service starts only when checkPlayServices returns true. Otherwise that method
			// has already shown a dialog or finished the activity.
			startService(intent);
		}
	}

	/**
	 * 推送成功事件
	 * @param event
	 */
	@Subscribe
	public void onEventMainThread(PushNotifyEvent event) {
		// Delivered on the main thread. gotoPage ignores an empty message and catches its own
		// parse errors, so a bad payload does nothing.
		if (event != null) {
			String message = event.getMessage();
			gotoPage(message);
		}
	}



	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Marks the main page as in the foreground through CommonUtillity. onPause clears the
		// mark, so it is true only between resume and pause.
		CommonUtillity.setMainPageTag(MainFragmentActivity.this, true);

	}

	@Override
	protected void onPause() {
		super.onPause();
		CommonUtillity.setMainPageTag(MainFragmentActivity.this, false);
	}

	private void testPush() {
		for(int i = 13;i < 14;i++) {
			String json ="{ \"alert\":\"我是一条信息"+i+"\",\"sound\":\"音乐\",\"ReferenceId\":\"c5b6be8e-e176-40ce-bea8-2ca2b46b7978\"," +
					"\"ToExternalUrl\":\"http://www.baidu.com\",\"giftItemList\":\"1,1\"}";
			sendNotification(json);
		}

	}


	/**
	 * 判断设备
	 * @return
	 */
	private boolean checkPlayServices() {
		// Returns true only when Play services reports SUCCESS. A recoverable error shows the
		// library's resolution dialog, and any other error finishes the activity. Both failure
		// paths return false.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				finish();
			}
			return false;
		}
		return true;
	}

	private void initData() {
		// Runs first so the shared resources are ready before the fragments and requests below use
		// them.
		ResourceTaker.initialData(this);

		SharedPreferences prefs = getSharedPreferences(CommonUtillity.APP_NAME, Context.MODE_PRIVATE);
		// This is the same preference file that initView opens. A malformed value is only printed,
		// which leaves userinfoObject null, the same as a missing value.
		String userinfo = prefs.getString("user_info", null);
		if (userinfo != null && !userinfo.isEmpty()) {
			try {
				userinfoObject = new JSONObject(userinfo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// This local variable hides the field of the same name, so the field stays null here and
		// onClick later creates its own home fragment.
		Fragment mMainFragment = MainFragment.newInstance(this);

		isFromCartPage = getIntent().getBooleanExtra("isFromCartPage",false);
		if(isFromCartPage) {
			Bundle bundle=new Bundle();
			bundle.putBoolean("isFromCartPage",true);
			mMainFragment.setArguments(bundle);
		}

		// Each time the drawer finishes opening, the cart count is read again from the database,
		// so the badge reflects changes made while the drawer was closed. With 3 CartItem rows for
		// the member the badge shows "3". With 0 rows it is hidden, although its text is still set
		// to "0".
		mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				getCartBadgesCount();
				if(CommonUtillity.CartBadges>0) {
					txtCartPageBadge.setVisibility(View.VISIBLE);
				}else{
					txtCartPageBadge.setVisibility(View.GONE);
				}
				txtCartPageBadge.setText(""+CommonUtillity.CartBadges);
			}

			@Override
			public void onDrawerClosed(View drawerView) {
			}

			@Override
			public void onDrawerStateChanged(int newState) {
			}
		});


		//初始加载用户信息
		getUserInfoRequest();
		// Both requests are asynchronous, so the home fragment below is shown before their
		// responses arrive.
		initMessageData();
		FragmentHelper.changeSection(this, mMainFragment);
	}

	/**
	 * Counts the CartItem rows whose member_id equals LoginFragment.member_id and stores the count
	 * in the static CommonUtillity.CartBadges. On SQLException the previous count is kept.
	 */
	private void getCartBadgesCount() {
		List<Database> suggestItemList = null;
		try {
			suggestItemList = Database.getDatas(MainFragmentActivity.this,
					CartItem.class, "member_id",LoginFragment.member_id);
			CommonUtillity.CartBadges = suggestItemList.size();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}


	private void initView() {
		// Opens the same preference file that initData reads the user info from.
		sharedPreferences = getSharedPreferences(CommonUtillity.APP_NAME, Context.MODE_PRIVATE);


		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		btnMenu = (ImageView) findViewById(R.id.btnMenu);
		btnMenu_cart = (ImageView) findViewById(R.id.btnMenu_cart);
		top_item = (RelativeLayout) findViewById(R.id.top_item);
		bottombar = (LinearLayout) findViewById(R.id.bottombar);

		// These assignments overwrite the static view fields, so static users see this instance's
		// views from now on.
		lvProfilePic = (RelativeLayout) findViewById(R.id.lvProfilePic);
		right_drawer = (LinearLayout) findViewById(R.id.right_drawer);
		btnMainPage = (LinearLayout) findViewById(R.id.btnMainPage);
		btnMsgPage = (RelativeLayout) findViewById(R.id.btnMsgPage);
		btnCartPage = (RelativeLayout) findViewById(R.id.btnCartPage);
		btnTreatmentPage = (LinearLayout) findViewById(R.id.btnTreatmentPage);
		btnRewardsPage = (LinearLayout) findViewById(R.id.btnRewardsPage);
		btnHistoryPage = (LinearLayout) findViewById(R.id.btnHistoryPage);
		btnSettingsPage = (LinearLayout) findViewById(R.id.btnSettingsPage);
		btnHelpPage = (LinearLayout) findViewById(R.id.btnHelpPage);
		btnTab1 = (RelativeLayout) findViewById(R.id.btnTab1);
		btnTab2 = (RelativeLayout) findViewById(R.id.btnTab2);
		btnTab3 = (RelativeLayout) findViewById(R.id.btnTab3);
		btnTab4 = (RelativeLayout) findViewById(R.id.btnTab4);
		btnTab5 = (RelativeLayout) findViewById(R.id.btnTab5);
		// 文字
		txtMainPage = (TextView) findViewById(R.id.txtMainPage);
		txtMsgPage  = (TextView) findViewById(R.id.txtMsgPage);
		txtMsgPageBadge= (TextView) findViewById(R.id.txtMsgPageBadge);
		txtCartPageBadge= (TextView) findViewById(R.id.txtCartPageBadge);
		txtCartPage= (TextView) findViewById(R.id.txtCartPage);
		txtTreatmentPage = (TextView) findViewById(R.id.txtTreatmentPage);
		txtRewardsPage = (TextView) findViewById(R.id.txtRewardsPage);
		txtHistoryPage = (TextView) findViewById(R.id.txtHistoryPage);
		txtSettingsPage = (TextView) findViewById(R.id.txtSettingsPage);
		txtHelpPage = (TextView) findViewById(R.id.txtHelpPage);
		btnLogout = (TextView) findViewById(R.id.btnLogout);
		txtTab1 = (TextView) findViewById(R.id.txtTab1);
		txtTab2 = (TextView) findViewById(R.id.txtTab2);
		txtTab3 = (TextView) findViewById(R.id.txtTab3);
		txtTab4 = (TextView) findViewById(R.id.txtTab4);
		txtTab5 = (TextView) findViewById(R.id.txtTab5);
		right_drawer_profilepic = (ImageView) findViewById(R.id.right_drawer_profilepic);
		right_drawer_profile_name = (TextView) findViewById(R.id.right_drawer_profile_name);


	}

	/**
	 * Every clickable view routes to onClick, which branches on the view id. This must run after
	 * initView, or the listeners would be set on null fields.
	 */
	private void setListener() {
		btnMenu.setOnClickListener(this);
		btnTab1.setOnClickListener(this);
		btnTab2.setOnClickListener(this);
		btnTab3.setOnClickListener(this);
		btnTab4.setOnClickListener(this);
		btnTab5.setOnClickListener(this);
		lvProfilePic.setOnClickListener(this);
		btnMainPage.setOnClickListener(this);
		btnMsgPage.setOnClickListener(this);
		btnCartPage.setOnClickListener(this);
		btnTreatmentPage.setOnClickListener(this);
		btnRewardsPage.setOnClickListener(this);
		btnHistoryPage.setOnClickListener(this);
		btnSettingsPage.setOnClickListener(this);
		btnHelpPage.setOnClickListener(this);
		btnLogout.setOnClickListener(this);
		btnMenu_cart.setOnClickListener(this);

	}








	@Override
	public void onClick(View v) {
		// Created lazily so the side-menu and tab branches always have a home fragment to work
		// with.
		if (mMainFragment == null) {
			mMainFragment = MainFragment.newInstance(this);
		}
		// These three fragments are created on every click, whichever view was clicked, so
		// settings, alliance and help always open as fresh instances.
		Fragment mSettingsFragment = SettingsFragment.newInstance(this);
		

		Fragment mAllianceMainFragment = AllianceMainFragment.newInstance(this);

		Fragment helpMainFragment = HelpMainFragment.newInstance(this);


		// Nearly every branch first calls setCartView(false) to hide the top-bar cart icon. Tab 5
		// is the exception: it shows the icon through open5Section.
		switch (v.getId()) {
		// The top-bar cart icon opens the cached cart fragment as a slide-in page and closes the
		// drawer.
		case R.id.btnMenu_cart:
			setCartView(false);
			ShowBottomTab(true);
			if (mCartMainFragment == null) {
				mCartMainFragment = CartMainFragment.newInstance(this);
			}
			FragmentHelper.startSlideFragment(this, mCartMainFragment);
			mDrawerLayout.closeDrawer(right_drawer);
			break;

			case R.id.btnMenu:
				// Fills the drawer header from the "data" object of the saved user info. A missing
				// key throws JSONException, which is printed, and the remaining header fields are
				// skipped. An empty name or avatar leaves the current header unchanged.
				if(userinfoObject != null){
					try {
						String name = userinfoObject.getJSONObject("data").getString("name");
						if (!name.isEmpty()) {
							right_drawer_profile_name.setText(name);
						}

						String url = userinfoObject.getJSONObject("data").getString("Avatar");
						if (!url.isEmpty()) {
							AppController.getInstance().getImageLoader().get(url,
									ImageLoader.getImageListener(right_drawer_profilepic, 0, 0));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				mDrawerLayout.openDrawer(right_drawer);
				// Before the badge is updated, the cart count is read again from the database.
				getCarBadgeCount();
				if(CommonUtillity.CartBadges>0) {
                    txtCartPageBadge.setVisibility(View.VISIBLE);
                }else{
                    txtCartPageBadge.setVisibility(View.GONE);
                }
				txtCartPageBadge.setText(""+CommonUtillity.CartBadges);
				// Highlights tab 1 and clears the others, the same result as SetBottomTabOn(1).
				btnTab1.setBackgroundResource(R.drawable.bottom_menu_tab_select);
				btnTab2.setBackgroundDrawable(null);
				btnTab3.setBackgroundDrawable(null);
				btnTab4.setBackgroundDrawable(null);
				btnTab5.setBackgroundDrawable(null);
				break;
		case R.id.btnTab1:
			setCartView(false);
			//销毁再重新拉取数据
			if (mMainFragment != null) {
				// Tab 1 removes the old home fragment and builds a new one, so the home data is
				// fetched again on every tap.
				getSupportFragmentManager().beginTransaction().remove(mMainFragment).commit();
			}

			mMainFragment = MainFragment.newInstance(this);
			FragmentHelper.changeSection(this, mMainFragment);
			SetBottomTabOn(1);
			break;

		case R.id.btnTab2:
			setCartView(false);
			// open2Section and open3Section build new section fragments at index 0 and close any
			// loading dialog.
			open2Section();
			SetBottomTabOn(2);
			break;

		case R.id.btnTab3:
			setCartView(false);
			open3Section();
			SetBottomTabOn(3);
			break;

		case R.id.btnTab4:
			setCartView(false);
			// This uses the alliance fragment created at the top of this click.
			FragmentHelper.changeSection(this, mAllianceMainFragment);
			SetBottomTabOn(4);
			break;

		// This branch skips setCartView(false) because open5Section shows the cart icon.
		case R.id.btnTab5:
			SetBottomTabOn(5);
			open5Section();
			break;

		case R.id.lvProfilePic:
			CommonUtillity.trackGoogleAnalytics(MainFragmentActivity.this,
					"Side Menu", "Click_Profile", "", 0);
			setCartView(false);
			// Hides the cart count bubble whether or not the user is logged in.
			View cartCount = findViewById(R.id.cart_count);
			cartCount.setVisibility(View.GONE);
			// With no saved user info, a toast is shown and the method returns without closing the
			// drawer.
			if(userinfoObject == null) {
				Toast.makeText(this,"请登录",Toast.LENGTH_SHORT).show();
				return;
			}
			 mDrawerLayout.closeDrawer(right_drawer);
			 Intent intents = new Intent();
			 // The user info JSON is passed to the account screen as a string extra.
			 intents.putExtra("userinfo",userinfoObject.toString());
			 intents.setClass(MainFragmentActivity.this, ActivityCreateNDAccount.class);
			 startActivity(intents);
			break;

		case R.id.btnMainPage:
			setCartView(false);
			ShowBottomTab(true);
			mDrawerLayout.closeDrawer(right_drawer);
			// Unlike tab 1, this branch replaces the home fragment without first removing the
			// previous one.
			mMainFragment = MainFragment.newInstance(this);
			FragmentHelper.changeSection(this, mMainFragment);
			SetBottomTabOn(1);
			break;

		case R.id.btnMsgPage:
			CommonUtillity.trackGoogleAnalytics(MainFragmentActivity.this,
					"Side Menu", "Click_Inbox", "", 0);
			setCartView(false);
			if (mMessageMainFragment == null) {
				mMessageMainFragment = MessageMainFragment.newInstance(this);
			}
			// Each click sets the user's name as the argument of the cached inbox fragment. A
			// missing key is printed, and the fragment opens without the name.
			try {
				if(userinfoObject != null) {
					Bundle bundle=new Bundle();
					bundle.putString("name",userinfoObject.getJSONObject("data").getString("name"));
					mMessageMainFragment.setArguments(bundle);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}


			FragmentHelper.startSlideFragment(this, mMessageMainFragment);
			mDrawerLayout.closeDrawer(right_drawer);

			break;
		case R.id.btnCartPage:
			CommonUtillity.trackGoogleAnalytics(MainFragmentActivity.this,
					"Side Menu", "Click_Shopping_Cart", "", 0);
			setCartView(false);
			ShowBottomTab(true);
			if (mCartMainFragment == null) {
				mCartMainFragment = CartMainFragment.newInstance(this);
			}
			FragmentHelper.startSlideFragment(this, mCartMainFragment);
			mDrawerLayout.closeDrawer(right_drawer);
			break;

		case R.id.btnTreatmentPage:
			CommonUtillity.trackGoogleAnalytics(MainFragmentActivity.this,
					"Side Menu", "Click_Treatment_Booking", "", 0);
			setCartView(false);

				// Treatment booking is a separate activity, not a fragment in this container.
				Intent intent = new Intent();
				intent.setClass(MainFragmentActivity.this, ActivityTreatmentMain.class);
				startActivity(intent);
				mDrawerLayout.closeDrawer(right_drawer);
			break;


		case R.id.btnRewardsPage:
			CommonUtillity.trackGoogleAnalytics(MainFragmentActivity.this,
					"Side Menu", "Click_Badge", "",0);
			setCartView(false);
			ShowBottomTab(true);
			if (mAchievementMainFragment == null) {
				// Created once with index 0 and reused on later clicks.
				mAchievementMainFragment = AchievementMainFragment.newInstance(this,0);
			}
			FragmentHelper.startSlideFragment(this, mAchievementMainFragment);
			mDrawerLayout.closeDrawer(right_drawer);
			break;

		case R.id.btnHistoryPage:
			CommonUtillity.trackGoogleAnalytics(MainFragmentActivity.this,
					"Side Menu", "Click_Purchase_Records", "",0);
			setCartView(false);
			ShowBottomTab(true);
			//做网络请求，返回的时候在跳转Fragment
			orderHttpRequest();

			break;

		case R.id.btnSettingsPage:
			CommonUtillity.trackGoogleAnalytics(MainFragmentActivity.this,
					"Side Menu", "Click_Setting", "",0);
			setCartView(false);
			// Settings and help open as child fragments through FragmentHelper, not as slide-in
			// pages.
			FragmentHelper.startChildFragment(this, mSettingsFragment);
			mDrawerLayout.closeDrawer(right_drawer);
			break;

		case R.id.btnHelpPage:
			CommonUtillity.trackGoogleAnalytics(MainFragmentActivity.this,
					"Side Menu", "Click_Help", "",0);
			setCartView(false);
			ShowBottomTab(true);
			FragmentHelper.startChildFragment(this, helpMainFragment);
			mDrawerLayout.closeDrawer(right_drawer);
			break;

		case R.id.btnLogout:
			CommonUtillity.trackGoogleAnalytics(MainFragmentActivity.this,
					"Side Menu", "Click_Logout", "",0);
			//清空缓存中的数据
			ACache mCache = ACache.get(this);
			// Clears the cache first, then empties MainFragment's static data, then goes to the
			// login screen, so the next login starts with no old data.
			mCache.clear();
			//获取存储数据之前，先清空缓存中的数据
			MainFragment.setEmptyData();


			CommonUtillity.go2Login(MainFragmentActivity.this);
			isFirstIn = true;//再次登录后，数据刷新

			mDrawerLayout.closeDrawer(right_drawer);
			break;
		}
	}

	/**
	 * Runs the same member-scoped CartItem count as getCartBadgesCount and writes it to the same
	 * static field.
	 */
	private void getCarBadgeCount() {
		List<Database> mDataCount = null;
		try {
			mDataCount = Database.getDatas(MainFragmentActivity.this,
					CartItem.class, "member_id",LoginFragment.member_id);
			CommonUtillity.CartBadges = mDataCount.size();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}


	/**
	 * 获取用户信息
	 */
	private void getUserInfoRequest() {
		// The app token is sent in the query string of a GET request.
		String url = "FWAPIHandler=57&/Member/GetMemberInfo&token="+CommonUtillity.APP_TOKEN;
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://app.healthshop.example/AppWS/FWAPIHandler.ashx?"
				+ url ,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.e("LoginFragment", response.toString());
						try {
							// Both ids come from the response's "data" object. If login_id is
							// missing, member_id has already been updated when the exception is
							// caught. Network errors are ignored, so both fields keep their
							// previous values.
							member_id = response.getJSONObject("data").getString("member_id");
							login_id = response.getJSONObject("data").getString("login_id");
							Log.e("login_id",login_id);

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

			}
		}
		);

		// The request is added to the shared Volley queue, tagged with the endpoint path.
		AppController.getInstance().addToRequestQueue(jsonObjectRequest, "/Member/GetMemberInfo");
	}




	private void initMessageData() {

		Log.e("login_idddddd",LoginFragment.login_id);
		// The timestamp is stored per login id, so each account keeps its own last inbox sync
		// time.
		Object serverTime = SPUtils.get(this,"serverTime"+LoginFragment.login_id,"");
		Log.e("requestrequest",serverTime.toString());
		String requestTime;
		// When SPUtils returns null, a fixed default timestamp is sent instead.
		if(serverTime == null){
			requestTime = "0001-01-01 00:00:00";
		}else{
			requestTime = serverTime.toString();
		}
		Log.e("requestTimerequestTime",requestTime);
		// The shared message list is emptied before the request. This response does not refill it;
		// inbox rows go to the database instead.
		MainFragment.messageList.clear();
		JSONObject request = new JSONObject();
		JSONObject jsonObject = new JSONObject();
		JSONObject childPojo = new JSONObject();
		try {
			// The body has the form {"request": {apikey, FWtoken, lastModifiedAt, data: {}}}, with
			// an empty data object.
			childPojo.put("apikey", 123);
			childPojo.put("FWtoken", CommonUtillity.APP_TOKEN);
			childPojo.put("lastModifiedAt", requestTime);
			childPojo.put("data", jsonObject);
			request.put("request", childPojo);
		} catch (JSONException e) {
			e.printStackTrace();
		}


		JsonObjectRequest jsonObjReq = new JsonObjectRequest("https://app.healthshop.example/AppWS/WCFService.svc/Get/Inbox", request,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.e("/Get/Inbox", response.toString());

						if (CommonUtillity.requestSuccess(response)) {

							try {
								if(response.has("response")){
									JSONObject responseJSONObject = response.getJSONObject("response");
									if(responseJSONObject.has("serverTime")){
										Log.e("getString(serverTime)",responseJSONObject.getString("serverTime"));
										// Saves the server's time under the same per-login key, so
										// the next call sends it as lastModifiedAt.
										SPUtils.put(MainFragmentActivity.this,"serverTime"+LoginFragment.login_id,responseJSONObject.getString("serverTime"));
									}

									if(responseJSONObject.has("data")){

										JSONArray responseJSONArraydata = responseJSONObject.getJSONArray("data");
										if(responseJSONArraydata != null && responseJSONArraydata.length() > 0 ){

											// Only the first element of the data array is read.
											// Each object in its "inboxes" array is stored through
											// setInboxesSqlData.
											if(responseJSONArraydata.getJSONObject(0) != null && responseJSONArraydata.getJSONObject(0).has("inboxes")){

												JSONArray inboxes = responseJSONArraydata.getJSONObject(0).getJSONArray("inboxes");
												if(inboxes != null && inboxes.length() > 0){
													for(int i = 0;i < inboxes.length();i++){
														JSONObject inboxesJSONobjext = inboxes.getJSONObject(i);
														if(inboxesJSONobjext != null) {

															CommonUtillity.setInboxesSqlData(inboxesJSONobjext,MainFragmentActivity.this);
														}
													}
												}
											}
										}
									}
								}else{
									// A top-level reply without "response" counts as a network
									// error for the user.
									Toast.makeText(MainFragmentActivity.this,getString(R.string.net_error),Toast.LENGTH_SHORT).show();
								}


							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// The badge is recounted after every response the listener receives, even
						// when requestSuccess is false. It is not recounted on a network error.
						setmDrawerLayoutMessageCount();
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("/Get/Inbox", "error", error);
			}
		});
		// The timeout is 20 seconds and there are zero retries, so a timed-out request fails once
		// and goes to the error listener.
		jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		AppController.getInstance().addToRequestQueue(jsonObjReq, "/Get/Inbox");
	}

	/**
	 * 更新角标

	 * @param event
     */
	@Subscribe
	public void onEventMainThread(ReadEvent event) {
		// When num is already 0 the badge is hidden, whatever the event says. With num = 3, a read
		// event (1) gives 2 and the badge shows "2". With num = 1, a read event gives 0 and the
		// badge is hidden. Any other value leaves num unchanged and shows it.
		if (event != null) {
			isRead = event.getRead();
			if(num >0){
				if(isRead == 1){
					num--;
					txtMsgPageBadge.setVisibility(num > 0 ? View.VISIBLE : View.GONE);
					txtMsgPageBadge.setText(""+num);
				}else{
					txtMsgPageBadge.setVisibility(View.VISIBLE);
					txtMsgPageBadge.setText(""+num);
				}
			}else{
				txtMsgPageBadge.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 更新信息数量
	 */
	private void setmDrawerLayoutMessageCount() {
		try {
			// Loads the member's InboxesItem rows into the static MainFragment.messageLists, then
			// adds one to num for each row with status 0. Rows with status 0, 1, 0 add 2. Any
			// exception is printed and leaves the badge as it was.
			MainFragment.messageLists = Database.getDatasDate1(MainFragmentActivity.this, InboxesItem.class, "member_id", LoginFragment.member_id);
			for(int i = 0;i<MainFragment.messageLists.size();i++){
				InboxesItem inboxesItem = (InboxesItem) MainFragment.messageLists.get(i);
				if(inboxesItem.status == 0){
					num++;
				}
			}
			if(num >0){
				txtMsgPageBadge.setVisibility(View.VISIBLE);
				txtMsgPageBadge.setText(""+num);
			}else{
				txtMsgPageBadge.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * 产品
	 */
	private void requestAPI_getSupplements() {


		// The product sync timestamp has its own per-login key, separate from the inbox timestamp.
		Object serverTime = SPUtils.get(this,"productServerTime"+LoginFragment.login_id,"");
		String requestTime;
		if(serverTime == null){
			requestTime = "0001-01-01 00:00:00";
		}else{
			requestTime = serverTime.toString();
		}


		JSONObject request = new JSONObject();
		JSONObject jsonObject = new JSONObject();

		try {

			// Unlike the inbox body, this one carries no FWtoken and no nested data object.
			jsonObject.put("apikey", 123);
			jsonObject.put("lastModifiedAt", requestTime);

			request.put("request", jsonObject);


		} catch (JSONException e) {
			e.printStackTrace();
		}


		JsonObjectRequest jsonObjReq = new JsonObjectRequest("https://app.healthshop.example/AppWS/WCFService.svc/Get/Supplements", request,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.e("/Get/Supplements", response.toString());

						if (CommonUtillity.requestSuccess(response)) {

							try {
								if(response.has("response")){

									JSONObject responseJSONObject = response.getJSONObject("response");
									if(responseJSONObject.has("data")) {

										JSONArray responseJSONArray = responseJSONObject.getJSONArray("data");
										if(responseJSONArray.length() > 0){
											for(int i=0;i<responseJSONArray.length();i++){
												// Each product is appended to MainFragment's static
												// list and also stored in the database.
												MainFragment.productData.add(responseJSONArray.getJSONObject(i));
												CommonUtillity.setSqlData(responseJSONArray.getJSONObject(i),MainFragmentActivity.this);
											}
										}
									}
									// The new time is saved only after all items are processed. If
									// an item throws, the catch skips this step, and the next call
									// reuses the older timestamp.
									if(responseJSONObject.has("serverTime")){
										SPUtils.put(MainFragmentActivity.this,"productServerTime"+LoginFragment.login_id,responseJSONObject.getString("serverTime"));
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
		// The timeout is 20 seconds with no retries, the same as the inbox request.
		jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		AppController.getInstance().addToRequestQueue(jsonObjReq, "/Get/Supplements");

	}



	/**
	 * Removes the previous product fragment, shows a new one, shows the cart icon, and closes any
	 * loading dialog. closeLoading does nothing when no dialog exists.
	 */
	private void open5Section() {
		if (mProductMainFragment != null) {
			getSupportFragmentManager().beginTransaction().remove(mProductMainFragment).commit();
		}

		mProductMainFragment = ProductMainFragment.newInstance(this);

		FragmentHelper.changeSection(this, mProductMainFragment);


		setCartView(true);

		closeLoading();
	}

	private void open3Section() {
		// This local variable hides the field, so the field is not updated here.
		Fragment mSolutionMainFragment = SolutionMainFragment.newInstance(this,0);
		FragmentHelper.changeSection(this, mSolutionMainFragment);
		closeLoading();
	}

	private void open2Section() {
		// Removes the previous instance before building a new one at index 0.
		if (mFragmentHealthBlind != null) {
			getSupportFragmentManager().beginTransaction().remove(mFragmentHealthBlind).commit();
		}

		mFragmentHealthBlind = HealthBlindFragment.newInstance(this,0);
		FragmentHelper.changeSection(this, mFragmentHealthBlind);
		closeLoading();
	}

	public void ShowTopBar(boolean show) {
		// The null check covers calls made before initView has run.
		if (top_item != null) {
			if (show) {
				top_item.setVisibility(View.VISIBLE);
			} else {
				top_item.setVisibility(View.GONE);
			}

		}

	}

	/**
	 * Reads the cart count from the database first. When the icon is shown, a count of 2 displays
	 * "2" in the bubble, while 0 hides the bubble. When the icon is hidden, the bubble is always
	 * hidden too.
	 */
	public void setCartView(boolean isShow) {
		getCartBadgesCount();
		if(isShow){
			findViewById(R.id.btnMenu_cart).setVisibility(View.VISIBLE);
			if(CommonUtillity.CartBadges>0) {
				findViewById(R.id.cart_count).setVisibility(View.VISIBLE);
				TextView counts = (TextView) findViewById(R.id.cart_count);
				counts.setText("" + CommonUtillity.CartBadges);
			}else{
				findViewById(R.id.cart_count).setVisibility(View.GONE);
			}
		}else{
			findViewById(R.id.btnMenu_cart).setVisibility(View.GONE);
			findViewById(R.id.cart_count).setVisibility(View.GONE);
		}
	}

	public void ShowBottomTab(boolean show) {
		if (bottombar != null) {
			if (show) {
				bottombar.setVisibility(View.VISIBLE);
			} else {
				bottombar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Gives the selected tab the highlight drawable and clears the other four. It relies on the
	 * static tab fields set by initView. Values outside 1 to 5 change nothing.
	 */
	public static void SetBottomTabOn(int Tab) {
		switch (Tab) {
		case 1:
			btnTab1.setBackgroundResource(R.drawable.bottom_menu_tab_select);
			btnTab2.setBackgroundDrawable(null);
			btnTab3.setBackgroundDrawable(null);
			btnTab4.setBackgroundDrawable(null);
			btnTab5.setBackgroundDrawable(null);
			break;

		case 2:
			btnTab1.setBackgroundDrawable(null);
			btnTab2.setBackgroundResource(R.drawable.bottom_menu_tab_select);
			btnTab3.setBackgroundDrawable(null);
			btnTab4.setBackgroundDrawable(null);
			btnTab5.setBackgroundDrawable(null);
			break;

		case 3:
			btnTab1.setBackgroundDrawable(null);
			btnTab2.setBackgroundDrawable(null);
			btnTab3.setBackgroundResource(R.drawable.bottom_menu_tab_select);
			btnTab4.setBackgroundDrawable(null);
			btnTab5.setBackgroundDrawable(null);
			break;

		case 4:
			btnTab1.setBackgroundDrawable(null);
			btnTab2.setBackgroundDrawable(null);
			btnTab3.setBackgroundDrawable(null);
			btnTab4.setBackgroundResource(R.drawable.bottom_menu_tab_select);
			btnTab5.setBackgroundDrawable(null);
			break;

		case 5:
			btnTab1.setBackgroundDrawable(null);
			btnTab2.setBackgroundDrawable(null);
			btnTab3.setBackgroundDrawable(null);
			btnTab4.setBackgroundDrawable(null);
			btnTab5.setBackgroundResource(R.drawable.bottom_menu_tab_select);
			break;

		default:
			break;
		}
	}

	/**
	 * 购买历史request
	 */
	private void orderHttpRequest() {
		// The loading dialog stays up until either listener closes it.
		showLoading();
		JSONObject tempSetPojo = new JSONObject();
		JSONObject childPojo = new JSONObject();
		JSONObject jsonObject = new JSONObject();

		try {
			childPojo.put("apikey", 123);
			childPojo.put("FWtoken", CommonUtillity.APP_TOKEN);
			childPojo.put("data", jsonObject);
			// The body has the form {"request": {apikey, FWtoken, data: {}}}, sent as a POST.
			tempSetPojo.put("request", childPojo);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
				"https://app.healthshop.example/AppWS/WCFService.svc/Get/InvoiceHistory", tempSetPojo,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						closeLoading();
						Log.e("/Get/InvoiceHistory", response.toString());
						// The history page opens only when the message code is 1. Any other code
						// just closes the dialog and leaves the drawer open.
						if (CommonUtillity.getMessageCode(response) == 1) {
							Log.e("tag_record", response.toString());
							orderHistoryInfoArrayList = CommonUtillity.getOrderHistoryInfoForObject(response);
							if (mHistoryMainFragment != null) {
								getSupportFragmentManager().beginTransaction().remove(mHistoryMainFragment).commit();
							}
							mHistoryMainFragment = HistoryMainFragment.newInstance(MainFragmentActivity.this);
							Bundle bundle = new Bundle();
							// The parsed list is handed to a new history fragment as an argument.
							// The previous fragment is removed first.
							bundle.putSerializable("orderHistoryInfoArrayList", orderHistoryInfoArrayList);
							mHistoryMainFragment.setArguments(bundle);
							FragmentHelper.startSlideFragment(MainFragmentActivity.this, mHistoryMainFragment);
							mDrawerLayout.closeDrawer(right_drawer);
						}

					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				closeLoading();
				LoginManager.getInstance().logOut();
				Log.e("Member/RegisterMember", "error", error);
			}
		});
		AppController.getInstance().addToRequestQueue(jsonObjReq, "Member/RegisterMember");
	}



	/**
	 * 访问网络状态提示
	 */
	public void showLoading() {
		// Dismissing the old dialog first keeps dialogs from stacking when requests overlap.
		if (loadingDailog != null) {
			loadingDailog.dismiss();
		}

		loadingDailog = android.app.ProgressDialog.show(MainFragmentActivity.this, null, getString(R.string.loading));
	}

	/**
	 * 关闭网络状态提示
	 */
	public void closeLoading() {
		if (loadingDailog != null) {
			loadingDailog.dismiss();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		FragmentManager fm = getSupportFragmentManager();
		List<Fragment> fragments = fm.getFragments();
		// For every key press, if the first fragment in the manager is a visible product page, the
		// cart icon is shown again. Default key handling then runs.
		for (int i = 0;i < fragments.size();i++) {
			Fragment f = fragments.get(i);

			if (f instanceof ProductMainFragment && i==0 && f.isVisible()) {
				setCartView(true);
			}
		}

		return super.onKeyDown(keyCode, event);
	}



	private void exit() {
		View viewDialog = getLayoutInflater().inflate(
				R.layout.dialog_ok_cancel, null);
		final Dialog dialog = new Dialog(this, R.style.dialog);
		dialog.setContentView(viewDialog);

		TextView textView = (TextView) viewDialog.findViewById(R.id.txt_msg);
		textView.setText(getString(R.string.exitApp));

		Button btn_cancel = (Button) viewDialog.findViewById(R.id.btn_cancel);
		Button btn_ok = (Button) viewDialog.findViewById(R.id.btn_ok);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				dialog.cancel();
			}
		});
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonUtillity.setToPage(MainFragmentActivity.this
						.getApplication(), "");
				dialog.dismiss();
				dialog.cancel();
				System.exit(0);

			}
		});
		dialog.show();
	}


	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * An empty message is ignored. A missing "alert" key throws JSONException, which is printed,
	 * and no notification is posted.
	 */
	private void sendNotification(String msg) {
		if (TextUtils.isEmpty(msg)) {
			return;
		}

		// A random id is used both as the notification id and as the PendingIntent request code,
		// so different messages normally neither replace each other's notification nor overwrite
		// each other's extras under FLAG_UPDATE_CURRENT.
		int msgId = new Random().nextInt(Integer.MAX_VALUE);

		try {
			JSONObject jsonObject = new JSONObject(msg);
			String alert = jsonObject.getString("alert");
			if(jsonObject.has("ToAppPage")) {
				// A ToAppPage of "0" opens ToExternalUrl through a VIEW intent. Any other value,
				// or no ToAppPage at all, broadcasts the raw payload to MyPushNotifyRec under the
				// "pushMessage" extra.
				if("0".equals(jsonObject.getString("ToAppPage"))) {
					//外部链接

					Intent intent= new Intent("android.intent.action.VIEW",Uri.parse(jsonObject.getString("ToExternalUrl")));
					PendingIntent pendingIntent = PendingIntent.getActivity(this, msgId,
							intent, PendingIntent.FLAG_UPDATE_CURRENT);


					Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
							.setSmallIcon(R.drawable.icon_final_1080)
							.setContentTitle(CommonUtillity.APP_NAME)
							.setContentText(alert)
							.setAutoCancel(true)
							.setSound(defaultSoundUri)
							.setDefaults(Notification.DEFAULT_VIBRATE)
							.setContentIntent(pendingIntent);
					NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.notify(msgId /* ID of notification */, notificationBuilder.build());
				}else {
					Intent intent = new Intent(this, MyPushNotifyRec.class);
					intent.setAction("hk.ralvador.com.android");
					intent.putExtra("pushMessage", msg);
					PendingIntent pendingIntent = PendingIntent.getBroadcast(this, msgId,
							intent, PendingIntent.FLAG_UPDATE_CURRENT);


					Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
							.setSmallIcon(R.drawable.icon_final_1080)
							.setContentTitle(CommonUtillity.APP_NAME)
							.setContentText(alert)
							.setAutoCancel(true)
							.setSound(defaultSoundUri)
							.setDefaults(Notification.DEFAULT_VIBRATE)
							.setContentIntent(pendingIntent);
					NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.notify(msgId /* ID of notification */, notificationBuilder.build());
				}
			}else{
				Intent intent = new Intent(this, MyPushNotifyRec.class);
				intent.setAction("hk.ralvador.com.android");
				intent.putExtra("pushMessage",  msg);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(this, msgId,
						intent, PendingIntent.FLAG_UPDATE_CURRENT);


				Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
						.setSmallIcon(R.drawable.icon_final_1080)
						.setContentTitle(CommonUtillity.APP_NAME)
						.setContentText(alert)
						.setAutoCancel(true)
						.setSound(defaultSoundUri)
						.setDefaults(Notification.DEFAULT_VIBRATE)
						.setContentIntent(pendingIntent);
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.notify(msgId /* ID of notification */, notificationBuilder.build());
			}


		} catch (JSONException e) {
			e.printStackTrace();
		}


	}

	private void gotoPage(String message) {

		if (TextUtils.isEmpty(message)) {
			return;
		}

		try {
			JSONObject jsonObject = new JSONObject(message);

			// Values "2" to "5" open the health section at index 0 to 3. Values "6" to "8" open
			// the solution section at index 0 to 2, and "9" to "12" open the product section at
			// index 0 to 3. "13" opens a product by ReferenceId, "14" does nothing, "15" and "16"
			// open treatment, "17" opens badges and "18" opens a prize. Any other value opens the
			// badge page only when giftItemList is present.
			if(jsonObject.has("ToAppPage")) {

				topge=jsonObject.getString("ToAppPage");
				LogUtil.w("去到的界面值---",topge);
				//首页

				if ("1".equals(topge)) {

					// Each relaunch is followed by section calls that act on this instance's views
					// and fragment manager, not on the activity just started.
					Intent intent = new Intent(this,MainFragmentActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}else if ("2".equals(topge)) {
					Intent intent = new Intent(this,MainFragmentActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					open2Section(0);
				}else if ("3".equals(topge)) {
					Intent intent = new Intent(this,MainFragmentActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					open2Section(1);
				}else if ("4".equals(topge)) {
					Intent intent = new Intent(this,MainFragmentActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					open2Section(2);
				}else if ("5".equals(topge)) {
					Intent intent = new Intent(this,MainFragmentActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					open2Section(3);
				}else if ("6".equals(topge)) {
					Intent intent = new Intent(this,MainFragmentActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					open3Section(0);
				}else if ("7".equals(topge)) {
					Intent intent = new Intent(this,MainFragmentActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					open3Section(1);
				}else if ("8".equals(topge)) {
					Intent intent = new Intent(this,MainFragmentActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					open3Section(2);
				}else if ("9".equals(topge)) {
					Intent intent = new Intent(this,MainFragmentActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					open5Section(0);
				}else if ("10".equals(topge)) {
					Intent intent = new Intent(this,MainFragmentActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					open5Section(1);
				}else if ("11".equals(topge)) {
					Intent intent = new Intent(this,MainFragmentActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					open5Section(2);
				}else if ("12".equals(topge)) {
					Intent intent = new Intent(this,MainFragmentActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					open5Section(3);
				}else if ("13".equals(topge)) {
					//产品详情
					Intent intent = new Intent(this,MainFragmentActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					// The relaunch happens before ReferenceId is read. If the key is missing, the
					// exception is caught after startActivity, and no product opens.
					openProductItem(jsonObject.getString("ReferenceId"));

				}else if ("14".equals(topge)) {
					// 不做跳转

				}else if ("15".equals(topge)) {
					// 跳转到治疗馆

					Intent intent = new Intent();
					intent.setClass(MainFragmentActivity.this, ActivityTreatmentMain.class);
					startActivity(intent);

				}else if ("16".equals(topge)) {

					Intent intent = new Intent();
					// Here ReferenceId is read before startActivity, so a missing key opens
					// nothing.
					intent.putExtra("ReferenceId",jsonObject.getString("ReferenceId"));
					intent.setClass(MainFragmentActivity.this, ActivityTreatmentMain.class);
					startActivity(intent);



				}else if ("17".equals(topge)) {
					//徽章
					Intent intent = new Intent(this,MainFragmentActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);

					Fragment mAchievementMainFragment = AchievementMainFragment.newInstance(this,0);
					FragmentHelper.startSlideFragment(MainFragmentActivity.this, mAchievementMainFragment);
				}else if ("18".equals(topge)) {
					Intent intent = new Intent();
					intent.setClass(MainFragmentActivity.this, PriceActivity.class);
					// The prize activity gets ReferenceId as prizeId and a flag asking it to load
					// the prize by that id.
					intent.putExtra("prizeId",jsonObject.getString("ReferenceId"));
					intent.putExtra("isGetDataByIdPush",true);
					startActivity(intent);

				}else if (jsonObject.has("giftItemList")) {
					// 其余页面值：按 giftItemList 首个奖章 id 打开徽章页
					id = jsonObject.getString("giftItemList").split(",")[0];
					Intent intent = new Intent(this,MainFragmentActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);

					Fragment mAchievementMainFragment = AchievementMainFragment.newInstance(this,0,id);
					FragmentHelper.startSlideFragment(MainFragmentActivity.this, mAchievementMainFragment);
				}
			}else if(jsonObject.has("giftItemList")){
				//获取  giftItemList
				String giftItemList = jsonObject.getString("giftItemList");
				// Without ToAppPage, the raw gift list is passed to the prize pop-up instead.
				gotoPrizePopActivity(giftItemList);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}



	}

	private void gotoPrizePopActivity(String message) {
		Intent intent = new Intent(this,PopPrizeActivity.class);
		intent.putExtra("message",message);
		startActivity(intent);
	}


	/**
	 * Unlike the no-argument version, this overload neither removes the old fragment nor updates
	 * the field. It also highlights tab 2.
	 */
	private void open2Section(int index) {

		Fragment mFragmentHealthBlind = HealthBlindFragment.newInstance(this,index);
		FragmentHelper.changeSection(this, mFragmentHealthBlind);
		SetBottomTabOn(2);
	}



	/**
	 * Shows the solution section at the given index and highlights tab 3.
	 */
	private void open3Section(int index) {
		Fragment mSolutionMainFragment = SolutionMainFragment.newInstance(this,index);
		FragmentHelper.changeSection(this, mSolutionMainFragment);
		SetBottomTabOn(3);

	}



	/**
	 * Unlike the no-argument version, this does not show the cart icon or close the loading
	 * dialog. It only highlights tab 5.
	 */
	private void open5Section(int index) {

		Fragment mProductMainFragment = ProductMainFragment.newInstance(this,index);
		FragmentHelper.changeSection(this, mProductMainFragment);

		SetBottomTabOn(5);
	}

	private void openProductItem(String id2) {
		try {
			// Finds the member's product whose id2 matches. The first entry of its
			// indicatorCatIdList equal to 1, 2 or 3 picks the detail tab. For ["4","2","1"] the 4
			// is skipped and tab 2 opens. With no match or no product, nothing opens, and a
			// non-numeric entry throws an exception that is caught and printed.
			ProductItem productItem = (ProductItem) Database.getDatasAtFirst1(this,ProductItem.class,"id2",id2,"member_id",LoginFragment.member_id);
			if(productItem != null) {
				JSONArray indicatorCatIdList = new JSONArray(productItem.indicatorCatIdList);
				for (int j = 0; j < indicatorCatIdList.length(); j++) {
					int temp = Integer.parseInt(indicatorCatIdList.getString(j));
					if (1 == temp) {
						openProductDetailSection(productItem,1);
						break;
					} else if (2 == temp) {
						openProductDetailSection(productItem,2);
						break;
					} else if (3 == temp) {
						openProductDetailSection(productItem,3);
						break;
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private void openProductDetailSection(ProductItem productItem,int index) {
		// The product fragment is created in detail mode, with the chosen tab index and the
		// product item, and shown under tab 5.
		Fragment mProductMainFragment = ProductMainFragment.newInstance(this,0,true,index,productItem);
		FragmentHelper.changeSection(this, mProductMainFragment);

		SetBottomTabOn(5);
	}

}
