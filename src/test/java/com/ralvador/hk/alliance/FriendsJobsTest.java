/*
 * Checks the friends tab with the profile tests' sign-in and launch helpers: the tab button shows
 * AllianceMainFragment, its add button swaps in the add-friends list, back restores the same
 * fragment, and the select button opens a popup that its cancel button closes.
 */
package com.ralvador.hk.alliance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ralvador.hk.AppHarness;
import com.ralvador.hk.MainFragmentActivity;
import com.ralvador.hk.R;
import com.ralvador.hk.login.ProfileJobsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

// The friends tab (AllianceMainFragment, AllianceAddFriendsFragment, SelectFriendsDialog), filled locally
@RunWith(RobolectricTestRunner.class)
public class FriendsJobsTest extends AppHarness {

	/**
	 * Must be set before tap's callers use shown, which reads its fragment manager.
	 */
	private MainFragmentActivity main;

	/**
	 * Idles the main looper after the click so fragment transactions and posted handlers run
	 * before the next assertion.
	 */
	private void tap(View v) {
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The fragment currently in the main container, which the tab, add and back buttons replace.
	 */
	private Fragment shown() {
		return main.getSupportFragmentManager().findFragmentById(R.id.main);
	}

	@Test
	public void addFriendsListsRowsAndSelectFriendsPopsUp() throws Exception {
		ProfileJobsTest.signIn(server);
		main = ProfileJobsTest.launchMain().get();
		tap(main.findViewById(R.id.btnTab4));
		assertTrue(shown() instanceof AllianceMainFragment);
		Fragment alliance = shown();

		tap(alliance.getView().findViewById(R.id.alliance_add_friends_bt));
		assertTrue(shown() instanceof AllianceAddFriendsFragment);
		View add = shown().getView();
		ListView list = add.findViewById(R.id.alliance_add_friends_list);
		// Twenty data rows, leaving out any header and footer views.
		assertEquals(20, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		// the rows as drawn: one state per row in turn, on alternating backgrounds
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		List<String> rows = new ArrayList<>();
		List<Integer> colors = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).getId() == R.id.add_friends_bg) {
				rows.addAll(texts(list.getChildAt(i)));
				colors.add(((ColorDrawable) list.getChildAt(i).getBackground()).getColor());
			}
		// The first four rows step through three states and then start again.
		assertEquals(List.of("加為好友", "等待確認", "已是好友", "加為好友"), rows.subList(0, 4));
		int white = main.getResources().getColor(R.color.white), gray = main.getResources().getColor(R.color.gray);
		assertEquals(List.of(white, gray, white), colors.subList(0, 3));
		// searching hides the hint
		add.findViewById(R.id.alliance_add_friends_ed).requestFocus();
		// Focus alone hides the hint, with nothing typed.
		assertEquals(View.GONE, add.findViewById(R.id.show_or_hide_serch).getVisibility());
		tap(add.findViewById(R.id.ralvador_back_btn_header));
		// Back returns the very same AllianceMainFragment instance, visible again.
		assertTrue(shown() == alliance && alliance.isVisible());

		tap(alliance.getView().findViewById(R.id.alliance_select_friends_bt));
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		tap(popup.getContentView().findViewById(R.id.select_friends_cancle));
		assertFalse(popup.isShowing());
	}
}
