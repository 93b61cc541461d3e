/*
 * Turns vertical drags on a ListView into two gestures. Pulling down at the top grows a header row
 * whose height follows the finger, and pulling up at the bottom grows the footer's bottom margin.
 * onTouchEvent changes those sizes on each move. When the finger lifts, it starts a refresh or a
 * load-more if the drag went past its threshold, and calls the registered IXListViewListener. The
 * mPullRefreshing and mPullLoading flags keep each one running until the caller ends it with
 * stopRefresh or stopLoadMore. Load-more stays off until setPullLoadEnable(true).
 */
package com.ralvador.hk.tools.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvador.hk.R;

/**
 * ListView with a pull-to-refresh header row (always there, so item positions start at 1)
 * and a load-more footer row.
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/**
	 * Each pixel of finger travel changes the header height or footer margin by 1/1.8 px, so a 90
	 * px drag moves it 50 px.
	 */
	private static final float OFFSET_RATIO = 1.8f; // drag resistance
	private static final int PULL_LOAD_MORE_DELTA = 50; // px to pull up before loading more

	private IXListViewListener mListener;
	/**
	 * -1 means no last position. onTouchEvent seeds it from the first event it sees, so a gesture
	 * whose ACTION_DOWN never reached this view still gets deltas.
	 */
	private float mLastY = -1;

	private View mHeaderContent;
	private TextView mHeaderHint, mHeaderTime;
	private View mHeaderProgress;
	/**
	 * The fully open header height. The header must be dragged taller than this to arm a refresh,
	 * and a running refresh holds it at this height.
	 */
	private int mHeaderHeight;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing;

	private View mFooterContent;
	private TextView mFooterHint;
	private View mFooterProgress;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;

	public XListView(Context context) {
		this(context, null);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);

		View header = inflater.inflate(R.layout.xlistview_header, null);
		mHeaderContent = header.findViewById(R.id.xlistview_header_content);
		mHeaderHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		mHeaderProgress = header.findViewById(R.id.xlistview_header_progressbar);
		// Read from the layout params, not measured, so xlistview_header_body must declare a fixed
		// pixel height; wrap_content or match_parent would give a negative constant here.
		mHeaderHeight = header.findViewById(R.id.xlistview_header_body).getLayoutParams().height;
		// Passing false for isSelectable keeps the header row from being clicked or selected as an
		// item.
		addHeaderView(header, null, false);

		View footer = inflater.inflate(R.layout.xlistview_footer, null);
		mFooterContent = footer.findViewById(R.id.xlistview_footer_content);
		mFooterHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterProgress = footer.findViewById(R.id.xlistview_footer_progressbar);
		// The footer contents start hidden, with no click handler, until setPullLoadEnable(true)
		// shows them.
		mFooterContent.setVisibility(View.GONE);
		addFooterView(footer, null, false);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		// This only hides the contents. It is mEnablePullRefresh that stops onTouchEvent from
		// growing the header or starting a refresh.
		mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (enable) {
			// Clears any unfinished load, so the footer shows its idle hint and the next tap or
			// pull starts a new load.
			mPullLoading = false;
			mFooterContent.setVisibility(View.VISIBLE);
			showFooter(false);
			// Tapping the footer is a second way to start a load-more. The guard ignores taps
			// while a load is already running.
			mFooterContent.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!mPullLoading) {
						startLoadMore();
					}
				}
			});
		} else {
			mFooterContent.setVisibility(View.GONE);
			mFooterContent.setOnClickListener(null);
		}
	}

	/**
	 * Collapses the header to 0 and restores the idle hint. Calling it when no refresh is running
	 * does nothing.
	 */
	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			// Runs after the flag is cleared, so showHeader hides the progress bar and picks the
			// normal hint.
			showHeader(false);
			setHeaderHeight(0);
		}
	}

	/**
	 * The footer margin was already reset to 0 on release, so only the hint and progress bar
	 * change here.
	 */
	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			showFooter(false);
		}
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	private int getHeaderHeight() {
		return mHeaderContent.getLayoutParams().height;
	}

	/**
	 * Clamped at 0 so an upward drag can shrink the header but never invert it; for example, a
	 * height of 20 with a -30 step gives 0.
	 */
	private void setHeaderHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContent.getLayoutParams();
		lp.height = Math.max(0, height);
		mHeaderContent.setLayoutParams(lp);
	}

	private int getFooterMargin() {
		return ((LinearLayout.LayoutParams) mFooterContent.getLayoutParams()).bottomMargin;
	}

	/**
	 * The same clamp for the footer margin, which is how far the footer has been pulled up.
	 */
	private void setFooterMargin(int margin) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mFooterContent.getLayoutParams();
		lp.bottomMargin = Math.max(0, margin);
		mFooterContent.setLayoutParams(lp);
	}

	/**
	 * While a refresh runs, the loading hint and progress bar win. Otherwise, ready picks the
	 * release hint over the normal one.
	 */
	private void showHeader(boolean ready) {
		mHeaderProgress.setVisibility(mPullRefreshing ? View.VISIBLE : View.INVISIBLE);
		mHeaderHint.setText(mPullRefreshing ? R.string.xlistview_header_hint_loading
				: ready ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
	}

	/**
	 * While loading, the hint is hidden and only the progress bar shows. Otherwise, ready picks
	 * the release hint over the normal one.
	 */
	private void showFooter(boolean ready) {
		mFooterProgress.setVisibility(mPullLoading ? View.VISIBLE : View.INVISIBLE);
		mFooterHint.setVisibility(mPullLoading ? View.INVISIBLE : View.VISIBLE);
		mFooterHint.setText(ready ? R.string.xlistview_footer_hint_ready : R.string.xlistview_footer_hint_normal);
	}

	/**
	 * The flag is set before the listener runs, so a listener that calls stopLoadMore at once ends
	 * the load cleanly.
	 */
	private void startLoadMore() {
		mPullLoading = true;
		showFooter(false);
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastY = ev.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				// Raw screen coordinates keep the delta steady while the list moves under the
				// finger.
				float deltaY = ev.getRawY() - mLastY;
				mLastY = ev.getRawY();
				// Runs only with the first item on screen and with either a header already open or
				// a downward move. An upward move therefore shrinks an open header before the list
				// scrolls; for example, a 100 px header with a delta of -18 becomes 90 px.
				if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
						&& (getHeaderHeight() > 0 || deltaY > 0)) {
					setHeaderHeight(getHeaderHeight() + (int) (deltaY / OFFSET_RATIO));
					showHeader(getHeaderHeight() > mHeaderHeight);
					// Pins the list to its top while the header grows, so the same drag does not
					// also scroll the rows.
					setSelection(0);
				} else if (mEnablePullLoad && !mPullLoading && getLastVisiblePosition() == getCount() - 1
						&& (getFooterMargin() > 0 || deltaY < 0)) {
					// Subtracts because pulling up gives a negative delta; a delta of -90 raises
					// the margin by 50 px.
					setFooterMargin(getFooterMargin() - (int) (deltaY / OFFSET_RATIO));
					showFooter(getFooterMargin() > PULL_LOAD_MORE_DELTA);
				}
				break;
			// Every other action, such as ACTION_UP or ACTION_CANCEL, ends the gesture: mLastY is
			// cleared and any open header or footer settles.
			default:
				mLastY = -1;
				if (getHeaderHeight() > 0 && !mPullRefreshing) {
					// Released past the full height, the header locks at mHeaderHeight and a
					// refresh starts; otherwise it snaps shut. For example, with a full height of
					// 60, a release at 75 refreshes and a release at 50 closes.
					if (mEnablePullRefresh && getHeaderHeight() > mHeaderHeight) {
						mPullRefreshing = true;
						setHeaderHeight(mHeaderHeight);
						showHeader(false);
						if (mListener != null) {
							mListener.onRefresh();
						}
					} else {
						setHeaderHeight(0);
					}
				}
				if (getFooterMargin() > 0) {
					// The threshold is read before setFooterMargin(0) wipes the margin; a margin
					// of 60 loads, while 40 only snaps back.
					boolean load = getFooterMargin() > PULL_LOAD_MORE_DELTA;
					setFooterMargin(0);
					if (load) {
						startLoadMore();
					}
				}
				break;
		}
		// The event is always passed on, so the list still scrolls and handles taps.
		return super.onTouchEvent(ev);
	}
}
