/*
 * Decodes a raw GIF resource into a Movie and animates it by redrawing itself: setMovieResource
 * loads the movie and restarts it, onMeasure sizes the view to the movie within the parent's
 * limits, and onDraw picks the frame from the time since the first draw, stretches it to the view
 * and schedules the next frame.
 */
package com.ralvador.hk.Utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/** Plays a GIF resource (android.graphics.Movie), scaled to the view's size. */
public class MyGifView extends View {

	private Movie mMovie;
	/**
	 * Uptime in ms of the first draw after a load; 0 means not started, so the next onDraw begins
	 * at frame zero.
	 */
	private long mMovieStart;

	public MyGifView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Movie does not draw on a hardware canvas
		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	public void setMovieResource(int resId) {
		try (InputStream in = getResources().openRawResource(resId)) {
			mMovie = Movie.decodeStream(in);
		} catch (IOException e) {
			// closing a resource stream: nothing to undo
		}
		mMovieStart = 0;
		// The movie's size drives onMeasure, so a new layout pass is needed.
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mMovie == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			setMeasuredDimension(resolveSize(mMovie.width(), widthMeasureSpec),
					resolveSize(mMovie.height(), heightMeasureSpec));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mMovie == null || mMovie.width() == 0 || mMovie.height() == 0) {
			return;
		}
		long now = SystemClock.uptimeMillis();
		if (mMovieStart == 0) {
			mMovieStart = now;
		}
		// A zero duration would divide by zero below, so a 1000 ms period is used; with 2500 ms
		// elapsed that gives time 500.
		int duration = mMovie.duration() > 0 ? mMovie.duration() : 1000;
		mMovie.setTime((int) ((now - mMovieStart) % duration));
		canvas.save();
		// Width and height scale separately, so a 100x50 movie in a 200x200 view is stretched by 2
		// and 4.
		canvas.scale((float) getWidth() / mMovie.width(), (float) getHeight() / mMovie.height());
		mMovie.draw(canvas, 0, 0);
		canvas.restore();
		postInvalidateOnAnimation();
	}
}
