/*
 * Plays a video whose URL comes in the fragment arguments, using a VideoView with a standard
 * MediaController. A loading view stays visible until the player reports it is prepared.
 * initDataset reads the URL and sets up playback, after which onResume starts the video and
 * onPause pauses it.
 */
package com.selbero.azimov.fragments;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.selbero.azimov.R;

public class VideoPlayer_F extends Azimov_F {
    final static String TAG = VideoPlayer_F.class.getSimpleName();

    private VideoView mVideoView;

    private String mVideoUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.videoplayer,  container, false);
    }

    @Override
    protected void initDataset(Bundle savedInstanceState) {
        mVideoView = (VideoView) getView().findViewById(R.id.surface_view);
        Bundle b = getArguments();
        // The key is a string literal, so a caller must store the URL under exactly this text for
        // it to be found.
        if (b != null && b.containsKey("com.selbero.azimov.model.Constants.KEY_URL")) {
            mVideoUrl = b.getString("com.selbero.azimov.model.Constants.KEY_URL");
        }

        playVideo();
    }

    protected void playVideo() {
        Uri source = Uri.parse(mVideoUrl);
        MediaController mc = new MediaController(mVideoView.getContext());
        // Anchoring the controller to the VideoView places its playback controls over the video.
        mc.setAnchorView(mVideoView);
        mVideoView.setMediaController(mc);
        mVideoView.setVideoURI(source); // source may be a HTTP URL or a local file
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Preparation is finished here, so the loading view set visible at the end of
                // playVideo is hidden.
                toggleLoadingView(false);
            }
        });
        mVideoView.requestFocus();

        // Shown only after the prepared listener is installed; the listener hides it again.
        toggleLoadingView(true);
    }

    private void toggleLoadingView(boolean show) {
        // Relies on the fragment's view existing, so it must only be called after onCreateView.
        getView().findViewById(R.id.loading).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        mVideoView.start();

    }

    @Override
    public void onPause() {
        super.onPause();
        mVideoView.pause();

    }
}
