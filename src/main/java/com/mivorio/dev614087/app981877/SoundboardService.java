/*
 * Runs soundboard playback on top of AudioService by mapping soundboard action strings to the
 * inherited process* handlers in onStartCommand. A receiver registered in onCreate and removed in
 * onDestroy turns the audio-becoming-noisy broadcast into a PAUSE command. On API 26 and later,
 * audio focus uses one cached AudioFocusRequest; earlier versions use the music stream. A second
 * play while already playing restarts the clip from zero.
 */
package com.mivorio.dev614087.app981877;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // The filter only admits the noisy action, so this check mostly guards against other
            // actions arriving here.
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {

                Intent action = new Intent("com.mivorio.dev614087.app981877.soundboard.action.PAUSE", null, context, AudioService.class);
                action.putExtra("com.mivorio.dev614087.app981877.extra.IGNORE_PAUSE_IF_STOPPED", true);
                // Calls onStartCommand directly instead of sending the intent, so the pause goes
                // through the same dispatch as external commands, on the broadcast thread.
                onStartCommand(action, 0, 0);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {

        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        try {
            // Registered on the application context, and any registration failure is swallowed.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }catch(Exception e)
        {

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Exceptions are ignored here, for example the IllegalArgumentException thrown when
            // the receiver was never registered because registration failed.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        }catch(Exception e)
        {

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent is ignored. Comparing the constant to the action also makes a null or
        // unknown action fall through with no effect.
        if(intent != null) {

            String action = intent.getAction();

            if ("com.mivorio.dev614087.app981877.soundboard.action.PLAY".equals(action)) {
                processPlayRequest(intent);
            } else if ("com.mivorio.dev614087.app981877.soundboard.action.PAUSE".equals(action)) {
                processPauseRequest(true);
            } else if ("com.mivorio.dev614087.app981877.soundboard.action.SKIP".equals(action)) {
                processSkipRequest();
            } else if ("com.mivorio.dev614087.app981877.soundboard.action.STOP".equals(action)) {
                processStopRequest();
            } else if ("com.mivorio.dev614087.app981877.soundboard.action.REWIND".equals(action)) {
                processRewindRequest();
            } else if ("com.mivorio.dev614087.app981877.soundboard.action.URL".equals(action)) {
                processUrlRequest(intent);
            } else if ("com.mivorio.dev614087.app981877.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                processPauseIfPlayingRequest();
            } else if ("com.mivorio.dev614087.app981877.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                processPlayIfPausedRequest(intent);
            }
        }

        // The system does not recreate the service after killing it unless intents are still
        // pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer player) {

        // State is set to Playing before the notification text is built and the player starts.
        setPlayerState(PlayerState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    protected final void handleUrl(final String url) {

    }

    @Override
    protected final void onPlaybackPaused() {

    }

    @Override
    protected final void onPlaybackStopped() {

    }

    @Override
    protected final void onPlaybackCompleted() {

    }

    @Override
    protected final void onPlaybackReleased() {

    }

    @Override
    protected final void updateProgress(final String key, final long progress) {

    }

    @Override
    final int getServiceType() {
        return 1;
    }

    @Override
    final int getServiceMode() {
        return START_NOT_STICKY;
    }

    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev614087.app981877.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev614087.app981877.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev614087.app981877.soundboard.action.STOP";
    }

    @Override
    public final String getNextAction() {
        return "com.mivorio.dev614087.app981877.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev614087.app981877.soundboard.action.REWIND";
    }

    protected AudioFocusRequest focusRequest = null;

    @Override
    final AudioFocusRequest getAudioFocusRequest() {

        if(focusRequest == null)
        {
            // Built once and cached, so abandonAudioFocus passes the same request object that was
            // used to gain focus. With setWillPauseWhenDucked(true), the system does not lower the
            // volume itself, and audioFocusHelper gets the duck event instead.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }

        return focusRequest;
    }

    @Override
    final void requestAudioFocus() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Focus is marked FOCUSED only when not already held, a helper exists and the request
            // succeeds. Otherwise the state stays unchanged.
            if(audioFocus != AudioFocus.FOCUSED && audioFocusHelper != null && audioFocusHelper.requestFocus(getAudioFocusRequest()))
                audioFocus = AudioFocus.FOCUSED;
        }
        else if(audioFocus != AudioFocus.FOCUSED && audioFocusHelper != null && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC) )
        audioFocus = AudioFocus.FOCUSED;
    }

    @Override
    final void abandonAudioFocus() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Marks NO_FOCUS only after the helper reports a successful abandon of the held focus.
            if(audioFocus == AudioFocus.FOCUSED && audioFocusHelper != null && audioFocusHelper.abandonFocus(getAudioFocusRequest()))
                audioFocus = AudioFocus.NO_FOCUS;
        }
        else if(audioFocus == AudioFocus.FOCUSED && audioFocusHelper != null && audioFocusHelper.abandonFocus() )
        audioFocus = AudioFocus.NO_FOCUS;
    }

    @Override
    final void processPlayRequest(Intent intent) {

        // If a clip is already playing and the player can seek, it rewinds to zero before handing
        // off, so pressing play again restarts the sound.
        if(playerState == PlayerState.Playing && player != null && player.supports(Settings.Capability.SEEK_TO)) {
            player.seekTo(0);
        }

        super.processPlayRequest(intent);
    }

}
