package app.audio;

import android.media.AudioManager;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

	/**
	 * Single shared instance, so requesting and abandoning focus can pass the same object.
	 */
	public static final AudioFocusListener INSTANCE = new AudioFocusListener();

	@Override
	public final void onAudioFocusChange(int focusChange) {
		// Focus changes are ignored; only the controller's state is read
		int focusState = AudioController.INSTANCE.focusState;
	}
}
