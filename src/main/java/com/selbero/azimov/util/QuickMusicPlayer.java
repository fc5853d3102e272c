/*
 * Streams one URL at a time and drives the "now playing" bar around it. play lazily creates a
 * MediaPlayer, resets it, shows the bar with its loading indicator and prepares asynchronously.
 * onPrepared then starts playback and swaps the indicator for the play/pause button. Completion,
 * errors, a failed source and the close button all end in stopMusicIfPlaying, which resets the
 * player and hides the bar. A static field holds the latest instance, so getInstance can stop the
 * one before it. onDestroy releases the player and clears that field.
 */
package com.selbero.azimov.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;

import java.io.IOException;

/**
 * Streams one music link at a time in the "now playing" bar of an activity. The bar is shown
 * while a track plays and hidden when it stops or is closed.
 */
public class QuickMusicPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /**
     * The instance most recently returned by getInstance, and null after that instance's
     * onDestroy.
     */
    private static QuickMusicPlayer sCurrent;

    private final View mNowPlayingView;
    private final View.OnClickListener mOnCloseListener;
    /**
     * Created on the first play and released and nulled in onDestroy. Until play is called the
     * play/pause click returns early.
     */
    private MediaPlayer mMediaPlayer;

    /**
     * Binds a player to this bar. A track still playing from an earlier player is stopped, so only
     * one plays at a time.
     */
    public static QuickMusicPlayer getInstance(View nowPlayingView, View.OnClickListener onCloseListener) {
        if (sCurrent != null) {
            sCurrent.stopMusicIfPlaying();
        }
        sCurrent = new QuickMusicPlayer(nowPlayingView, onCloseListener);
        return sCurrent;
    }

    private QuickMusicPlayer(View nowPlayingView, View.OnClickListener onCloseListener) {
        mNowPlayingView = nowPlayingView;
        mOnCloseListener = onCloseListener;
        mNowPlayingView.findViewById(R.id.now_playing_play_pause).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the first play, or after onDestroy, there is no player to toggle.
                if (mMediaPlayer == null) {
                    return;
                }
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                } else {
                    mMediaPlayer.start();
                }
                updatePlayPause();
            }
        });
        mNowPlayingView.findViewById(R.id.now_playing_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopMusicIfPlaying();
                if (mOnCloseListener != null) {
                    mOnCloseListener.onClick(v);
                }
            }
        });
    }

    public void play(Context context, String title, String url) {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
        }
        // Returns the player to the idle state whether it was playing, preparing or stopped, which
        // setDataSource needs before a new URL.
        mMediaPlayer.reset();
        ((TextView) mNowPlayingView.findViewById(R.id.now_playing_title)).setText(title);
        mNowPlayingView.findViewById(R.id.now_playing_loading).setVisibility(View.VISIBLE);
        mNowPlayingView.findViewById(R.id.now_playing_play_pause).setVisibility(View.GONE);
        mNowPlayingView.setVisibility(View.VISIBLE);
        try {
            mMediaPlayer.setDataSource(url);
            // Returns at once; start waits for onPrepared, and until then the loading indicator
            // stays visible.
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            Logger.e("QuickMusicPlayer", "Cannot play " + url, e);
            // Hides the bar again, since no onPrepared will follow a failed source.
            stopMusicIfPlaying();
        }
    }

    /**
     * Stops the track, if any, and hides the bar.
     */
    public void stopMusicIfPlaying() {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
        }
        mNowPlayingView.setVisibility(View.GONE);
    }

    public void onDestroy() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // Clears the static only if it still points here, so destroying an older player cannot
        // drop a newer one.
        if (sCurrent == this) {
            sCurrent = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        mNowPlayingView.findViewById(R.id.now_playing_loading).setVisibility(View.GONE);
        mNowPlayingView.findViewById(R.id.now_playing_play_pause).setVisibility(View.VISIBLE);
        updatePlayPause();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stopMusicIfPlaying();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stopMusicIfPlaying();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Reads mMediaPlayer without a null check. Its only callers are onPrepared and the play/pause
     * click after its null check.
     */
    private void updatePlayPause() {
        ((ImageView) mNowPlayingView.findViewById(R.id.now_playing_play_pause)).setImageResource(
                mMediaPlayer.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }
}
