/*
 * Plays a GIF resource with Movie, drawing it scaled to the view's bounds and requesting a redraw
 * on every animation frame while not paused. The play position is kept as milliseconds into the
 * movie and is computed from a start timestamp. Pause, play and one-shot mode all work by freezing
 * that position or shifting the timestamp.
 */
package com.caldavel.gmsupersdk.floatingview.weight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;

/**
 * 播放 GIF 资源的 View（按 View 大小缩放绘制）
 */
public class GifView extends View {
    // GIF 未给出时长时，一轮按 1 秒计
    private static final int DEFAULT_MOVIE_DURATION = 1000;

    private Movie mMovie;
    /**
     * 0 means the clock has not started; the next drawn frame sets it.
     */
    private long mMovieStart;
    private int mCurrentAnimationTime;
    private boolean mPaused;
    // true：只播放一遍，停在最后一帧
    private boolean mOnShot;

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Movie 只能画在软件画布上
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setOnShot(boolean onShot) {
        mOnShot = onShot;
    }

    /**
     * 换一张 GIF，从第一帧开始播放
     */
    public void setGifResource(int resId) {
        // If decoding fails, mMovie is null: onMeasure falls back to the default size and onDraw
        // draws nothing.
        InputStream is = getResources().openRawResource(resId);
        mMovie = Movie.decodeStream(is);
        mMovieStart = 0;
        mCurrentAnimationTime = 0;
        requestLayout();
        invalidate();
    }

    /**
     * 从暂停处继续播放
     */
    public void play() {
        if (mPaused) {
            mPaused = false;
            // Backdates the start by the frozen position so that elapsed time resumes from it,
            // e.g. a pause at 300 ms resumes at 300, not 0.
            mMovieStart = SystemClock.uptimeMillis() - mCurrentAnimationTime;
            invalidate();
        }
    }

    /**
     * Frames stop because onDraw no longer posts the next invalidate; the current frame stays
     * drawn.
     */
    public void pause() {
        mPaused = true;
    }

    public boolean isPaused() {
        return mPaused;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMovie == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        setMeasuredDimension(resolveSize(mMovie.width(), widthMeasureSpec), resolveSize(mMovie.height(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMovie == null || mMovie.width() <= 0 || mMovie.height() <= 0) {
            return;
        }
        if (!mPaused) {
            updateAnimationTime();
        }
        mMovie.setTime(mCurrentAnimationTime);
        canvas.save();
        // Scales each axis on its own, e.g. a 100x50 GIF in a 200x200 view scales by 2 and 4.
        canvas.scale((float) getWidth() / mMovie.width(), (float) getHeight() / mMovie.height());
        mMovie.draw(canvas, 0, 0);
        canvas.restore();
        if (!mPaused) {
            postInvalidateOnAnimation();
        }
    }

    private void updateAnimationTime() {
        long now = SystemClock.uptimeMillis();
        if (mMovieStart == 0) {
            mMovieStart = now;
        }
        int duration = mMovie.duration();
        if (duration == 0) {
            duration = DEFAULT_MOVIE_DURATION;
        }
        long elapsed = now - mMovieStart;
        if (mOnShot && elapsed >= duration) {
            // 播完一遍：停在最后一帧
            mCurrentAnimationTime = duration;
            mPaused = true;
        } else {
            // Loops within the movie, e.g. a duration of 800 with 1900 ms elapsed gives position
            // 300.
            mCurrentAnimationTime = (int) (elapsed % duration);
        }
    }
}
