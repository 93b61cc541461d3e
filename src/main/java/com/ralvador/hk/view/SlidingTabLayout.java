/*
 * Shows a row of tabs for a ViewPager inside a horizontal scroll view, keeps the strip scrolled to
 * the selected tab and draws a sliding indicator under it. setCustomTabView, and
 * setDistributeEvenly if wanted, must be called before setViewPager, because that call inflates
 * one tab per page from the custom layout right away. After that, the pager's scroll callbacks
 * move both the indicator and the scroll offset, and tab clicks switch the pager's page.
 */
package com.ralvador.hk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The classic tab strip over a ViewPager: one tab per page titled by getPageTitle, an indicator under the selected one. */
public class SlidingTabLayout extends HorizontalScrollView {

	public interface TabColorizer {
		int getIndicatorColor(int position);
	}

	/**
	 * Gap of 24 dp left between the strip's visible left edge and the selected tab when scrolling,
	 * except for the first tab at rest.
	 */
	private final int titleOffset;
	private int mTabViewLayoutId;
	private int mTabViewTextViewId;
	private boolean mDistributeEvenly;
	private ViewPager mViewPager;
	private final SlidingTabStrip mTabStrip;

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setHorizontalScrollBarEnabled(false);
		// Stretches the strip to the scroll view's width when the tabs are narrower, so even
		// distribution shares out the whole width.
		setFillViewport(true);
		titleOffset = (int) (24 * getResources().getDisplayMetrics().density);
		mTabStrip = new SlidingTabStrip(context);
		addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	public void setCustomTabColorizer(TabColorizer tabColorizer) {
		mTabStrip.colorizer = tabColorizer;
		mTabStrip.invalidate();
	}

	public void setDistributeEvenly(boolean distributeEvenly) {
		mDistributeEvenly = distributeEvenly;
	}

	public void setCustomTabView(int layoutResId, int textViewId) {
		mTabViewLayoutId = layoutResId;
		mTabViewTextViewId = textViewId;
	}

	/**
	 * Calling this again clears the old tabs, and null leaves the strip empty;
	 * setOnPageChangeListener replaces any listener already set on the pager.
	 */
	public void setViewPager(ViewPager viewPager) {
		mTabStrip.removeAllViews();
		mViewPager = viewPager;
		if (viewPager != null) {
			viewPager.setOnPageChangeListener(new InternalViewPagerListener());
			populateTabStrip();
		}
	}

	private void populateTabStrip() {
		PagerAdapter adapter = mViewPager.getAdapter();
		View.OnClickListener tabClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tabs are added in page order, so a tab's child index is its page index.
				mViewPager.setCurrentItem(mTabStrip.indexOfChild(v));
			}
		};
		for (int i = 0; i < adapter.getCount(); i++) {
			View tabView = LayoutInflater.from(getContext()).inflate(mTabViewLayoutId, mTabStrip, false);
			TextView tabTitleView = (TextView) tabView.findViewById(mTabViewTextViewId);
			if (mDistributeEvenly) {
				// Zero width with weight 1 gives each tab an equal share of the strip.
				tabView.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
			}
			tabTitleView.setText(adapter.getPageTitle(i));
			tabView.setOnClickListener(tabClickListener);
			tabView.setSelected(i == mViewPager.getCurrentItem());
			mTabStrip.addView(tabView);
		}
		// Places the indicator under the current page before any scrolling happens.
		mTabStrip.onViewPagerPageChanged(mViewPager.getCurrentItem(), 0f);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mViewPager != null) {
			scrollToTab(mViewPager.getCurrentItem(), 0);
		}
	}

	private void scrollToTab(int tabIndex, int positionOffset) {
		View selectedChild = mTabStrip.getChildAt(tabIndex);
		if (selectedChild != null) {
			// At density 2 titleOffset is 48 px, so a tab whose left edge is at 300 scrolls to
			// 252, while the first tab at rest scrolls to its own left edge.
			int targetScrollX = selectedChild.getLeft() + positionOffset;
			if (tabIndex > 0 || positionOffset > 0) {
				targetScrollX -= titleOffset;
			}
			scrollTo(targetScrollX, 0);
		}
	}

	private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
		private int mScrollState;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			mTabStrip.onViewPagerPageChanged(position, positionOffset);
			View selectedTitle = mTabStrip.getChildAt(position);
			// Converts the page fraction into pixels of the current tab: halfway past a 200 px tab
			// gives 100 px of extra scroll.
			int extraOffset = selectedTitle != null ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
			scrollToTab(position, extraOffset);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			mScrollState = state;
		}

		@Override
		public void onPageSelected(int position) {
			// During a drag or settle onPageScrolled already moves the indicator and the scroll,
			// so this jump only covers page changes made while the pager is idle.
			if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
				mTabStrip.onViewPagerPageChanged(position, 0f);
				scrollToTab(position, 0);
			}
			// The selected state is updated on every tab whatever the scroll state, so tab styling
			// follows the page.
			for (int i = 0; i < mTabStrip.getChildCount(); i++) {
				mTabStrip.getChildAt(i).setSelected(position == i);
			}
		}
	}

	/** The row of tabs; draws the indicator under the selected tab, sliding with the pager. */
	private static class SlidingTabStrip extends LinearLayout {
		private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;
		private final int indicatorThickness;
		private final Paint indicatorPaint = new Paint();
		private int selectedPosition;
		private float selectionOffset;
		TabColorizer colorizer;

		SlidingTabStrip(Context context) {
			super(context);
			// LinearLayout skips onDraw by default; this turns it on so the indicator gets drawn.
			setWillNotDraw(false);
			indicatorThickness = (int) (3 * getResources().getDisplayMetrics().density);
		}

		void onViewPagerPageChanged(int position, float positionOffset) {
			selectedPosition = position;
			selectionOffset = positionOffset;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			View selectedTitle = getChildAt(selectedPosition);
			// When there are no tabs, or the position is past the last tab, no indicator is drawn.
			if (selectedTitle == null) {
				return;
			}
			int left = selectedTitle.getLeft();
			int right = selectedTitle.getRight();
			View nextTitle = getChildAt(selectedPosition + 1);
			if (selectionOffset > 0f && nextTitle != null) {
				// Linear blend toward the next tab: with tab 0..200, next tab 200..360 and offset
				// 0.25, left is 50 and right is 240.
				left = (int) (selectionOffset * nextTitle.getLeft() + (1f - selectionOffset) * left);
				right = (int) (selectionOffset * nextTitle.getRight() + (1f - selectionOffset) * right);
			}
			indicatorPaint.setColor(colorizer != null ? colorizer.getIndicatorColor(selectedPosition) : DEFAULT_INDICATOR_COLOR);
			int height = getHeight();
			// Bar along the strip's bottom edge, indicatorThickness high: 3 dp, or 6 px at density
			// 2.
			canvas.drawRect(left, height - indicatorThickness, right, height, indicatorPaint);
		}
	}
}
