/*
 * Plays one raw resource at a time through a single MediaPlayer. play releases any current player
 * before creating the next one, and stop, onCompletion and onError each release it and set the
 * field to null. isComplete becomes true once playback ends or fails.
 */
package com.norledex.won.utils;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * 音效播放类，使用MediaPlayer
 */

public class AudioPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private MediaPlayer mMediaPlayer;
    private boolean isComplete = false;
    Context context = null;

    public AudioPlayer(Context context) {
        this.context = context;
    }

    public void play(int resID) {
        play(resID, false);
    }

    public void play(int resID, boolean isLooping) {
        // a sound still playing is released first; create() returns null when the resource cannot
        // be played
        stop();
        mMediaPlayer = MediaPlayer.create(context, resID);
        if (mMediaPlayer != null) {
            mMediaPlayer.setLooping(isLooping);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.start();
        }
    }

    public void stop() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public boolean isComplete() {
        return isComplete;
    }

    /**
     * Valid only while a player exists, that is, after play and before stop, completion or an
     * error.
     */
    public int getTimeDuration() {
        return mMediaPlayer.getDuration();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Not reached for a looping sound, because a looping MediaPlayer does not report
        // completion.
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.stop();
                mMediaPlayer.release();
            } catch (Exception e) {
            }
            mMediaPlayer = null;
        }
        isComplete = true;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        isComplete = true;
        // Returning false marks the error as not handled by this listener.
        return false;
    }

}
