/*
 * Wraps one android.media.MediaPlayer in a SurfaceView and tracks it with two fields:
 * mCurrentState for what the player is doing now and mTargetState for what the caller last asked
 * for. setVideoURI calls openVideo, which replaces any old player and starts an asynchronous
 * prepare. The prepared listener then applies loop, volume and any pending seek, and starts
 * playback if the target is playing. The surface callback attaches or detaches the display,
 * whichever of surface and player exists first, and the error and completion listeners move both
 * states. Volume, mute, loop and seek requests made before preparation are kept in fields and
 * applied once the player is prepared.
 */
package com.talrifen.view.videoplayer;

import static com.talrifen.view.videoplayer.TalrifenVideoView.STATE_ERROR;
import static com.talrifen.view.videoplayer.TalrifenVideoView.STATE_IDLE;
import static com.talrifen.view.videoplayer.TalrifenVideoView.STATE_PREPARING;
import static com.talrifen.view.videoplayer.TalrifenVideoView.STATE_PREPARED;
import static com.talrifen.view.videoplayer.TalrifenVideoView.STATE_PLAYING;
import static com.talrifen.view.videoplayer.TalrifenVideoView.STATE_PAUSED;
import static com.talrifen.view.videoplayer.TalrifenVideoView.STATE_PLAYBACK_COMPLETED;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * The video surface of TalrifenVideoView, playing one URI with android.media.MediaPlayer. The view
 * drives it by state: getCurrentState() answers in TalrifenVideoView's STATE_* numbering, and a target state
 * of STATE_PLAYING set before setVideoURI starts playback as soon as the video is prepared.
 */
public class TalrifenMediaPlayer extends SurfaceView {
    private static String LOG_TAG = "TalrifenMediaPlayer";

    public TalrifenVideoView mTalrifenVideoView = null;

    private long handle;
    private Uri mUri;
    private MediaPlayer mMediaPlayer = null;
    private SurfaceHolder mSurfaceHolder = null;
    /**
     * Moves from STATE_IDLE through STATE_PREPARING to STATE_PREPARED, then among STATE_PLAYING,
     * STATE_PAUSED and STATE_PLAYBACK_COMPLETED. STATE_ERROR set by the error listener stays until
     * release or stopPlayback find a player and put it back to STATE_IDLE.
     */
    private int mCurrentState = STATE_IDLE;
    /**
     * Unlike mCurrentState, this may be set while no player exists; onPrepared reads it to decide
     * whether to start.
     */
    private int mTargetState = STATE_IDLE;
    /** Position in milliseconds to go to once prepared, set by setCurrentTime before that. */
    private int mSeekWhenPrepared = 0;
    /**
     * Kept in fields so each new player gets them again in onPrepared.
     */
    private float volume = 1.0f;
    private boolean mute = false;
    private boolean loop = false;

    /**
     * Registers the surface callback, which is how mSurfaceHolder learns when a display can be
     * attached.
     */
    public TalrifenMediaPlayer(Context context) {
        super(context);
        getHolder().addCallback(mSHCallback);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    public void setHandle(long handle) {
        this.handle = handle;
    }

    public int getCurrentState() {
        return mCurrentState;
    }

    public void setTargetState(int targetState) {
        mTargetState = targetState;
    }

    /**
     * Loads the video from the start. The surface is attached whenever it exists, so loading does
     * not wait for it.
     */
    public void setVideoURI(Uri uri) {
        mUri = uri;
        // Clears the pending seek so a position asked for on the previous video does not carry
        // over to the new one.
        mSeekWhenPrepared = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    public void start() {
        // Before preparation only the target changes. Example: start() during STATE_PREPARING
        // leaves the state at PREPARING with target PLAYING, and onPrepared then calls start
        // again.
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        }
        mTargetState = STATE_PLAYING;
    }

    public void pause() {
        // On a player that is prepared, paused or completed but not playing, only the target
        // changes, which still keeps onPrepared from starting it.
        if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mCurrentState = STATE_PAUSED;
        }
        mTargetState = STATE_PAUSED;
    }

    /** Stops and releases the player. A later play loads the URI again. */
    public void stopPlayback() {
        if (mMediaPlayer != null) {
            // Uses stop and then release. Unlike release(), this also resets the target so nothing
            // starts on its own. Without a player, both states are left as they are.
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            mTargetState = STATE_IDLE;
        }
    }

    /** volume from 0.0 to 1.0, as for the Sound plugin */
    public void setVolume(float volume) {
        this.volume = volume;
        // Takes effect at once if a player exists; otherwise onPrepared applies it.
        applyVolume();
    }

    public void setMute(boolean mute) {
        this.mute = mute;
        applyVolume();
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
        // Without a player, or in error, only the field changes; onPrepared sets looping from it
        // on the next player.
        if (mMediaPlayer != null && mCurrentState != STATE_ERROR) {
            mMediaPlayer.setLooping(loop);
        }
    }

