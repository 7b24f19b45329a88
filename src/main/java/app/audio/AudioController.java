package app.audio;

/**
 * Holds the call audio state shared by the audio classes; AudioFocusListener reads focusState.
 */
public final class AudioController {

	public static final AudioController INSTANCE = new AudioController();

	public volatile int focusState;
}
