/*
 * Robolectric tests for writing reviews and replying to them on supplements, reached from the
 * plan's body-fat page or from a product's details page. They cover a member and a guest who must
 * log in first. The private helpers seed reviews on the server (review), read them back (reviews),
 * open the plan page (planPage) and tap the first row of a list (tapRow). UI actions go through
 * MemberHarness's waitShown and click. Assertions compare the screen's joined texts, the latest
 * toast and what the server stored. Seeding with review must happen after member or account, which
 * sets token, and before launch so the page loads it.
 */
package com.ralvador.hk.solution;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.ralvador.hk.AppController;
import com.ralvador.hk.MainFragmentActivity;
import com.ralvador.hk.R;
import com.ralvador.hk.product.ProductBodyFatFragment;
import com.ralvador.hk.product.ProductDetailsFragment;
import com.ralvador.hk.product.ResponseCommentFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// Write a review (LeaveMessageMainFragment) and reply to one (ResponseCommentFragment)
@RunWith(RobolectricTestRunner.class)
public class ReviewJobsTest extends MemberHarness {

	// The reviews of a supplement as the server keeps them, newest first
	private JSONArray reviews(String supplementId) throws Exception {
		// Sent without a token; only the supplementId selects the reviews.
		JSONArray data = wcf("/Get/Supplement/Review", new JSONObject().put("apikey", 123)
				.put("data", new JSONObject().put("supplementId", supplementId))).getJSONObject("response").getJSONArray("data");
		// Returns the first data element's reviewReplies, or the empty data array itself when the
		// server has none. That way callers can test length() in both cases.
		return data.length() == 0 ? data : data.getJSONObject(0).getJSONArray("reviewReplies");
	}

	private void review(String supplementId, String comment) throws Exception {
		// Every seeded review uses the nickname Ben and five stars; only the comment changes.
		wcf("/Update/SupplementReview", new JSONObject().put("apikey", 123).put("FWtoken", token)
				.put("data", new JSONObject().put("supplementId", supplementId).put("nickName", "Ben").put("comment", comment).put("noOfStar", 5)));
	}

	private static void type(Fragment f, int id, String text) {
		((EditText) f.getView().findViewById(id)).setText(text);
	}

	/**
	 * Waits for the price text, which appears only once the body-fat page has loaded its combo.
	 */
	private Body_fat_schemeFragment planPage(MainFragmentActivity main) {
		main.findViewById(R.id.btnTab3).performClick();
		return waitShown(main, Body_fat_schemeFragment.class, "HK460.0");
	}

	/**
	 * Clicks position 0 with id 0 on the first laid-out child, so the list must already show at
	 * least one row.
	 */
	private static void tapRow(Fragment page, int listId) {
		AdapterView<?> list = (AdapterView<?>) page.getView().findViewById(listId);
		list.performItemClick(list.getChildAt(0), 0, 0);
	}

