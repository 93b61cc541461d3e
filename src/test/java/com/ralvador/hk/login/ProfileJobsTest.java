/*
 * Robolectric tests of the profile screen that the main screen's drawer picture opens, run against
 * a StandInServer. signIn registers a member on that server and saves its login, launchMain runs
 * the splash into the main screen with that login, and openProfile clicks through the drawer to
 * ActivityCreateNDAccount. Each test calls signIn before launching, because the splash reads the
 * saved login. One test edits and saves the form and then checks both the server's member and the
 * locally saved member info. Another drives the gallery and crop results for the picture, and the
 * last shows that each bad form value stops the save.
 */
package com.ralvador.hk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ralvador.hk.AppHarness;
import com.ralvador.hk.MainFragmentActivity;
import com.ralvador.hk.R;
import com.ralvador.hk.healthblind.HealthBlindFragment;
import com.ralvador.hk.taker.CommonUtillity;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StandInServer;

// Edit the profile from the drawer's picture (ActivityCreateNDAccount)
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest extends AppHarness {

	/**
	 * Shared by signIn and by the last test, which proves nothing was sent by finding the server's
	 * hash still matches PW.
	 */
	public static final String EMAIL = "chan@mail.example", PW = "secret1";

	// A member registered, verified and logged in on the server through its requests; the token and member info
	// saved as LoginFragment saves them
	public static String signIn(StandInServer server) throws Exception {
		// Form fields go as name=value pairs, with non-ASCII values passed through enc; the
		// birthday 1980/5/6 later shows as "1980-5-6", and the floor and area id are what the edit
		// test changes.
		String token = signUp(server, EMAIL, PW, true, "phone_mobile_local_number=91234567", "name=" + enc("陳大文"), "gender=M", "dob_year=1980",
				"dob_month=5", "dob_day=6", "addr_residential_flat=A", "addr_residential_floor=3", "addr_residential_block=1",
				"addr_residential_bldg=" + enc("海景大廈"), "addr_residential_street=" + enc("1 海旁道"), "addr_residential_area_id=HKG-HKISLAND-CENTRAL");
		// Must run before launchMain, since the splash screen finds the member through this saved
		// token and email.
		saveLogin(server, token, EMAIL);
		return token;
	}

	// The app launched with that saved login: SplashActivity opens the main screen, which first lands a new member
	// on the health report
	public static ActivityController<MainFragmentActivity> launchMain() {
		// setup() runs the splash through create, start and resume; it moves on asynchronously, so
		// the test waits until it finishes.
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitFor("the splash to move on", splash::isFinishing);
		// The main screen is built from the very intent the splash started, so whatever that
		// intent carries reaches it.
		Intent next = shadowOf(splash).getNextStartedActivity();
		ActivityController<MainFragmentActivity> main = Robolectric.buildActivity(MainFragmentActivity.class, next).setup();
		waitFor("the first screen", () -> main.get().getSupportFragmentManager().findFragmentById(R.id.main) instanceof HealthBlindFragment);
		return main;
	}

	/**
	 * Throws if the id is not a TextView in this activity; callers compare the plain string.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Sets the text directly, as typing would leave it, without key events.
	 */
	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	// The drawer's picture opens the profile screen
	static Activity openProfile(ActivityController<MainFragmentActivity> main) {
		// The drawer must be open before its picture is clicked.
		main.get().findViewById(R.id.btnMenu).performClick();
		main.get().findViewById(R.id.lvProfilePic).performClick();
		// The main screen is paused as it would be when the profile screen covers it; follow then
		// yields the activity main started, checked to be the profile screen.
		main.pause();
		Activity profile = follow(main.get());
		assertEquals(ActivityCreateNDAccount.class, profile.getClass());
		return profile;
	}

	@Test
	public void editsProfileAndSavesTheNewInfo() throws Exception {
		signIn(server);
		ActivityController<MainFragmentActivity> main = launchMain();
		// Opens the drawer only to read the member's name shown there.
		main.get().findViewById(R.id.btnMenu).performClick();
		assertEquals("陳大文", text(main.get(), R.id.right_drawer_profile_name));
		Activity profile = openProfile(main);
		assertEquals(EMAIL, text(profile, R.id.nd_account_user_account));
		assertEquals("1980-5-6", text(profile, R.id.nd_account_birthday));
		// The stored number 91234567 is shown split after four digits.
		assertEquals("9123 4567", text(profile, R.id.nd_account_user_phone));
		// The address line fills only once the areas arrive, so the test waits for any text before
		// comparing it.
		waitFor("the areas", () -> text(profile, R.id.account_addr).length() > 0);
		// Traced from the sign-up fields: area name, then floor 3, block 1, building, street and
		// flat, joined with no separators.
		assertEquals("中環31海景大廈1 海旁道A", text(profile, R.id.account_addr));

		// The edit button switches to edit mode, where the name field is prefilled and the area
		// shows by name.
		profile.findViewById(R.id.nd_account_edit_bt).performClick();
		assertEquals("陳大文", ((EditText) profile.findViewById(R.id.edit_account_name)).getText().toString());
		assertEquals("中環", text(profile, R.id.nd_account_area));
		type(profile, R.id.edit_account_name, "陳小文");
		type(profile, R.id.edit_account_pw, "newpass");
		type(profile, R.id.edit_account_confirm_pw, "newpass");
		// editText11 holds the floor: the server's floor reads "12" after the save.
		type(profile, R.id.editText11, "12");
		profile.findViewById(R.id.nd_account_select_area).performClick();
		// The area button opens a wheel dialog; choosing position 3 and confirming shows the area
		// that the server then stores as HKG-NT-SHATIN.
		Dialog wheel = ShadowDialog.getLatestDialog();
		((NumberPicker) wheel.findViewById(R.id.wheel)).setValue(3);
		wheel.findViewById(R.id.wheel_ok).performClick();
		assertEquals("沙田", text(profile, R.id.nd_account_area));
		// relativeLayout37 is the save button: a successful save shows the toast and closes the
		// screen.
		profile.findViewById(R.id.relativeLayout37).performClick();
		waitFor("the save", profile::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());

		StandInServer.Member m = server.getMember(EMAIL);
		assertEquals("陳小文", m.name);
		assertEquals("12", m.floor);
		assertEquals("HKG-NT-SHATIN", m.areaId);
		// The server keeps only the MD5 of the password, so the new one is compared hashed.
		assertEquals(CommonUtillity.MD5("newpass"), m.hashedPassword);
		// The save also rewrites the user_info preference, whose data object carries the new name.
		JSONObject saved = new JSONObject(prefs().getString("user_info", "")).getJSONObject("data");
		assertEquals("陳小文", saved.getString("name"));
	}

	@Test
	public void picksAndCropsThePicture() throws Exception {
		signIn(server);
		// Set before the profile opens, so the picture flow finds external storage mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity profile = openProfile(launchMain());
		CircleImageView pic = profile.findViewById(R.id.nd_account_user_pic);
		waitFor("the member's picture", () -> pic.getDrawable() != null);
		// The member's picture from the server is 64 pixels wide, which tells it apart from the
		// 50-pixel crop below.
		assertEquals(64, ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth());
		pic.performClick();
		// Clicking the picture starts an image picker for a result; the test plays the picker by
		// answering it.
		ShadowActivity.IntentForResult gallery = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		assertEquals("image/*", gallery.intent.getType());
		shadowOf(profile).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// After a picture is chosen, the screen at once asks a crop app to cut that same content
		// URI.
		ShadowActivity.IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals("content://media/external/images/media/7", crop.intent.getDataString());
		// the crop app writes the cut picture where it was asked to
		File out = new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		try (FileOutputStream f = new FileOutputStream(out)) {
			Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, f);
		}
		// The crop result carries no data; the screen reads the file it named, so a 50-pixel-wide
		// picture proves that file was loaded.
		shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		assertEquals(50, ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void saveChecksTheFormBeforeSending() throws Exception {
		signIn(server);
		Activity profile = openProfile(launchMain());
		// Waits for the loaded profile before editing, as the edit test does.
		waitFor("the areas", () -> text(profile, R.id.account_addr).length() > 0);
		profile.findViewById(R.id.nd_account_edit_bt).performClick();
		// Each case holds a field, a bad value and the toast that must refuse it.
		Object[][] cases = {
				{R.id.edit_account_name, "", "请输入姓名"},
				{R.id.edit_account_email, "chan@", "请输入正确的邮箱"},
				{R.id.edit_account_pw, "", "请输入密码"},
				{R.id.edit_account_confirm_pw, "other", "密码与确认密码不同"},
				{R.id.editText14, "", "请输入门牌号码及街道"}};
		for (Object[] c : cases) {
			int field = (Integer) c[0];
			// The field's old value is put back after its case, so only one field is wrong at a
			// time.
			String before = ((EditText) profile.findViewById(field)).getText().toString();
			// Both password fields are reset to a valid pair each time, because the password cases
			// blank or mismatch them and would otherwise fail the later cases first.
			type(profile, R.id.edit_account_pw, "newpass");
			type(profile, R.id.edit_account_confirm_pw, "newpass");
			type(profile, field, (String) c[1]);
			profile.findViewById(R.id.relativeLayout37).performClick();
			// Only the newest toast is read, so each case must raise its own message.
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
			type(profile, field, before);
		}
		// Running every pending main-thread task first lets any save still on its way finish; an
		// open screen and the old password hash then show none was sent.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(profile.isFinishing());
		assertEquals(CommonUtillity.MD5(PW), server.getMember(EMAIL).hashedPassword);
	}
}
