/*
 * Wraps a SoundPool and a worker HandlerThread whose looper backs the handler that getHandler
 * exposes. reserveStream hands out an id from a counter before anything plays. play then links
 * that id to the stream id the pool returns, but only when the pool accepted the play. The
 * per-stream calls look the id up, and stop drops the link. release frees the pool and then ends
 * the worker thread.
 */
package jsv.layout;

import android.media.SoundPool;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A SoundPool with its own work thread. A stream id is reserved before playing, so that JS gets it
 * at once; the calls then take the pool's own stream id behind it.
 */
public class SoundPoolWrapper {
    public interface OnLoadCompleteListener {
        void onLoadComplete(SoundPoolWrapper soundPool, int sampleId, int status);
    }

    private final SoundPool pool;
    private final HandlerThread thread = new HandlerThread("SoundPoolWork");
    private final Handler handler;
    /**
     * Reserved ids are unique per wrapper and count 1, 2, 3 and so on, so a reserved id is never
     * 0.
     */
    private final AtomicInteger nextStream = new AtomicInteger(1);
    /**
     * Maps a reserved id to the pool's stream id. There is an entry only for a play the pool
     * accepted.
     */
    private final Map<Integer, Integer> streams = new ConcurrentHashMap<>();

    @SuppressWarnings("deprecation")
    public SoundPoolWrapper(int maxStreams, int streamType, int quality) {
        // The thread is started first because a HandlerThread's looper exists only once the thread
        // is running.
        thread.start();
        handler = new Handler(thread.getLooper());
        pool = new SoundPool(maxStreams, streamType, quality);
    }

    public Handler getHandler() {
        return handler;
    }

    public void setOnLoadCompleteListener(OnLoadCompleteListener listener) {
        // The pool's callback is wrapped so that listeners receive this wrapper rather than the
        // raw SoundPool.
        pool.setOnLoadCompleteListener((p, sampleId, status) -> listener.onLoadComplete(this, sampleId, status));
    }

    /**
     * The sound's id, or -1 when the file isn't there.
     */
    public int load(String path, int priority) {
        // A missing or non-regular file returns -1 before the pool is asked to load it.
        if (!new File(path).isFile()) {
            return -1;
        }
        return pool.load(path, priority);
    }

    public int reserveStream(int soundId) {
        // The soundId is ignored. The id depends only on how many reservations came before.
        return nextStream.getAndIncrement();
    }

    public void play(int soundId, int streamId, float leftVolume, float rightVolume, int loop, int priority, float rate) {
        // SoundPool.play takes priority before loop, while this method's parameters give loop
        // before priority.
        int played = pool.play(soundId, leftVolume, rightVolume, priority, loop, rate);
        // The pool returns 0 when it did not start the sound. No mapping is stored then, so later
        // calls with this reserved id reach the pool with 0.
        if (played != 0) {
            streams.put(streamId, played);
        }
    }

    private int stream(int streamId) {
        Integer played = streams.get(streamId);
        // An unknown or failed reserved id becomes 0, which is never a stream id from a successful
        // play.
        return played == null ? 0 : played;
    }

    public void pause(int streamId) {
        pool.pause(stream(streamId));
    }

    public void resume(int streamId) {
        pool.resume(stream(streamId));
    }

    public void stop(int streamId) {
        pool.stop(stream(streamId));
        // The mapping is removed after the stop, so later calls with this id resolve to 0.
        streams.remove(streamId);
    }

    public void unload(int soundId) {
        pool.unload(soundId);
    }

    public void setLoop(int streamId, int loop) {
        pool.setLoop(stream(streamId), loop);
    }

    public void setPriority(int streamId, int priority) {
        pool.setPriority(stream(streamId), priority);
    }

    public void setRate(int streamId, float rate) {
        pool.setRate(stream(streamId), rate);
    }

    public void setVolume(int streamId, float leftVolume, float rightVolume) {
        pool.setVolume(stream(streamId), leftVolume, rightVolume);
    }

    public void autoPause() {
        pool.autoPause();
    }

    public void autoResume() {
        pool.autoResume();
    }

    public void release() {
        pool.release();
        // quitSafely lets messages already posted to the worker run before its looper stops.
        thread.quitSafely();
    }
}