	/**
	 * Submitting a two-star review under a chosen nickname closes the form and stores the nickname
	 * as memberName. The supplement's rating becomes those stars, and the plan page reloads with a
	 * count of one and the review. A second submit whose form is popped at once must still see its
	 * request finish.
	 */
	@Test
	public void aMemberReviewsThePlanProductAndThePlanReloadsItsReviews() throws Exception {
		member("165", "70", "85", "95");
		MainFragmentActivity main = launch();
		Body_fat_schemeFragment page = planPage(main);
		click(page, R.id.text_leave_message);
		LeaveMessageMainFragment form = waitShown(main, LeaveMessageMainFragment.class, "提交");
		click(form, R.id.iv_star2);
		type(form, R.id.edit_nickname, "Amy S");
		type(form, R.id.edit_comment, "每天吃，很有效");
		click(form, R.id.layout_submit);
		waitFor("the form to close", () -> !form.isAdded());
		assertEquals("留言成功", ShadowToast.getTextOfLatestToast());
		JSONObject stored = reviews("S1").getJSONObject(0);
		assertEquals("Amy S", stored.getString("memberName"));
		assertEquals("每天吃，很有效", stored.getString("comment"));
		// The first supplement of this list is S1, as the assertion message says.
		JSONObject s1 = wcf("/Get/Supplements", new JSONObject().put("apikey", 123).put("lastModifiedAt", ""))
				.getJSONObject("response").getJSONArray("data").getJSONObject(0);
		assertEquals("S1 rated with the stars given", "2", s1.getString("noOfStar"));
		page = waitShown(main, Body_fat_schemeFragment.class, "1人|Amy S|會員|每天吃，很有效");
		// another review, and the form left before its reply comes
		click(page, R.id.text_leave_message);
		LeaveMessageMainFragment again = waitShown(main, LeaveMessageMainFragment.class, "提交");
		click(again, R.id.iv_star2);
		type(again, R.id.edit_comment, "再買");
		// A one-element array lets the listener lambda set the flag; |= keeps it true once the
		// request has been seen.
		boolean[] replied = {false};
		// Added before the submit, so the request's finish cannot be missed.
		AppController.getInstance().getRequestQueue().addRequestFinishedListener(r -> replied[0] |= r.getUrl().contains("/Update/SupplementReview"));
		click(again, R.id.layout_submit);
		// Pops the form right after the submit, before the reply is handled.
		main.getSupportFragmentManager().popBackStackImmediate();
		waitFor("the review's reply", () -> replied[0]);
	}

	/**
	 * The form refuses a comment without stars, then a comment of spaces only. The reply page
	 * refuses an empty reply. Afterwards the server still holds only the seeded review, with no
	 * replies.
	 */
	@Test
	public void aReviewWithoutTextOrStarsAndAnEmptyReplyAreRefused() throws Exception {
		member("165", "70", "85", "95");
		review("S1", "不錯");
		MainFragmentActivity main = launch();
		Body_fat_schemeFragment page = planPage(main);
		click(page, R.id.text_leave_message);
		LeaveMessageMainFragment form = waitShown(main, LeaveMessageMainFragment.class, "提交");
		type(form, R.id.edit_comment, "好");
		click(form, R.id.layout_submit);
		assertEquals("請評分", ShadowToast.getTextOfLatestToast());
		click(form, R.id.iv_star2);
		// Whitespace alone counts as no comment.
		type(form, R.id.edit_comment, "   ");
		click(form, R.id.layout_submit);
		assertEquals("請填寫留言內容", ShadowToast.getTextOfLatestToast());
		main.getSupportFragmentManager().popBackStackImmediate();
		tapRow(waitShown(main, Body_fat_schemeFragment.class, "不錯"), R.id.lv_solution_hot_response);
		ResponseCommentFragment reply = waitShown(main, ResponseCommentFragment.class, "不錯");
		click(reply, R.id.tx_send);
		assertEquals("請填寫留言內容", ShadowToast.getTextOfLatestToast());
		// The always-true condition, as in settle, just lets pending work run before the server is
		// read.
		waitFor("nothing more", () -> true);
		JSONArray stored = reviews("S1");
		assertEquals(1, stored.length());
		assertEquals(0, stored.getJSONObject(0).getJSONArray("replyReplies").length());
	}

	/**
	 * Replying to the seeded review raises the reply page's count from 0 to 1 and shows the reply.
	 * The server stores it, and the plan page shows the new count.
	 */
	@Test
	public void aMemberRepliesToAReviewAndSeesItThereAndOnThePlan() throws Exception {
		member("165", "70", "85", "95");
		review("S1", "不錯");
		MainFragmentActivity main = launch();
		planPage(main);
		tapRow(waitShown(main, Body_fat_schemeFragment.class, "不錯"), R.id.lv_solution_hot_response);
		ResponseCommentFragment reply = waitShown(main, ResponseCommentFragment.class, "0個回應");
		type(reply, R.id.edit_respone_content, "同意");
		click(reply, R.id.tx_send);
		waitShown(main, ResponseCommentFragment.class, "1個回應|同意");
		assertEquals("留言成功", ShadowToast.getTextOfLatestToast());
		assertEquals("同意", reviews("S1").getJSONObject(0).getJSONArray("replyReplies").getJSONObject(0).getString("comment"));
		// The surrounding separators make the count match as a whole text piece.
		waitShown(main, Body_fat_schemeFragment.class, "|1個回應|");
	}

