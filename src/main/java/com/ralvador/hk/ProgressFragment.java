package com.ralvador.hk;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A screen that shows a progress indicator until its content is ready.
 * Subclasses return super.onCreateView(), then call setContentView(root) and setContentShown(true) when the data is in.
 */
public abstract class ProgressFragment extends AbstractFragment {

	private FrameLayout mContentContainer;
	private View mProgressView;
	private TextView mEmptyView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = inflater.getContext();
		FrameLayout frame = new FrameLayout(context);
		mContentContainer = new FrameLayout(context);
		mEmptyView = new TextView(context);
		mEmptyView.setVisibility(View.GONE);
		mProgressView = new ProgressBar(context);
		frame.addView(mContentContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		frame.addView(mEmptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		frame.addView(mProgressView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// no content yet: start with the progress indicator
		setContentShown(false);
		return frame;
	}

	public void setContentView(View view) {
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		mContentContainer.removeAllViews();
		mContentContainer.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setEmptyText(int resId) {
		mEmptyView.setText(resId);
	}

	// Also called from network replies, maybe before the view exists
	public void setContentShown(boolean shown) {
		if (mContentContainer == null) {
			return;
		}
		mProgressView.setVisibility(shown ? View.GONE : View.VISIBLE);
		mContentContainer.setVisibility(shown ? View.VISIBLE : View.GONE);
	}
}
