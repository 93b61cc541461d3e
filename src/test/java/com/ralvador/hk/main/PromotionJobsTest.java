/*
 * Checks the promotion pop-up that the home screen shows on a later visit: its text, that it
 * appears only once per launch, and where a tap on its image leads. promote sets the promotion the
 * server will return. tapPromotion starts a fresh app, waits for the pop-up through promotion,
 * taps the image and drains the main looper. Each test then reads the shown fragment, its pager
 * tab or the next started activity.
 */
package com.ralvador.hk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.ralvador.hk.MainFragmentActivity;
import com.ralvador.hk.R;
import com.ralvador.hk.achievement.AchievementMainFragment;
import com.ralvador.hk.healthblind.HealthBlindFragment;
import com.ralvador.hk.product.ProductDetailsFragment;
import com.ralvador.hk.product.ProductMainFragment;
import com.ralvador.hk.solution.SolutionMainFragment;
import com.ralvador.hk.treatment.ActivityTreatmentMain;
import com.ralvador.hk.treatment.PriceActivity;
import com.ralvador.hk.view.PopPromotionView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// The promotion pop-up of the home screen and the page it opens
@RunWith(RobolectricTestRunner.class)
public class PromotionJobsTest extends MemberHome {

	@Before
	public void laterVisit() {
		notFirstVisit();
	}

	@Test
	public void promotionShowsOncePerLaunchAndOpensItsProduct() {
		MainFragmentActivity main = launch();
		PopPromotionView pop = promotion();
		assertEquals("新會員首單九折", ((TextView) pop.findViewById(R.id.pop_promotion_text)).getText().toString());
		pop.findViewById(R.id.pop_promotion_image).performClick();
		// The click's navigation is posted to the main looper, so idling runs it before the
		// fragments are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(pop.isShowing());
		assertTrue(shown(main) instanceof ProductMainFragment);
		Fragment details = main.getSupportFragmentManager().findFragmentById(R.id.product_main);
		assertTrue(details instanceof ProductDetailsFragment);
		assertTrue(texts(details.getView()).contains("纖體膠囊"));
		// home again in the same launch: the promotion is not shown again
		int before = replies("/Get/PromotionPopup");
		main.findViewById(R.id.btnTab1).performClick();
		// Waiting for the handled reply, not for a fixed time, makes sure the home has had its
		// answer and its chance to open a second pop-up before the dialogs are counted.
		waitFor("the promotion reply", () -> replies("/Get/PromotionPopup") > before);
		// getShownDialogs holds every dialog shown during this test, so a count of one proves the
		// second reply opened no new pop-up.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof PopPromotionView).count());
	}

	@Test
	public void promotionOpensThePageItNames() {
		// Page 0 with a URL sends the member out to that address through an ACTION_VIEW intent
		// started from the main screen.
		promote("0", "", "https://shop.example/sale");
		Activity main = tapPromotion();
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://shop.example/sale", view.getDataString());

		// Each tapPromotion launches the app again, so every case reads the promotion just stored;
		// the expected tab is the current item of the pager found inside the shown fragment.
		promote("1", "", "");
		assertTrue(shown((MainFragmentActivity) tapPromotion()) instanceof MainFragment);
		promote("4", "", "");
		assertPage(tapPromotion(), HealthBlindFragment.class, 2);
		promote("7", "", "");
		assertPage(tapPromotion(), SolutionMainFragment.class, 1);
		promote("11", "", "");
		assertPage(tapPromotion(), ProductMainFragment.class, 2);
		promote("17", "", "");
		assertTrue(shown((MainFragmentActivity) tapPromotion()) instanceof AchievementMainFragment);

		// Pages 16 and 18 start activities instead of switching fragments, and pass the
		// ReferenceId under the extra name each of them reads.
		promote("16", "T1", "");
		Intent booking = shadowOf(tapPromotion()).getNextStartedActivity();
		assertEquals(ActivityTreatmentMain.class.getName(), booking.getComponent().getClassName());
		assertEquals("T1", booking.getStringExtra("ReferenceId"));
		promote("18", "P1", "");
		Intent prize = shadowOf(tapPromotion()).getNextStartedActivity();
		assertEquals(PriceActivity.class.getName(), prize.getComponent().getClassName());
		assertEquals("P1", prize.getStringExtra("prizeId"));
		assertTrue(prize.getBooleanExtra("isGetDataByIdPush", false));
	}

	/**
	 * Stores the promotion the server returns as a single-quoted JSON-like string; the text and
	 * media key stay fixed, and only the target page, reference and URL vary.
	 */
	private void promote(String page, String referenceId, String url) {
		server.setReference("promotion", "{ToAppPage:'" + page + "',PromotionText:'Sale',ToExternalUrl:'" + url + "',ReferenceId:'"
				+ referenceId + "',mediaLib:'promo'}");
	}

	private Activity tapPromotion() {
		MainFragmentActivity main = launch();
		promotion().findViewById(R.id.pop_promotion_image).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	private static PopPromotionView promotion() {
		// Both checks are needed: the latest dialog must be the promotion and must still be
		// showing, because a dismissed dialog stays the latest one.
		waitFor("the promotion", () -> ShadowDialog.getLatestDialog() instanceof PopPromotionView && ShadowDialog.getLatestDialog().isShowing());
		return (PopPromotionView) ShadowDialog.getLatestDialog();
	}

	private static void assertPage(Activity main, Class<? extends Fragment> screen, int tab) {
		Fragment shown = shown((MainFragmentActivity) main);
		assertEquals(screen, shown.getClass());
		assertEquals(tab, tab(shown));
	}
}
