/*
 * Adds swipe-to-reveal menus to a ListView by wrapping the given adapter so that each row view
 * sits inside a MenuRow that can slide left, and by tracking touches itself. On a down event track
 * finds the touched row and closes any other open row. Once a move is clearly horizontal, the list
 * takes over the gesture, onTouchEvent drags the row, and on release the row snaps fully open or
 * shut. Menus come from the SwipeMenuCreator when a row is first built, so setMenuCreator must be
 * called before the adapter produces views.
 */
package com.ralvador.hk.tools.xlistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

/**
 * ListView whose rows slide left under a horizontal swipe to reveal a menu of buttons
 * (made for each row by the SwipeMenuCreator).
 */
public class SwipeMenuListView extends ListView {

	/**
	 * position is the row's adapter position as of its last getView, and index is the item's place
	 * in menu.getMenuItems().
	 */
	public interface OnMenuItemClickListener {
		/** @return false to close the menu */
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	public interface OnSwipeListener {
		void onSwipeStart(int position);

		void onSwipeEnd(int position);
	}

	private SwipeMenuCreator mMenuCreator;
	private OnMenuItemClickListener mOnMenuItemClickListener;
	private OnSwipeListener mOnSwipeListener;

	private final int mTouchSlop;
	private float mDownX, mDownY;
	/**
	 * The row's offset at the down event, so dragging a row that is already open continues from
	 * -menuWidth instead of jumping back to 0.
	 */
	private int mDownOffset;
	private int mTouchPosition;
	/**
	 * Null when the down lands outside any row or on a view that MenuAdapter did not make; such
	 * gestures never start a swipe.
	 */
	private MenuRow mTouchRow;
	/**
	 * The row currently left open; there is at most one, since a down on any other row closes it
	 * first.
	 */
	private MenuRow mOpenRow;
	private boolean mSwiping;

	public SwipeMenuListView(Context context) {
		this(context, null);
	}

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		mMenuCreator = menuCreator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		mOnMenuItemClickListener = listener;
	}