    /** seconds from the start of the video */
    public void setCurrentTime(float seconds) {
        // The cast truncates toward zero: 2.5 s gives 2500 ms, and 1.0004 s gives 1000 ms.
        int msec = (int) (seconds * 1000);
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(msec);
            mSeekWhenPrepared = 0;
        } else {
            // Held until onPrepared seeks to it; a later setVideoURI clears it.
            mSeekWhenPrepared = msec;
        }
    }

    private void applyVolume() {
        if (mMediaPlayer != null && mCurrentState != STATE_ERROR) {
            // Mute overrides volume without losing it, so setMute(false) restores the last
            // setVolume value; both channels get the same value.
            float value = mute ? 0.0f : volume;
            mMediaPlayer.setVolume(value, value);
        }
    }

    private boolean isInPlaybackState() {
        // True in STATE_PREPARED, STATE_PLAYING, STATE_PAUSED and STATE_PLAYBACK_COMPLETED, the
        // states in which MediaPlayer accepts start, pause and seekTo.
        return mMediaPlayer != null &&
                mCurrentState != STATE_ERROR &&
                mCurrentState != STATE_IDLE &&
                mCurrentState != STATE_PREPARING;
    }

    private void openVideo() {
        // Without a URI nothing is opened, and any existing player is left untouched.
        if (mUri == null) {
            return;
        }
        // The previous player is reset and released first, so at most one MediaPlayer is held.
        release();
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnPreparedListener(mPreparedListener);
            mMediaPlayer.setOnCompletionListener(mCompletionListener);
            mMediaPlayer.setOnErrorListener(mErrorListener);
            mMediaPlayer.setOnVideoSizeChangedListener(mSizeChangedListener);
            mMediaPlayer.setDataSource(getContext(), mUri);
            // If the surface does not exist yet, surfaceCreated attaches it later.
            if (mSurfaceHolder != null) {
                mMediaPlayer.setDisplay(mSurfaceHolder);
            }
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setScreenOnWhilePlaying(true);
            // prepareAsync returns at once; mPreparedListener or mErrorListener reports the
            // outcome.
            mMediaPlayer.prepareAsync();
            mCurrentState = STATE_PREPARING;
        } catch (IOException ex) {
            Log.w(LOG_TAG, "Unable to open content: " + mUri, ex);
            // Calls the error listener directly, so a URI that cannot be opened ends in
            // STATE_ERROR just like a playback error.
            mErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } catch (IllegalArgumentException ex) {
            Log.w(LOG_TAG, "Unable to open content: " + mUri, ex);
            mErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void release() {
        // Leaves mTargetState alone, so a target of playing set before setVideoURI carries over to
        // the new player.
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
        }
    }

    private final MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mp) {
            // Applies here the values set while no player existed. A pending seek of 0 is not
            // issued, since a freshly prepared player is already at the start.
            mCurrentState = STATE_PREPARED;
            mp.setLooping(loop);
            applyVolume();
            if (mSeekWhenPrepared != 0) {
                mp.seekTo(mSeekWhenPrepared);
                mSeekWhenPrepared = 0;
            }
            // start() now passes isInPlaybackState, because the state is already STATE_PREPARED.
            if (mTargetState == STATE_PLAYING) {
                start();
            }
        }
    };

    private final MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            // The target moves too, so a playing target does not linger once the video has ended.
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            mTargetState = STATE_PLAYBACK_COMPLETED;
        }
    };

    private final MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.e(LOG_TAG, "Error: " + what + "," + extra);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            // Returning true marks the error handled, so MediaPlayer does not go on to call the
            // completion listener.
            return true;
        }
    };

    private final MediaPlayer.OnVideoSizeChangedListener mSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            // A zero width or height means the size is not known yet, so the surface keeps its
            // current size.
            if (width != 0 && height != 0) {
                getHolder().setFixedSize(width, height);
                requestLayout();
            }
        }
    };

    private final SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
        public void surfaceCreated(SurfaceHolder holder) {
            // Kept for openVideo in case the player is created after the surface.
            mSurfaceHolder = holder;
            if (mMediaPlayer != null) {
                mMediaPlayer.setDisplay(holder);
            }
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            // The player stops drawing to a surface that is gone; playback state is not changed.
            mSurfaceHolder = null;
            if (mMediaPlayer != null) {
                mMediaPlayer.setDisplay(null);
            }
        }
    };

    /** The player goes with its view: once removed (close), nothing keeps playing. */
    @Override
    protected void onDetachedFromWindow() {
        // Releasing here and clearing the target mean that no pending prepare can restart playback
        // after the view is removed.
        super.onDetachedFromWindow();
        release();
        mTargetState = STATE_IDLE;
    }

}
