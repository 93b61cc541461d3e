/*
 * Checks the shop's product screens end to end: combos built from a member's plans, the three
 * category pages with their carousels, grids and name search, a product's details with the
 * dietitian's pick, reviews and replies, and adding to the cart. Each test enters as a guest or as
 * a registered member, taps through the app's own fragments, and asserts on shown texts, cart
 * rows, badges and what the server returns afterwards. page and remade share the way into a
 * category tab and the re-creation of its view, while rows and trimmed turn lists and views into
 * text lists that can be compared.
 */
package com.ralvador.hk.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvador.hk.MainFragmentActivity;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.SPUtils;
import com.ralvador.hk.cart.CartOrderDataFragment;
import com.ralvador.hk.cart.ShopHarness;
import com.ralvador.hk.dbdata.Database;
import com.ralvador.hk.dbdata.ProductItem;
import com.ralvador.hk.login.LoginFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Products: recommended combos, browse and search, details, add to cart
@RunWith(RobolectricTestRunner.class)
public class ProductJobsTest extends ShopHarness {

	// A member whose plans are the slimming combo (2 products), the energy one and the skin one
	private MainFragmentActivity memberWithPlans() throws Exception {
		// The member signs in before the plans are set because each /Update/Solutions call carries
		// the token; category 1 also carries the K2 recommendation.
		register();
		String token = signIn();
		wcf("/Update/Solutions", token, new JSONObject().put("indicatorCatId", "1").put("KOLRecommends", new JSONArray().put("K2")));
		wcf("/Update/Solutions", token, new JSONObject().put("indicatorCatId", "2"));
		wcf("/Update/Solutions", token, new JSONObject().put("indicatorCatId", "3"));
		return main();
	}

