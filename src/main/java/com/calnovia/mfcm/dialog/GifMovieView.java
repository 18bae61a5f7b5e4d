/*
 * A custom View that plays an animated GIF with android.graphics.Movie and loops it by scheduling
 * its own redraws. The movie comes from styled attributes at construction or from setMovieResource
 * or setMovie. onMeasure scales the movie to the height spec, onLayout centres it, and onDraw
 * advances the frame time and queues the next frame while playing. mMovieStart and
 * mCurrentAnimationTime are shared by updateAnimationTime and setPaused, so resuming continues
 * from the paused frame. The visibility callbacks set mVisible, which decides whether further
 * frames are scheduled.
 */
package com.calnovia.mfcm.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;

import com.calnovia.mfcm.R;

public class GifMovieView extends View {
    private Movie mMovie;
    private int mMovieResourceId;
    /**
     * Uptime in ms that maps to movie time 0; the value 0 means not started yet, and the first
     * frame then sets it.
     */
    private long mMovieStart;
    /**
     * Position in the movie in ms; updateAnimationTime keeps it within 0 to duration - 1, but
     * setMovieTime accepts any value.
     */
    private int mCurrentAnimationTime = 0;
    /**
     * mLeft and mTop are the centring offsets in view pixels; mScale is the factor chosen in
     * onMeasure.
     */
    private float mLeft, mTop, mScale;
    private int mMeasuredMovieWidth, mMeasuredMovieHeight;

    /**
     * volatile so a write from another thread is seen by the drawing code.
     */
    private volatile boolean mPaused = false;
    private boolean mVisible = true;

    /**
     * Loop length used when the movie reports a duration of 0, so the modulo in
     * updateAnimationTime never divides by zero.
     */
    private final static int DEFAULT_MOVIEW_DURATION = 1000;

    public GifMovieView(Context context) {
        this(context, null);
    }

    public GifMovieView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifMovieView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setViewAttributes(context, attrs, defStyle);
    }

    @SuppressLint("NewApi")
    private void setViewAttributes(Context context, AttributeSet attrs, int defStyle){
        try{

            // Movie is drawn on a software layer, so hardware acceleration is switched off for
            // this view from API 11.
            if (Build.VERSION.SDK_INT >= 11) {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            // Attributes are read by index: 0 is the movie resource (-1 if absent) and 1 is the
            // initial paused flag.
            final TypedArray attributeArray = context.obtainStyledAttributes(attrs,
                    R.styleable.GifMoviewView, defStyle, R.style.Widget_GifMoviewView);

            mMovieResourceId = attributeArray.getResourceId(0, -1);
            mPaused = attributeArray.getBoolean(1, false);
            attributeArray.recycle();

            if (mMovieResourceId != -1) {
                InputStream is = getResources().openRawResource(mMovieResourceId);
                try {
                    mMovie = Movie.decodeStream(is);
                } finally {
                    is.close();
                }
            }
        }catch(Exception e){

        }

    }

    /**
     * Replaces the movie and re-measures for its size. Errors are swallowed, which can leave the
     * old movie showing with the new id stored.
     */
    public void setMovieResource(int movieResId) {
        try{
            this.mMovieResourceId = movieResId;
            InputStream is = getResources().openRawResource(this.mMovieResourceId);
            try {
                mMovie = Movie.decodeStream(is);
            } finally {
                is.close();
            }
            requestLayout();
        }catch(Exception e){

        }

    }

    public void setMovie(Movie movie) {
        this.mMovie = movie;
        requestLayout();
    }

    public Movie getMovie() {
        return this.mMovie;
    }

    /**
     * While paused, this picks the frame that is shown; while playing, the next draw overwrites
     * it.
     */
    public void setMovieTime(int time) {
        this.mCurrentAnimationTime = time;
        invalidate();
    }

    public void setPaused(boolean paused) {
        this.mPaused = paused;
        if (!paused) {
            // Moves the start back by the current position so the elapsed time equals it again:
            // resuming at 700 ms continues from 700, not 0.
            this.mMovieStart = android.os.SystemClock.uptimeMillis() - mCurrentAnimationTime;
        }
        invalidate();
    }

    public boolean isPaused() {
        return this.mPaused;
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMovie != null) {
            int movieWidth = mMovie.width();
            int movieHeight= mMovie.height();

            /*
             * Scale by the available height relative to 228, never above 1
             */
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED){
                // Only the height spec drives the scale, clamped to 1. For example, a height of
                // 114 gives 0.5, so a 200x100 movie measures 100x50; a height of 300 gives 1.32,
                // clamped to 1.
                mScale = (float) MeasureSpec.getSize(heightMeasureSpec) / 228F;
                if (mScale > 1F) {
                    mScale = 1F;
                }
            } else {
                mScale = 1F;
            }

            mMeasuredMovieWidth  = (int) (movieWidth * mScale);
            mMeasuredMovieHeight = (int) (movieHeight * mScale);
            setMeasuredDimension((mMeasuredMovieWidth), mMeasuredMovieHeight);
        } else {
            // Without a movie, the view reports only its suggested minimum size.
            setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        try{
            // Centres the scaled movie: a view 300 wide with a 100-wide movie gives mLeft = 100.
            mLeft = (this.getWidth() - mMeasuredMovieWidth) / 2f;
            mTop  = (this.getHeight() - mMeasuredMovieHeight) / 2f;

            mVisible = getVisibility() == View.VISIBLE;
        }catch(Exception e){

        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        try{
            if (mMovie != null) {
                // Playing: compute the time, draw, then queue the next frame. Paused: redraw the
                // same frame without queuing.
                if (!mPaused) {
                    updateAnimationTime();
                    drawMovieFrame(canvas);
                    invalidateView();
                } else {
                    drawMovieFrame(canvas);
                }
            }
        }catch(Exception e){

        }

    }

    @SuppressLint("NewApi")
    private void invalidateView() {
        try{
            // Frames are queued only while visible, so a hidden view stops looping until a
            // visibility callback calls this again.
            if (mVisible) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Schedules the redraw for the next display frame instead of redrawing at
                    // once.
                    postInvalidateOnAnimation();
                } else {
                    invalidate();
                }
            }
        }catch(Exception e){

        }

    }

    private void updateAnimationTime() {
        try{
            long now = android.os.SystemClock.uptimeMillis();

            if (mMovieStart == 0) {
                mMovieStart = now;
            }

            int dur = mMovie.duration();

            if (dur == 0) {
                dur = DEFAULT_MOVIEW_DURATION;
            }

            // Elapsed time wrapped to the duration: 3,700 ms elapsed with a 1,500 ms movie gives
            // frame time 700.
            mCurrentAnimationTime = (int) ((now - mMovieStart) % dur);
        }catch(Exception e){

        }

    }

    private void drawMovieFrame(Canvas canvas) {
        try{
            mMovie.setTime(mCurrentAnimationTime);
            canvas.save();
            // The canvas is scaled, so offsets are divided by the scale: mLeft 100 at scale 0.5 is
            // drawn at 200 in movie units and lands at 100 on screen.
            canvas.scale(mScale, mScale);
            mMovie.draw(canvas, mLeft / mScale, mTop / mScale);
            canvas.restore();
        }catch (Exception e){

        }

    }

    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        // Turning the screen off stops frame scheduling; turning it on restarts it through
        // invalidateView.
        mVisible = screenState == SCREEN_STATE_ON;
        invalidateView();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        mVisible = visibility == VISIBLE;
        invalidateView();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        mVisible = visibility == VISIBLE;
        invalidateView();
    }
}
