// Stand-in for the daimajia AndroidSwipeLayout library's com.daimajia.swipe.SwipeLayout: a row whose surface
// (last child) a drag to the left moves aside to pull out the bottom view (first child, or the one given to addDrag)
// from the right edge.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {

	// only the pull-out mode from the right edge is here
	public enum ShowMode {
		PullOut
	}

	public enum DragEdge {
		Right
	}

	private View bottomView;
	private int offset;
	private final int touchSlop;
	private float downX, downY;
	private int downOffset;
	private boolean dragging;

	public SwipeLayout(Context context) {
		this(context, null);
	}

	public SwipeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setShowMode(ShowMode mode) {
	}

	public void addDrag(DragEdge edge, View child) {
		bottomView = child;
		requestLayout();
	}

	public void close() {
		setOffset(0);
	}

	private View getBottomView() {
		return bottomView != null ? bottomView : getChildAt(0);
	}

	private View getSurfaceView() {
		return getChildAt(getChildCount() - 1);
	}

	private void setOffset(int newOffset) {
		int width = getBottomView() == null ? 0 : getBottomView().getMeasuredWidth();
		offset = Math.max(-width, Math.min(0, newOffset));
		place();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		place();
	}

	// the surface sits at offset; the bottom view follows it on the right
	private void place() {
		View surface = getSurfaceView();
		View bottom = getBottomView();
		if (surface == null || bottom == null || surface == bottom) {
			return;
		}
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		int l = getPaddingLeft(), t = getPaddingTop();
		int bw = bottom.getMeasuredWidth();
		surface.layout(l + offset, t, l + offset + w, t + h);
		int bl = l + w + offset;
		bottom.layout(bl, t, bl + bw, t + h);
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		track(ev);
		return dragging || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		track(ev);
		if (dragging) {
			setOffset(downOffset + (int) (ev.getX() - downX));
			if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
				dragging = false;
				int width = getBottomView().getMeasuredWidth();
				setOffset(-offset > width / 2 ? -width : 0);
			}
		}
		return true;
	}

	private void track(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				downOffset = offset;
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = Math.abs(ev.getX() - downX);
				if (!dragging && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
					dragging = true;
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				break;
		}
	}
}
