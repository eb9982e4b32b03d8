/*
 * Copies all the PCM into a static AudioTrack at construction, with the buffer sized to the data.
 * The track marks its last frame, so the completion callback runs when playback reaches the end.
 * Looping replays frames 0 up to that end. The samples are 16-bit, so one frame takes two bytes
 * per channel.
 */
package jsv.layout;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

/**
 * Plays decoded PCM with a static AudioTrack: start, pause, volume, a loop count and a completion
 * callback.
 */
public class PlayerWrapper {
    private final AudioTrack track;
    private final int frames;
    private Runnable onCompletion;

    public PlayerWrapper(AudioDecoder.DecodedAudio audio) {
        int channelMask = audio.channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        // Example: 88200 bytes of stereo PCM is 88200 / (2 * 2) = 22050 frames.
        frames = audio.pcm.length / (2 * audio.channels);
        // The buffer is at least 2 bytes, so an empty decode still asks for a nonzero buffer.
        track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
                .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(audio.sampleRate).setChannelMask(channelMask).build())
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(Math.max(audio.pcm.length, 2))
                .build();
        track.write(audio.pcm, 0, audio.pcm.length);
        // When the playback head reaches the last frame, onMarkerReached fires and runs
        // onCompletion.
        track.setNotificationMarkerPosition(frames);
        track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
            @Override
            public void onMarkerReached(AudioTrack t) {
                // The listener can be set or replaced at any time; while it is null, nobody is
                // told.
                if (onCompletion != null) {
                    onCompletion.run();
                }
            }

            @Override
            public void onPeriodicNotification(AudioTrack t) {
            }
        });
    }

    public void start() {
        track.play();
    }

    public void pause() {
        track.pause();
    }

    public void release() {
        track.release();
    }

    public void setVolume(float left, float right) {
        // AudioTrack takes a single gain here, so the louder of the two channel volumes is used
        // for both.
        track.setVolume(Math.max(left, right));
    }

    /**
     * count plays in all; -1 loops until paused. A playing track is paused for the change, as
     * loop points can't be set while it plays, and goes on playing.
     */
    public void setLoopCount(int count) {
        boolean playing = track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
        if (playing) {
            track.pause();
        }
        // Example: count 3 means one play plus 2 loops. A count of 1 or 0 gives 0 loops, a single
        // play. Any negative count gives -1, which loops endlessly.
        track.setLoopPoints(0, frames, count < 0 ? -1 : Math.max(count - 1, 0));
        if (playing) {
            track.play();
        }
    }

    public void setOnCompletionListener(Runnable listener) {
        onCompletion = listener;
    }
}
