package com.ralvador.hk.dbdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.ralvador.hk.login.LoginFragment;
import com.ralvador.hk.taker.CommonUtillity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

// The local cart store as the product and cart screens use it
@RunWith(RobolectricTestRunner.class)
public class CartStoreTest {

	private Context ctx;

	@Before
	public void setUp() {
		OpenHelperManager.setHelper(null);
		ctx = RuntimeEnvironment.getApplication();
		LoginFragment.member_id = "m1";
	}

	private static ProductItem product(String id, String name) {
		ProductItem p = new ProductItem();
		p.id2 = id;
		p.name = name;
		p.price = "120";
		return p;
	}

	@Test
	public void savesUpdatesQueriesByMemberAndDeletes() throws Exception {
		CartItem item = CommonUtillity.setCartItemData(product("s1", "Fish oil"), 0);
		Database.saveData(ctx, CartItem.class, item);
		// the same row again after a change (as the cart's plus button does) updates, not inserts
		CartItem stored = (CartItem) Database.getDatass(ctx, CartItem.class, "id2", "s1", "member_id", "m1").get(0);
		stored.supplementAddCount++;
		Database.saveData(ctx, CartItem.class, stored);
		// a combo row saved without a member goes to the logged-in one
		CartItem combo = CommonUtillity.setCartItemData(product("s2", "Calcium"), 1);
		combo.member_id = null;
		Database.saveData(ctx, CartItem.class, combo);
		LoginFragment.member_id = "m2";
		Database.saveData(ctx, CartItem.class, CommonUtillity.setCartItemData(product("s1", "Fish oil"), 0));

		List<Database> mine = Database.getDatas(ctx, CartItem.class, "member_id", "m1");
		assertEquals(2, mine.size());
		assertEquals(2, ((CartItem) Database.getDatass(ctx, CartItem.class, "id2", "s1", "member_id", "m1").get(0)).supplementAddCount);
		assertEquals(1, Database.getDatasbyfuzzy(ctx, CartItem.class, "name", "%Calc%", "member_id", "m1").size());

		Database.deleteData1(ctx, CartItem.class, "id2", "s1", "member_id", "m1");
		assertEquals(1, Database.getDatas(ctx, CartItem.class, "member_id", "m1").size());
		assertEquals(1, Database.getDatas(ctx, CartItem.class, "member_id", "m2").size());
		assertNull(Database.getDatasAtFirst1(ctx, CartItem.class, "id2", "s1", "member_id", "m1"));
	}
}
