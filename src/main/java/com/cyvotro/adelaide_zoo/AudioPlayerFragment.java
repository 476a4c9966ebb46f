/*
 * Streams one audio file from a URL given in the arguments and drives custom play, pause and
 * seek-bar controls for it. No player exists until the first play tap, which builds one in
 * loadAudio. The player's state callbacks then size the seek bar to the track's duration and start
 * a Runnable that moves the bar every 100 ms. Play and pause taps swap which of the two buttons is
 * visible, and dragging the bar seeks the player. The player is released and set to null in
 * onPause and onStop, so the next play tap builds a new one.
 */
package com.cyvotro.adelaide_zoo;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

public class AudioPlayerFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, Player.EventListener {

    private static final String TAG = "CaptureEditAudio";

    protected ImageView buttonControllerPlay, buttonControllerPause;
    private String audioUrl;

    SimpleExoPlayer player = null;
    private SeekBar seekBar;
    private ProgressBar audioProgress;

    /**
     * Created when the field is initialised, so posted runnables run on the thread that built the
     * fragment; the seek-bar updater is posted here.
     */
    private Handler handler = new Handler();

    /**
     * Both hold milliseconds as reported by the player; finalTime is set only when the player
     * reaches the ready state.
     */
    private double startTime = 0;
    private double finalTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.audio_player_layout,
                        container, false);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            audioUrl = bundle.getString("audioUrl");
        }

        buttonControllerPlay = (ImageView) rootView.findViewById(R.id.buttonControllerPlay);
        buttonControllerPlay.setOnClickListener(this);

        buttonControllerPause = (ImageView) rootView.findViewById(R.id.buttonControllerPause);
        // Starts hidden so that only play shows until playback begins.
        buttonControllerPause.setVisibility(View.INVISIBLE);
        buttonControllerPause.setOnClickListener(this);

        seekBar = (SeekBar) rootView.findViewById(R.id.seekBar);
        seekBar.setProgress(0);
        seekBar.setOnSeekBarChangeListener(this);

        audioProgress = (ProgressBar) rootView.findViewById(R.id.progressAudio);
        // Hidden until the player reports buffering.
        audioProgress.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.buttonControllerPause:
                if (player != null) {
                    player.setPlayWhenReady(false);
                }

                buttonControllerPlay.setVisibility(View.VISIBLE);
                buttonControllerPause.setVisibility(View.INVISIBLE);

                break;

            case R.id.buttonControllerPlay:
                // With no player yet, or after it was released on pause or stop, a new one is
                // built; it starts playing once prepared, and the ready callback then sets up the
                // bar.
                if (player == null) {
                    loadAudio();
                } else {
                    // After the end, play starts again from the beginning.
                    if (player.getPlaybackState() == Player.STATE_ENDED) player.seekTo(0);
                    player.setPlayWhenReady(true);
                    startTime = player.getCurrentPosition();
                    // Reuses the duration from the last ready state; for example, 95000 ms gives a
                    // bar from 0 to 95000 with the thumb at the current position.
                    seekBar.setMax((int) finalTime);
                    seekBar.setProgress((int) startTime);
                    // Restarts the updater, which reschedules itself every 100 ms while a player
                    // exists.
                    handler.postDelayed(UpdateAudioTime,100);
                }

                buttonControllerPlay.setVisibility(View.INVISIBLE);
                buttonControllerPause.setVisibility(View.VISIBLE);

                break;
        }
    }

    private void loadAudio() {
        // ExoPlayer helper that builds a user-agent string from the app context plus this name,
        // sent with each HTTP request.
        String userAgent = Util.getUserAgent(getActivity(), "SimpleExoPlayer");

        // Parsed as given; the data source built next uses 8000 ms connect and read timeouts and
        // follows redirects between http and https.
        Uri mp4VideoUri = Uri.parse(audioUrl);
        new DefaultBandwidthMeter();
        //Produces DataSource instances through which media data is loaded.
        DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory(userAgent, null,
                8000, 8000, true);
        //The MediaSource represents the media to be played.
        ProgressiveMediaSource audioSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(mp4VideoUri);

        //Here we can apply filters on media.
        DefaultTrackSelector trackSelector = new DefaultTrackSelector();

        //Create the player
        player = new SimpleExoPlayer.Builder(getActivity()).setTrackSelector(trackSelector).build();
        // Registers this fragment so onPlayerStateChanged receives the buffering, ready and ended
        // transitions.
        player.addListener(this);
        //Prepare the player with the source.
        player.prepare(audioSource);
        // Playback begins as soon as preparation reaches the ready state, without another tap.
        player.setPlayWhenReady(true);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                // Shows the spinner while the player waits for data; the ready state hides it
                // again.
                audioProgress.setVisibility(View.VISIBLE);
                break;
            case Player.STATE_ENDED:
                // Stops the updater, resets the bar and shows play again, so the next play tap
                // seeks to 0 before resuming.
                handler.removeCallbacks(UpdateAudioTime);

                buttonControllerPlay.setVisibility(View.VISIBLE);
                buttonControllerPause.setVisibility(View.GONE);

                seekBar.setProgress(0);

                break;
            case  Player.STATE_READY:
                audioProgress.setVisibility(View.GONE);

                // getDuration gives milliseconds, used directly as the bar maximum, so bar
                // progress and player positions share units and seekTo can take the progress value
                // unchanged.
                finalTime = player.getDuration();
                startTime = player.getCurrentPosition();
                seekBar.setMax((int) finalTime);
                seekBar.setProgress((int) startTime);
                handler.postDelayed(UpdateAudioTime,100);
                break;
            case  Player.STATE_IDLE:

                break;
            default:
                break;
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {

    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onPause() {
        super.onPause();

        // Setting the field to null is what makes the next play tap build a new player and stops
        // the updater from rescheduling.
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // When onPause has already run, the field is null here and the check skips a second
        // release.
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    /**
     * Keeps the bar in step with playback every 100 ms; once player is null it returns without
     * rescheduling, which ends the loop after a release.
     */
    private Runnable UpdateAudioTime = new Runnable() {
        public void run() {
            if (player != null) {
                startTime = player.getCurrentPosition();
                seekBar.setProgress((int) startTime);
                handler.postDelayed(this, 100);
            }

        }
    };

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek, so the updater's own setProgress calls do not feed back into
        // seekTo.
        if (fromUser) {
            if (player != null) {
                player.seekTo(progress);
                seekBar.setProgress(progress);
            } else {
                // With no player there is nothing to seek, so the thumb snaps back to the start.
                seekBar.setProgress(0);
            }

        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
