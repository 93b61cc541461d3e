// Stand-in for the EcoGallery library's us.feras.ecogallery.EcoGallery: a horizontal row of the adapter's
// views with the selected one centred; a drag scrolls it and the item nearest the centre becomes selected.
package us.feras.ecogallery;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SpinnerAdapter;

public class EcoGallery extends EcoGalleryAdapterView<SpinnerAdapter> {

	private SpinnerAdapter adapter;
	private int selectedPosition = INVALID_POSITION;
	private int scroll;
	private float lastX;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			populate();
		}

		@Override
		public void onInvalidated() {
			populate();
		}
	};

	public EcoGallery(Context context) {
		this(context, null);
	}

	public EcoGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public SpinnerAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		selectedPosition = INVALID_POSITION;
		populate();
	}

	@Override
	public int getSelectedItemPosition() {
		return selectedPosition;
	}

	public void setSelection(int position) {
		scroll = 0;
		select(position);
		requestLayout();
	}

	private void populate() {
		removeAllViewsInLayout();
		int count = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < count; i++) {
			View child = adapter.getView(i, null, this);
			addViewInLayout(child, -1, child.getLayoutParams() != null ? child.getLayoutParams() : generateDefaultLayoutParams(), true);
		}
		select(count == 0 ? INVALID_POSITION : Math.max(0, Math.min(selectedPosition, count - 1)));
		requestLayout();
		invalidate();
	}

	private void select(int position) {
		if (position != selectedPosition) {
			selectedPosition = position;
			fireSelected(position);
		}
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			height = Math.max(height, getChildAt(i).getMeasuredHeight());
		}
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	// items side by side, the selected one centred, shifted by the drag
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int x = childLeft(i);
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
		}
	}

	private int childLeft(int position) {
		int x = getWidth() / 2 + scroll - getChildAt(selectedPosition).getMeasuredWidth() / 2;
		for (int i = Math.min(position, selectedPosition); i < Math.max(position, selectedPosition); i++) {
			x += (position > selectedPosition ? 1 : -1) * getChildAt(i).getMeasuredWidth();
		}
		return x;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastX = ev.getX();
				getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			case MotionEvent.ACTION_MOVE:
				scroll += (int) (ev.getX() - lastX);
				lastX = ev.getX();
				requestLayout();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				select(nearestToCentre());
				scroll = 0;
				requestLayout();
				return true;
		}
		return false;
	}

	private int nearestToCentre() {
		int nearest = selectedPosition;
		int best = Integer.MAX_VALUE;
		for (int i = 0; i < getChildCount(); i++) {
			int d = Math.abs(childLeft(i) + getChildAt(i).getMeasuredWidth() / 2 - getWidth() / 2);
			if (d < best) {
				best = d;
				nearest = i;
			}
		}
		return nearest;
	}
}
