/*
 * Wraps a single MediaPlayer that play(path, ...) replaces on each call: the old player is
 * released, and a new one prepares in the background, starts itself once prepared and then calls
 * the caller's listener. The other methods act on the current player. When there is no player, or
 * it was released, they do nothing, report not playing, or return position 0.
 */
package com.talneza.peiyinbao.audio;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays one media file with MediaPlayer: play(path, ...) prepares it in the background and starts
 * it once prepared.
 */
public class MsMediaPlayer {
    private MediaPlayer mPlayer;

    public void play(String path, final MediaPlayer.OnPreparedListener onPrepared,
                     MediaPlayer.OnCompletionListener onCompletion) {
        // Releasing first keeps only one player alive and stops any previous file.
        release();
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                if (onPrepared != null) {
                    onPrepared.onPrepared(mp);
                }
            }
        });
        mPlayer.setOnCompletionListener(onCompletion);
        try {
            mPlayer.setDataSource(path);
            mPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void play() {
        if (mPlayer != null) {
            mPlayer.start();
        }
    }

    public void pause() {
        if (mPlayer != null) {
            mPlayer.pause();
        }
    }

    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    public int getCurrentPosition() {
        return mPlayer != null ? mPlayer.getCurrentPosition() : 0;
    }

    public void seekTo(int ms) {
        if (mPlayer != null) {
            mPlayer.seekTo(ms);
        }
    }

    public void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
}
