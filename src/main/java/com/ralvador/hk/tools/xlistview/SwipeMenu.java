package com.ralvador.hk.tools.xlistview;

import java.util.ArrayList;
import java.util.List;

/** The items a swipe reveals on one SwipeMenuListView row, filled by a SwipeMenuCreator. */
public class SwipeMenu {

	private List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();

	public void addMenuItem(SwipeMenuItem item) {
		mItems.add(item);
	}

	public List<SwipeMenuItem> getMenuItems() {
		return mItems;
	}
}