	/**
	 * Five reviews page in on the first tap of more. After a reply reloads the list back to three
	 * rows, more again shows all five and then hides itself.
	 */
	@Test
	public void moreReviewsStillPageAfterTheReviewsReload() throws Exception {
		member("165", "70", "85", "95");
		for (int i = 1; i <= 5; i++) review("S1", "第" + i + "則");
		MainFragmentActivity main = launch();
		Body_fat_schemeFragment page = planPage(main);
		waitShown(main, Body_fat_schemeFragment.class, "5人");
		View more = page.getView().findViewById(R.id.layout_solution_addmore);
		AdapterView<?> list = (AdapterView<?>) page.getView().findViewById(R.id.lv_solution_hot_response);
		more.performClick();
		// One tap shows all five reviews.
		assertEquals(5, list.getAdapter().getCount());
		tapRow(page, R.id.lv_solution_hot_response);
		// The first row is the newest review, the fifth one seeded.
		ResponseCommentFragment reply = waitShown(main, ResponseCommentFragment.class, "第5則");
		type(reply, R.id.edit_respone_content, "同意");
		click(reply, R.id.tx_send);
		// Sending the reply reloads the reviews, which resets the list to three rows.
		waitFor("the reviews to reload", () -> list.getAdapter().getCount() == 3);
		main.getSupportFragmentManager().popBackStackImmediate();
		more.performClick();
		assertEquals(5, list.getAdapter().getCount());
		assertEquals(View.GONE, more.getVisibility());
	}

	/**
	 * A guest tapping leave message on a product's details page is asked to log in first. The
	 * review form then opens, and the review appears under the member's name and is stored on S2.
	 */
	@Test
	public void aGuestLogsInFirstThenReviewsTheProduct() throws Exception {
		account("165", "70", "85", "95");
		MainFragmentActivity main = guest();
		main.findViewById(R.id.btnTab5).performClick();
		// Taps the first product in the body-fat product grid.
		tapRow(waitShown(main, ProductBodyFatFragment.class, "纖維飲品"), R.id.gv_product_body_fat);
		ProductDetailsFragment details = waitShown(main, ProductDetailsFragment.class, "每日午餐後一杯");
		click(details, R.id.text_leave_message);
		// loginFor also checks that the started activity is the login screen.
		loginFor(main);
		LeaveMessageMainFragment form = waitShown(main, LeaveMessageMainFragment.class, "提交");
		click(form, R.id.iv_star5);
		type(form, R.id.edit_comment, "好喝");
		click(form, R.id.layout_submit);
		waitShown(main, ProductDetailsFragment.class, "Amy|會員|好喝");
		assertEquals("好喝", reviews("S2").getJSONObject(0).getString("comment"));
	}

	/**
	 * A guest tapping a review on the details page logs in first and then lands on that review's
	 * reply page. After replying and going back, the details page shows the new count.
	 */
	@Test
	public void aGuestLogsInFirstThenRepliesOnTheProduct() throws Exception {
		account("165", "70", "85", "95");
		review("S2", "不錯");
		MainFragmentActivity main = guest();
		main.findViewById(R.id.btnTab5).performClick();
		tapRow(waitShown(main, ProductBodyFatFragment.class, "纖維飲品"), R.id.gv_product_body_fat);
		tapRow(waitShown(main, ProductDetailsFragment.class, "不錯"), R.id.lv_hot_response);
		loginFor(main);
		ResponseCommentFragment reply = waitShown(main, ResponseCommentFragment.class, "不錯");
		type(reply, R.id.edit_respone_content, "同意");
		click(reply, R.id.tx_send);
		waitShown(main, ResponseCommentFragment.class, "1個回應|同意");
		// Goes back from the reply page to the product's details.
		main.getSupportFragmentManager().popBackStackImmediate();
		waitShown(main, ProductDetailsFragment.class, "1個回應");
		assertEquals("同意", reviews("S2").getJSONObject(0).getJSONArray("replyReplies").getJSONObject(0).getString("comment"));
	}
}