	public void setOnSwipeListener(OnSwipeListener listener) {
		mOnSwipeListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Null passes through so the adapter can still be cleared; otherwise every view the list
		// shows comes from MenuAdapter.getView.
		super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		track(ev);
		// Once track has flagged a swipe, the list keeps the gesture, so the row's own children
		// stop receiving it and onTouchEvent moves the row.
		return mSwiping || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		track(ev);
		if (!mSwiping) {
			return super.onTouchEvent(ev);
		}
		// The offset follows the finger relative to the down point, and setOffset clamps it
		// between -menuWidth and 0; a closed row dragged 80 px left gets offset -80.
		mTouchRow.setOffset(mDownOffset + (int) (ev.getX() - mDownX));
		if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
			mSwiping = false;
			// Snap rule: the row opens when more than half the menu shows, so with a 200 px menu
			// an offset of -120 opens to -200 and -80 closes to 0.
			boolean open = -mTouchRow.mOffset > mTouchRow.getMenuWidth() / 2;
			mTouchRow.setOffset(open ? -mTouchRow.getMenuWidth() : 0);
			mOpenRow = open ? mTouchRow : null;
			if (mOnSwipeListener != null) {
				mOnSwipeListener.onSwipeEnd(mTouchPosition);
			}
		}
		return true;
	}

	// finds the touched row and tells when a gesture becomes a horizontal swipe
	private void track(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = ev.getX();
				mDownY = ev.getY();
				// pointToPosition gives INVALID_POSITION when no row is under the finger;
				// getChildAt then returns null for the out-of-range index, leaving mTouchRow null.
				mTouchPosition = pointToPosition((int) mDownX, (int) mDownY);
				View child = getChildAt(mTouchPosition - getFirstVisiblePosition());
				mTouchRow = child instanceof MenuRow ? (MenuRow) child : null;
				if (mOpenRow != null && mOpenRow != mTouchRow) {
					mOpenRow.setOffset(0);
					mOpenRow = null;
				}
				mDownOffset = mTouchRow == null ? 0 : mTouchRow.mOffset;
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = Math.abs(ev.getX() - mDownX);
				// A row with no menu never swipes, and the horizontal distance must beat both the
				// slop and the vertical distance so that vertical list scrolling keeps working.
				if (!mSwiping && mTouchRow != null && mTouchRow.mMenuView != null && dx > mTouchSlop
						&& dx > Math.abs(ev.getY() - mDownY)) {
					mSwiping = true;
					// Keeps parents such as a scroll view from taking the gesture away mid-swipe.
					getParent().requestDisallowInterceptTouchEvent(true);
					// the list drops its own press or scroll of this gesture
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(cancel);
					cancel.recycle();
					if (mOnSwipeListener != null) {
						mOnSwipeListener.onSwipeStart(mTouchPosition);
					}
				}
				break;
		}
	}

	/** A list row: the adapter's view, with the menu laid out to its right. */
	private class MenuRow extends ViewGroup {
		final View mContent;
		/**
		 * Null until setMenu runs, which happens at most once per MenuRow.
		 */
		LinearLayout mMenuView;
		/**
		 * Refreshed on every getView, so a menu click reports the position the row shows now
		 * rather than the one it was built for.
		 */
		int mPosition;
		/**
		 * Horizontal shift of the content, from -getMenuWidth() (menu fully shown) to 0 (closed).
		 */
		int mOffset;

		MenuRow(View content) {
			super(SwipeMenuListView.this.getContext());
			mContent = content;
			addView(content);
		}

		void setMenu(final SwipeMenu menu) {
			mMenuView = new LinearLayout(getContext());
			for (int i = 0; i < menu.getMenuItems().size(); i++) {
				SwipeMenuItem item = menu.getMenuItems().get(i);
				TextView button = new TextView(getContext());
				button.setBackgroundDrawable(item.getBackground());
				button.setText(item.getTitle());
				button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
				button.setTextColor(item.getTitleColor());
				button.setGravity(Gravity.CENTER);
				final int index = i;
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mOnMenuItemClickListener == null
								|| !mOnMenuItemClickListener.onMenuItemClick(mPosition, menu, index)) {
							setOffset(0);
						}
					}
				});
				// Each button takes its width from its item and fills the row's height.
				mMenuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
			}
			addView(mMenuView);
		}

		// rows inflated without a parent span the list's width, as in a plain ListView
		@Override
		protected LayoutParams generateDefaultLayoutParams() {
			return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}

		int getMenuWidth() {
			// Zero before the first measure pass, so until the row is measured setOffset clamps
			// every offset to 0.
			return mMenuView == null ? 0 : mMenuView.getMeasuredWidth();
		}

		void setOffset(int offset) {
			// With a 200 px menu, setOffset(-350) stores -200 and setOffset(30) stores 0.
			mOffset = Math.max(-getMenuWidth(), Math.min(0, offset));
			place();
			invalidate();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			measureChild(mContent, widthMeasureSpec, heightMeasureSpec);
			int height = mContent.getMeasuredHeight();
			if (mMenuView != null) {
				// The menu gets unlimited width and exactly the content's height, so it takes its
				// natural width while matching the row.
				mMenuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			}
			setMeasuredDimension(mContent.getMeasuredWidth(), height);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			place();
		}

		private void place() {
			int width = mContent.getMeasuredWidth();
			int height = mContent.getMeasuredHeight();
			// Content 1080 px wide with a 200 px menu at offset -200 spans -200..880, and the menu
			// spans 880..1080.
			mContent.layout(mOffset, 0, mOffset + width, height);
			if (mMenuView != null) {
				mMenuView.layout(width + mOffset, 0, width + mOffset + getMenuWidth(), height);
			}
		}
	}

	/** Wraps each of the adapter's views in a MenuRow. */
	private class MenuAdapter implements WrapperListAdapter {
		private final ListAdapter mAdapter;

		MenuAdapter(ListAdapter adapter) {
			mAdapter = adapter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuRow row = convertView instanceof MenuRow ? (MenuRow) convertView : null;
			// The old content is passed as convertView so the wrapped adapter can reuse it.
			View content = mAdapter.getView(position, row == null ? null : row.mContent, parent);
			// If the adapter returned a different view, a new MenuRow is built, because the old
			// row still holds its previous content as a child.
			if (row == null || row.mContent != content) {
				row = new MenuRow(content);
			}
			// A recycled row now shows another item and is closed below, so it can no longer count
			// as the open row.
			if (row == mOpenRow) {
				mOpenRow = null;
			}
			row.mPosition = position;
			row.setOffset(0);
			// The creator is asked once per MenuRow, and create receives only the empty menu, not
			// the position; recycled rows keep the menu they already have.
			if (row.mMenuView == null && mMenuCreator != null) {
				SwipeMenu menu = new SwipeMenu();
				mMenuCreator.create(menu);
				row.setMenu(menu);
			}
			return row;
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return mAdapter;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return mAdapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return mAdapter.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mAdapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mAdapter.unregisterDataSetObserver(observer);
		}

		@Override
		public int getCount() {
			return mAdapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mAdapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return mAdapter.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			// View types pass through unchanged, so a recycled MenuRow holds content of the type
			// the wrapped adapter expects for that position.
			return mAdapter.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount();
		}

		@Override
		public boolean isEmpty() {
			return mAdapter.isEmpty();
		}
	}
}
