/*
 * Wraps AudioManager's focus calls for both the AudioFocusRequest API from API 26 and the older
 * stream-based one, and turns focus changes into AudioService's two focus callbacks. The helper is
 * itself the listener in both paths, so the old-API abandon works only with this same object.
 */
package com.mivorio.dev614087.app981877;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks the system for audio focus on behalf of AudioService and passes focus changes on to it.
 * Ducking is passed on too, since focus requests that set willPauseWhenDucked get no automatic
 * ducking.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

	private final AudioManager audioManager;
	private final AudioService service;

	AudioFocusHelper(Context context, AudioService service) {
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.service = service;
	}

	/** API 26 and later. True when focus is granted now. */
	boolean requestFocus(AudioFocusRequest request) {
		return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	/** Before API 26: lasting focus on the stream. True when granted. */
	@SuppressWarnings("deprecation")
	boolean requestFocus(int streamType) {
		return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean abandonFocus(AudioFocusRequest request) {
		return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@SuppressWarnings("deprecation")
	boolean abandonFocus() {
		// Abandons by listener, so it releases only the focus that requestFocus(int) took with
		// this object.
		return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				service.onGainedAudioFocus();
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				// Arguments are canDuck then transientLoss. A duckable loss is transient,
				// LOSS_TRANSIENT may resume later, and a full LOSS never resumes.
				service.onLostAudioFocus(true, true);
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				service.onLostAudioFocus(false, true);
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				service.onLostAudioFocus(false, false);
				break;
			// Other values, such as the transient gain kinds, are ignored.
			default:
				break;
		}
	}
}