	private static View openCombos(MainFragmentActivity main) {
		tap(main, R.id.btnTab5);
		ProductSuggestFragment combos = await(main, ProductSuggestFragment.class);
		settle();
		return combos.getView();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void combosFromThePlansGoToTheCartWholeOrByProduct() throws Exception {
		MainFragmentActivity main = memberWithPlans();
		View combos = openCombos(main);
		// One name and one price per plan, in the order of the plan categories.
		assertEquals(Arrays.asList("體脂改善組合", "HK$460.0", "活力體能組合", "HK$320.0", "水潤皮質組合", "HK$260.0"), Arrays.asList(text(combos, R.id.tx_group1),
				text(combos, R.id.tx_price1), text(combos, R.id.tx_group2), text(combos, R.id.tx_price2), text(combos, R.id.tx_group3), text(combos, R.id.tx_price3)));

		tap(combos.findViewById(R.id.layout_addcart1));
		tap(combos.findViewById(R.id.layout_addcart1));
		// Adding the same combo twice counts its single row up to x2; the badge counts rows, so it
		// reads 1.
		assertEquals(Arrays.asList("體脂改善組合 x2"), cart());
		assertEquals("1", badge(main));

		// the combo's page lists its products; each goes to the cart once
		tap(combos.findViewById(R.id.part1));
		ProductSuggestDetailFragment detail = await(main, ProductSuggestDetailFragment.class);
		assertTrue(texts(detail.getView()).containsAll(Arrays.asList("體脂改善組合", "纖體膠囊", "HK$280", "纖維飲品", "HK$180")));
		List<View> add = all(detail.getView(), R.id.iv_addtocart);
		// The second product, tapped twice, still shows x1, because from this page a product goes
		// into the cart only once.
		tap(add.get(1));
		tap(add.get(1));
		assertEquals(Arrays.asList("體脂改善組合 x2", "纖維飲品 x1"), cart());
		assertEquals("2", badge(main));

		main.onBackPressed();
		idle();
		// Pay on the third combo adds it to the cart and opens the order page.
		tap(combos.findViewById(R.id.layout_pay3));
		CartOrderDataFragment order = await(main, CartOrderDataFragment.class);
		assertEquals(Arrays.asList("體脂改善組合 x2", "纖維飲品 x1", "水潤皮質組合 x1"), cart());
		// Worked total: two combos at 460 make 920, plus 180 and 260, which gives HKD1360.
		assertEquals("HKD1360", text(order.getView(), R.id.cart_order_total_price));
	}

	@Test
	public void combosStayWholeWhenProductsChangedSinceTheLastSync() throws Exception {
		MainFragmentActivity main = memberWithPlans();
		// a review changes the slimming capsule on the server: the next sync brings only that product
		wcf("/Update/SupplementReview", logIn(), new JSONObject().put("supplementId", "S1").put("comment", "好").put("noOfStar", 2));
		View combos = openCombos(main);
		assertEquals(Arrays.asList("HK$460.0", "HK$320.0", "HK$260.0"),
				Arrays.asList(text(combos, R.id.tx_price1), text(combos, R.id.tx_price2), text(combos, R.id.tx_price3)));
		// the sync's reply draws the combos again, in place of the first ones
		assertEquals(1, ((ViewGroup) combos.findViewById(R.id.layout_group1)).getChildCount());
		tap(combos.findViewById(R.id.part1));
		// The combo still lists both of its products, although the sync brought only one of them.
		assertTrue(texts(await(main, ProductSuggestDetailFragment.class).getView()).containsAll(Arrays.asList("纖體膠囊", "纖維飲品")));
	}

	@Test
	public void combosSaySoWhenTheServerCannotBeReached() throws Exception {
		enterAsGuest();
		MainFragmentActivity main = main();
		// the combos ask the server themselves when the home has none yet
		com.ralvador.hk.main.MainFragment.solutionData_latestList.clear();
		// Points hk.server at port 1 on the loopback address, so the combos' own request fails and
		// the network error toast is expected.
		System.setProperty("hk.server", "http://127.0.0.1:1");
		ViewGroup combos = (ViewGroup) openCombos(main);
		assertEquals(main.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
		// The third child of the combos screen stays hidden when no data came.
		assertEquals(View.GONE, combos.getChildAt(2).getVisibility());
	}

	// The category page of a tab (weight, energy, skin), after tapping its title
	private static View page(MainFragmentActivity main, String tab, Class<? extends android.support.v4.app.Fragment> cls) {
		// Opens the products tab only when it is not already shown, so page can be called again
		// just to switch tabs.
		if (shown(main, ProductMainFragment.class) == null) {
			tap(main, R.id.btnTab5);
			await(main, ProductMainFragment.class);
			settle();
		}
		// A tab is found by its title text inside sliding_tabs.
		tap(withText(main.findViewById(R.id.sliding_tabs), tab));
		return await(main, cls).getView();
	}

	// The page's view made again (as when back from the back stack) shows each product once
	private static View remade(MainFragmentActivity main, Class<? extends Fragment> cls, List<String> shownBefore) {
		Fragment page = shown(main, cls);
		// Detaching and attaching in one transaction destroys and re-creates the fragment's view
		// while keeping the same fragment instance.
		page.getFragmentManager().beginTransaction().detach(page).attach(page).commit();
		idle();
		// The texts must match those shown before, so a page that adds its items again for each
		// new view would fail here with duplicates.
		assertEquals(shownBefore, trimmed(texts(shown(main, cls).getView())));
		return shown(main, cls).getView();
	}

	private static List<String> trimmed(List<String> texts) {
		List<String> out = new ArrayList<>();
		for (String t : texts) out.add(t.trim());
		return out;
	}

	// The rows a list shows (header and footer rows have no texts)
	private static List<String> rows(ListView list) {
		List<String> out = new ArrayList<>();
		// Each row is built with a null convertView, so rows that are not laid out on screen are
		// counted too.
		for (int i = 0; i < list.getAdapter().getCount(); i++) out.addAll(texts(list.getAdapter().getView(i, null, list)));
		return out;
	}

	@Test
	public void categoriesShowTheirProductsAndSearchFindsByNameInTheStore() throws Exception {
		enterAsGuest();
		MainFragmentActivity main = main();
		View weight = page(main, "體脂產品", ProductBodyFatFragment.class);
		// hero products in the carousel, the others in the grid
		assertEquals(Arrays.asList("纖體膠囊", "HK$280", "幫助控制體脂。", "加入購物車", "立即結賬", "纖維飲品", "HK$180", "購物車"), trimmed(texts(weight)));
		remade(main, ProductBodyFatFragment.class, trimmed(texts(weight)));
		assertEquals(Arrays.asList("活力蛋白粉", "HK$320", "增強肌肉及體能。", "加入購物車", "立即結賬", "購物車"),
				trimmed(texts(page(main, "精力產品", ProductBodyFatFragment2.class))));
		View skin = page(main, "膚質產品", ProductBodyFatFragment3.class);
		assertEquals(Arrays.asList("水潤膠原", "HK$260", "購物車"), trimmed(texts(skin)));
		// skin is reassigned because the re-creation threw the old view away.
		skin = remade(main, ProductBodyFatFragment3.class, trimmed(texts(skin)));

		// the search box looks through every stored product by name
		EditText search = (EditText) skin.findViewById(R.id.edit_search);
		search.requestFocus();
		// A one-character query matches two products from different categories, which shows the
		// search is not limited to the open tab.
		search.setText("膠");
		idle();
		ListView results = (ListView) skin.findViewById(R.id.lv_search);
		assertEquals(View.VISIBLE, skin.findViewById(R.id.layout_product_search).getVisibility());
		assertEquals(Arrays.asList("纖體膠囊", "HK$280", "水潤膠原", "HK$260"), rows(results));
		search.setText("蛋白粉");
		idle();
		assertEquals(Arrays.asList("活力蛋白粉", "HK$320"), rows(results));
		search.setText("維他命");
		idle();
		// A name that matches nothing leaves the list empty.
		assertEquals(Arrays.asList(), rows(results));

		search.setText("纖維");
		idle();
		// Position 1 is clicked, and the details that open must be the product the query found.
		results.performItemClick(results.getChildAt(1), 1, 0);
		ProductDetailsFragment details = await(main, ProductDetailsFragment.class);
		assertEquals("纖維飲品", ((TextView) details.getView().findViewById(R.id.tx_name)).getText().toString());
	}

	private static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	@Test
	public void detailsShowTheProductAndTakeAReviewAndAReplyAfterTheLogin() throws Exception {
		register();
		enterAsGuest();
		MainFragmentActivity main = main();
		GridView grid = (GridView) page(main, "體脂產品", ProductBodyFatFragment.class).findViewById(R.id.gv_product_body_fat);
		// Grid item 0 is the weight page's product that is not in the carousel.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		ProductDetailsFragment details = await(main, ProductDetailsFragment.class);
		settle();
		View d = details.getView();
		// The product and its details come first, then the dietitian's pick with its two products,
		// then the review section, all in one view.
		assertEquals(Arrays.asList("纖維飲品", "HK$180", "產品詳情", "腸道好輕鬆", "補充膳食纖維。", "每日午餐後一杯。", "加入購物車", "立即結賬", "營養師推介",
				"陳美玲", "註冊營養師", "控制體脂要從飲食開始。", "纖體膠囊", "HK$280", "纖維飲品", "HK$180", "加入購物車", "立即結賬", "留言"), trimmed(texts(d)));
		assertTrue(((ImageView) d.findViewById(R.id.iv_mediaLib)).getDrawable() != null);

		// the product, or the dietitian's pair of products, to the cart; "pay" opens the cart
		List<View> add = all(d, R.id.layout_addtocart);
		// Index 0 adds the product and index 1 adds the dietitian's pair as one combo row; pay
		// adds the product once more, so it reads x2.
		tap(add.get(0));
		tap(add.get(1));
		tap(all(d, R.id.layout_gotopay).get(0));
		await(main, CartOrderDataFragment.class);
		assertEquals(Arrays.asList("纖維飲品 x2", "营养师组合推荐 x1"), cart());
		main.onBackPressed();
		idle();

		// a guest writes a review only after logging in
		tap(d.findViewById(R.id.text_leave_message));
		// Tapping the review link as a guest starts the login activity for a result.
		Activity login = follow(main);
		View form = login.findViewById(R.id.mainLogin);
		type(form, R.id.edtEmail, EMAIL);
		type(form, R.id.edtPW, PASSWORD);
		tap(form.findViewById(R.id.btnLogin));
		waitFor("the login to finish", login::isFinishing);
		// Robolectric does not hand the login's result back by itself, so the started intent and
		// the login's result code are delivered to the main screen here.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, shadowOf(login).getResultCode(), null);
		idle();
		View leave = await(main, com.ralvador.hk.solution.LeaveMessageMainFragment.class).getView();
		type(leave, R.id.edit_nickname, "Amy");
		type(leave, R.id.edit_comment, "喝了很舒服");
		tap(leave.findViewById(R.id.iv_star4));
		tap(leave.findViewById(R.id.layout_submit));
		settle();
		// The details view itself now shows the new review, with a count of 1 and no replies yet.
		assertTrue(texts(d).containsAll(Arrays.asList("1人", "Amy", "會員", "喝了很舒服", "0個回應")));

		// a member replies to a review
		ListView reviews = (ListView) d.findViewById(R.id.lv_hot_response);
		reviews.performItemClick(reviews.getChildAt(0), 0, 0);
		View reply = await(main, ResponseCommentFragment.class).getView();
		type(reply, R.id.edit_respone_content, "同意");
		tap(reply.findViewById(R.id.tx_send));
		settle();
		assertTrue(texts(reply).containsAll(Arrays.asList("喝了很舒服", "1個回應", "同意")));
		// Reads the stored review straight from the server, with an empty token, to confirm the
		// reply is filed under that review.
		JSONObject review = wcf("/Get/Supplement/Review", "", new JSONObject().put("supplementId", "S2")).getJSONArray("data")
				.getJSONObject(0).getJSONArray("reviewReplies").getJSONObject(0);
		assertEquals("喝了很舒服", review.getString("comment"));
		assertEquals("同意", review.getJSONArray("replyReplies").getJSONObject(0).getString("comment"));
		main.onBackPressed();
		idle();
		// the details' view was made again: one receiver of the refresh, not one per view
		assertEquals(1, shadowOf(main.getApplication()).getReceiversForIntent(new Intent("refreshLeaveMessage")).size());

		// the detail tag
		tap(d.findViewById(R.id.detail_tag));
		// The tag page's title text shows that it opened.
		assertTrue(texts(await(main, ProdcutDetail_Tag.class).getView()).contains("產品標籤"));
	}

	@Test
	public void addingToTheCartCountsUpPerProductAndTheBadgeCountsTheRows() throws Exception {
		enterAsGuest();
		MainFragmentActivity main = main();
		View weight = page(main, "體脂產品", ProductBodyFatFragment.class);
		tap(all(weight, R.id.iv_addtocart).get(0));
		// Adding the same grid product twice counts its one row up to x2.
		tap(all(weight, R.id.iv_addtocart).get(0));
		assertEquals(Arrays.asList("纖維飲品 x2"), cart());
		assertEquals("1", badge(main));
		// The carousel's own add button puts its hero product in a separate row.
		tap(all(weight, R.id.layout_addCart1).get(0));
		assertEquals(Arrays.asList("纖維飲品 x2", "纖體膠囊 x1"), cart());
		assertEquals("2", badge(main));

		// "pay" adds the product and opens the cart; the drawer shows the count too
		tap(all(page(main, "精力產品", ProductBodyFatFragment2.class), R.id.layout_goCart).get(0));
		await(main, CartOrderDataFragment.class);
		assertEquals(Arrays.asList("纖維飲品 x2", "纖體膠囊 x1", "活力蛋白粉 x1"), cart());
		tap(main, R.id.btnMenu);
		// The drawer badge counts rows too, which makes three products.
		assertEquals("3", ((TextView) main.findViewById(R.id.txtCartPageBadge)).getText().toString());
	}

	@Test
	public void pagesOfTheProductsAndTheirCarouselsGoWithTheScreen() throws Exception {
		enterAsGuest();
		MainFragmentActivity main = main();
		tap(main, R.id.btnTab5);
		await(main, ProductMainFragment.class);
		// Tapping the tab again while it is shown must not add a second set of carousel pages.
		tap(main, R.id.btnTab5);
		page(main, "精力產品", ProductBodyFatFragment2.class);
		// one carousel page per hero product (weight, energy), none left of the first screen
		int pages = 0;
		// Only added fragments count, since fragments no longer attached are not on screen.
		for (Fragment f : fragments(main.getSupportFragmentManager()))
			if (f instanceof ProductBodyFatChildFragment && f.isAdded()) pages++;
		// Two hero products in all, one each on the weight and energy pages.
		assertEquals(2, pages);
	}

	@Test
	public void productPagesFillFromTheServerWhenTheStoreIsEmpty() throws Exception {
		enterAsGuest();
		MainFragmentActivity main = main();
		// Deleting the stored products and the last sync time leaves nothing local, so the page
		// has to fetch everything from the server.
		Database.deleteData(main, ProductItem.class, "member_id", LoginFragment.member_id);
		main.getSharedPreferences(SPUtils.FILE_NAME, Context.MODE_PRIVATE).edit().remove("productServerTime").commit();
		page(main, "體脂產品", ProductBodyFatFragment.class);
		settle();
		// The texts are the same as when the page reads the store.
		assertEquals(Arrays.asList("纖體膠囊", "HK$280", "幫助控制體脂。", "加入購物車", "立即結賬", "纖維飲品", "HK$180", "購物車"),
				trimmed(texts(shown(main, ProductBodyFatFragment.class).getView())));
	}

	/**
	 * Adds the dietitian's pair from the open details page (index 1) and goes back.
	 */
	private static void addDietitianCombo(MainFragmentActivity main) {
		View d = await(main, ProductDetailsFragment.class).getView();
		settle();
		tap(all(d, R.id.layout_addtocart).get(1));
		main.onBackPressed();
		idle();
	}

	@Test
	public void twoDietitianCombosAreTwoCartRows() throws Exception {
		enterAsGuest();
		MainFragmentActivity main = main();
		GridView grid = (GridView) page(main, "體脂產品", ProductBodyFatFragment.class).findViewById(R.id.gv_product_body_fat);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		addDietitianCombo(main);
		View energy = page(main, "精力產品", ProductBodyFatFragment2.class);
		energy.findViewById(R.id.edit_search).requestFocus();
		type(energy, R.id.edit_search, "蛋白粉");
		idle();
		ListView results = (ListView) energy.findViewById(R.id.lv_search);
		// Position 1 of the search results opens the found product's details.
		results.performItemClick(results.getChildAt(1), 1, 0);
		addDietitianCombo(main);
		// Two pairs taken from different products stay two rows instead of merging into one x2
		// row.
		assertEquals(Arrays.asList("营养师组合推荐 x1", "营养师组合推荐 x1"), cart());
	}

	@Test
	public void aReviewWithoutRepliesOrPictureShowsAndTakesAReply() throws Exception {
		register();
		String token = signIn();
		MainFragmentActivity main = main();
		wcf("/Update/SupplementReview", token, new JSONObject().put("supplementId", "S2").put("comment", "好").put("noOfStar", 4));
		// The stored review is turned into one with an empty picture list and no replies field,
		// and the screen has to show it that way.
		JSONObject review = wcf("/Get/Supplement/Review", "", new JSONObject().put("supplementId", "S2")).getJSONArray("data").getJSONObject(0)
				.getJSONArray("reviewReplies").getJSONObject(0).put("mediaLib", new JSONArray());
		review.remove("replyReplies");
		// The reply screen is opened directly with that review, not from a review list.
		com.ralvador.hk.Utils.FragmentHelper.startChildFragment(main, ResponseCommentFragment.newInstance(main, "S2", review));
		View reply = await(main, ResponseCommentFragment.class).getView();
		assertEquals("好", text(reply, R.id.tx_content));
		type(reply, R.id.edit_respone_content, "同意");
		tap(reply.findViewById(R.id.tx_send));
		settle();
		assertTrue(texts(reply).containsAll(Arrays.asList("1個回應", "同意")));
		// The server keeps the reply under the review.
		assertEquals("同意", wcf("/Get/Supplement/Review", "", new JSONObject().put("supplementId", "S2")).getJSONArray("data").getJSONObject(0)
				.getJSONArray("reviewReplies").getJSONObject(0).getJSONArray("replyReplies").getJSONObject(0).getString("comment"));
	}

	@Test
	public void detailPagesShowTheProductOfTheirPosition() throws Exception {
		enterAsGuest();
		MainFragmentActivity main = main();
		JSONArray ids = new JSONArray().put("S1").put("S2");
		// Both pages share one id array and differ only by their position.
		Fragment first = ProductDetailItemFragment.newInstance(main, ids, 0), second = ProductDetailItemFragment.newInstance(main, ids, 1);
		main.getSupportFragmentManager().beginTransaction().add(R.id.main, first).add(R.id.main, second).commit();
		settle();
		// Each page shows the product at its own position in the array.
		assertEquals(Arrays.asList("纖體膠囊", "纖維飲品"), Arrays.asList(text(first.getView(), R.id.tx_name), text(second.getView(), R.id.tx_name)));
	}
}
