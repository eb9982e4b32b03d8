/*
 * Maps each player event to the callback name its JS element listens for. toString returns that
 * name, so senders such as SoundOnlyMediaPlayer pass event.toString() as the event name rather
 * than the constant's own name.
 */
package jsv.layout;

/**
 * The events a player sends to its JS media element, by the name JS gets.
 */
public enum MediaEvent {
    EVENT_LOAD_START("onVideoLoadStart"),
    EVENT_LOAD("onVideoLoad"),
    EVENT_ERROR("onVideoError"),
    EVENT_END("onVideoEnd"),
    EVENT_STALLED("onPlaybackStalled"),
    EVENT_RESUME("onPlaybackResume"),
    EVENT_READY_FOR_DISPLAY("onReadyForDisplay"),
    EVENT_AUDIO_FOCUS_GAIN("onAudioFocusGain"),
    EVENT_AUDIO_FOCUS_LOSS("onAudioFocusLoss"),
    EVENT_EXT("onVideoExt");

    private final String jsName;

    MediaEvent(String jsName) {
        this.jsName = jsName;
    }

    @Override
    public String toString() {
        return jsName;
    }
}
