/*
 * Decodes the first audio track of a file path or content Uri into one PCM byte array. Both public
 * entry points open a MediaExtractor and hand it to the private decode. That method picks the
 * track, feeds samples through a MediaCodec decoder until end of stream, collects every output
 * buffer and derives the duration. Failures are not thrown: they return a DecodedAudio whose
 * status names the failed step and whose other fields stay unset.
 */
package jsv.layout;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes a whole audio file to 16-bit PCM with MediaExtractor and MediaCodec.
 */
public final class AudioDecoder {
    /** The result; status 0 when decoded, -1 when unreadable, -2 without an audio track, -3 when decoding failed. */
    public static class DecodedAudio {
        public int status;
        /**
         * Derived from the PCM length, not read from the file.
         */
        public long durationMs;
        public int sampleRate;
        public int channels;
        public byte[] pcm;
    }

    public static DecodedAudio decode(String path) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
        } catch (IOException | RuntimeException e) {
            Log.w("AudioDecoder", "can't read " + path, e);
            return failed(-1);
        }
        return decode(extractor);
    }

    public static DecodedAudio decode(Context context, Uri uri) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(context, uri, null);
        } catch (IOException | RuntimeException e) {
            Log.w("AudioDecoder", "can't read " + uri, e);
            return failed(-1);
        }
        return decode(extractor);
    }

    private static DecodedAudio failed(int status) {
        DecodedAudio result = new DecodedAudio();
        result.status = status;
        return result;
    }

    private static DecodedAudio decode(MediaExtractor extractor) {
        MediaCodec codec = null;
        try {
            MediaFormat format = null;
            // Only the first track whose MIME type starts with "audio/" is decoded; all other
            // tracks are ignored.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    extractor.selectTrack(i);
                    format = f;
                    break;
                }
            }
            if (format == null) {
                return failed(-2);
            }
            DecodedAudio result = new DecodedAudio();
            // A track format without a sample rate or channel count throws here and ends as status
            // -3.
            result.sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            result.channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            while (true) {
                if (!inputDone) {
                    // Waits up to 10 ms for a free input buffer (the timeout is in microseconds);
                    // when none is free, this pass only drains output.
                    int in = codec.dequeueInputBuffer(10000);
                    if (in >= 0) {
                        int size = extractor.readSampleData(codec.getInputBuffer(in), 0);
                        // A negative size means the extractor has no samples left, so one empty
                        // buffer carrying the end-of-stream flag is queued.
                        if (size < 0) {
                            codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int out = codec.dequeueOutputBuffer(info, 10000);
                // Negative results, such as a timeout or a format change, are skipped and the loop
                // tries again.
                if (out >= 0) {
                    ByteBuffer buffer = codec.getOutputBuffer(out);
                    byte[] chunk = new byte[info.size];
                    buffer.position(info.offset);
                    buffer.get(chunk);
                    pcm.write(chunk, 0, chunk.length);
                    codec.releaseOutputBuffer(out, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        // The loop ends only when the decoder sets the end-of-stream flag on an
                        // output buffer.
                        break;
                    }
                }
            }
            result.pcm = pcm.toByteArray();
            // Divides bytes by bytes per second, at 2 bytes per sample: 176400 bytes of stereo at
            // 44100 Hz give 176400*1000/(2*2*44100) = 1000 ms. The 1000L keeps the product in
            // long.
            result.durationMs = result.pcm.length * 1000L / (2L * result.channels * result.sampleRate);
            return result;
        } catch (IOException | RuntimeException e) {
            Log.w("AudioDecoder", "decode failed", e);
            return failed(-3);
        } finally {
            // Every return from this method passes here, so the decoder and the extractor are
            // released on success and on failure.
            if (codec != null) {
                codec.release();
            }
            extractor.release();
        }
    }

    private AudioDecoder() {
    }
}
