package com.zaltador.helper.uiwidget.gifview;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows a GIF given as bytes: its first frame at once, and all frames in a loop while animating.
 */
public class GIFImageView extends ImageView {

	private Movie mMovie;
	private boolean mAnimating;
	private long mStart;

	public GIFImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBytes(byte[] bytes) {
		stopAnimation();
		mMovie = null;
		if (bytes == null || bytes.length == 0) {
			setImageDrawable(null);
			return;
		}
		setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
		try {
			Movie movie = Movie.decodeByteArray(bytes, 0, bytes.length);
			if (movie != null && movie.width() > 0 && movie.height() > 0) {
				mMovie = movie;
			}
		} catch (RuntimeException e) {
			// not decodable as an animation: the first frame stays
		}
	}

	public void startAnimation() {
		if (mMovie == null) {
			return;
		}
		mAnimating = true;
		mStart = SystemClock.uptimeMillis();
		invalidate();
	}

	public boolean isAnimating() {
		return mAnimating;
	}

	public void stopAnimation() {
		mAnimating = false;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!mAnimating || mMovie == null) {
			super.onDraw(canvas);
			return;
		}
		int duration = mMovie.duration() > 0 ? mMovie.duration() : 1000;
		mMovie.setTime((int) ((SystemClock.uptimeMillis() - mStart) % duration));
		float scale = Math.min((float) getWidth() / mMovie.width(), (float) getHeight() / mMovie.height());
		canvas.save();
		canvas.translate((getWidth() - mMovie.width() * scale) / 2, (getHeight() - mMovie.height() * scale) / 2);
		canvas.scale(scale, scale);
		mMovie.draw(canvas, 0, 0);
		canvas.restore();
		postInvalidateDelayed(50);
	}

}
