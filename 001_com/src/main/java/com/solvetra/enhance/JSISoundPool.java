/*
 * Bridges JavaScript sound calls to a SoundPoolWrapper. onPlatformCreate builds the pool on the
 * main thread and adopts the pool's own handler as workHandler. Stream controls are posted there
 * and run under poolLock, doing nothing once the pool is released. load resolves a path on its own
 * thread, downloading http sources into a cache directory first. It then records the JS callback
 * in pendingLoads under the new sound id, or reports -1 at once on failure. play reserves a stream
 * id synchronously so it can return it, then plays on the work handler.
 */
package com.solvetra.enhance;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.solvetra.jsi.AbstractLayer.AbstractLayer;
import com.solvetra.jsi.JSIExtra.JSIExtraAdvance;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import jsv.layout.DownloadManagerProxy;
import jsv.layout.FileDownloader;
import jsv.layout.SoundPoolWrapper;

public class JSISoundPool extends JSIExtraAdvance {
    private JSIEnhanceContext context = null;
    private DownloadManagerProxy resources;
    private SoundPoolWrapper soundPool;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only inside the task posted by onPlatformCreate; every control method needs that task to
     * have run first.
     */
    private Handler workHandler;
    // 维护一个listener表用来存储加载结果
    Map<Integer, AbstractLayer.Extra.Function> pendingLoads = new HashMap<Integer, AbstractLayer.Extra.Function>();
    Object pendingLock = new Object();
    /**
     * Guards soundPool, which release sets to null; every posted task checks it under this lock.
     */
    private Object poolLock = new Object();

    @JavascriptInterface
    public void autoPause() {
        workHandler.post(() -> {
            synchronized (poolLock) {
                if (soundPool == null) {
                    return;
                }
                soundPool.autoPause();
            }
        });
    }

    @JavascriptInterface
    public void autoResume() {
        workHandler.post(() -> {
            synchronized (poolLock) {
                if (soundPool == null) {
                    return;
                }
                soundPool.autoResume();
            }
        });
    }

    @JavascriptInterface
    public void load(String path, String cacheDir, int priority, AbstractLayer.Extra.Function callback) {
        // Going through the main queue first keeps the load behind the pool creation posted by
        // onPlatformCreate. The slow download and load then run on a fresh thread.
        mainHandler.post(() -> {
            Thread handlerThread = new Thread(() -> {
                // Failures report -1 as both callback arguments.
                Integer failed = -1;
                int soundId = -1;
                if (path == null || path.trim().isEmpty()) {
                    Log.e("JSISoundPool", "source path is empty");
                    if (callback != null) {
                        invokeFunction(true, callback, failed, failed);
                    }
                    return;
                }
                Log.d("JSISoundPool", "load " + path + " " + priority);
                String localPath = path;
                // Matches any path starting with http, including https.
                if (path.indexOf("http") == 0) {
                    // download file first
                    File file = downloadFile(path, cacheDir);
                    // One retry when the first download returns no file.
                    if (file == null) {
                        Log.d("JSISoundPool", "retry download " + path);
                        file = downloadFile(path, cacheDir);
                    }
                    if (file != null) {
                        localPath = file.getAbsolutePath();
                    } else {
                        // An empty path marks a failed download and skips loading.
                        localPath = "";
                    }
                }
                if (!localPath.isEmpty()) {
                    synchronized (poolLock) {
                        if (soundPool != null) {
                            // If the pool was released meanwhile, soundId stays -1 and the load
                            // counts as failed.
                            soundId = soundPool.load(localPath, priority);
                            Log.d("JSISoundPool", "load sound. soundId=" + soundId + " " + localPath);
                        }
                    }
                }
                if (callback != null) {
                    // On success the callback waits in pendingLoads keyed by sound id; the
                    // load-complete listener set in onPlatformCreate receives this instance.
                    if (soundId != -1) {
                        synchronized (pendingLock) {
                            pendingLoads.put(soundId, callback);
                        }
                    } else {
                        Log.e("JSISoundPool", "source load failed." + path);
                        invokeFunction(true, callback, failed, failed);
                    }
                }
            });
            handlerThread.start();
        });
    }

    @JavascriptInterface
    @Override
    public void onPlatformCreate(Object... argv) {
        super.onPlatformCreate(argv);
        mainHandler.post(() -> {
            JSIEnhanceContext context = (JSIEnhanceContext)argv[0];
            this.context = context;
            this.resources = context.getBridge();
            // argv[1] is the maximum number of simultaneous streams and must be an Integer.
            int maxStreams = (Integer)argv[1];
            Log.d("JSISoundPool", "onPlatformCreate count=" + maxStreams);
            soundPool = new SoundPoolWrapper(maxStreams, 3, 0);
            workHandler = soundPool.getHandler();

            soundPool.setOnLoadCompleteListener(new SoundPoolLoadListener(this));
        });
        // Runs immediately on the calling thread, before the posted setup.
        Log.d("JSISoundPool", "register listener " + (int)argv[1]);
    }

    @Override
    public void onPlatformDestroy() {
        Log.d("JSISoundPool", "onPlatformDestroy");
        // Release is queued, so destroy returns before the pool is freed.
        this.release();
        super.onPlatformDestroy();
    }

    @JavascriptInterface
    public void pause(int streamId) {
        workHandler.post(() -> {
            synchronized (poolLock)
            {
                if (soundPool == null) {
                    return;
                }
                soundPool.pause(streamId);
            }
        });
    }

    @JavascriptInterface
    public int play(final int soundId, float leftVolume, float rightVolume, int loop, int priority, float rate) {
        final int streamId;
        synchronized (poolLock)
        {
            if (soundPool == null) {
                return -1;
            }
            // The stream id is reserved under the lock right away, so JS gets it as the return
            // value. -1 means the pool is gone or no stream was reserved, and nothing is played.
            streamId = soundPool.reserveStream(soundId);
        }
        // do playing in work thread
        workHandler.post(() -> {
            synchronized (poolLock) {
                if (streamId != -1) {
                    soundPool.play(soundId, streamId, leftVolume, rightVolume, loop, priority, rate);
                }
            }
        });
        return streamId;
    }

    @JavascriptInterface
    public void release() {
        // Posting through workHandler and then the main thread lets controls already queued on the
        // work handler run first. The pool is then released on the main thread and set to null so
        // later tasks skip.
        workHandler.post(() -> {
        // release on the main thread after pending work is done
        mainHandler.post(() -> {
                synchronized (poolLock) {
                    if (soundPool == null) {
                        return;
                    }
                    soundPool.release();
                    soundPool = null;
                }
            });
        });
    }

    @JavascriptInterface
    public void resume(int streamId) {
        workHandler.post(() -> {
            synchronized (poolLock) {
                if (soundPool == null) {
                    return;
                }
                soundPool.resume(streamId);
            }
        });
    }

    @JavascriptInterface
    public void setLoop(int streamId, int loop) {
        workHandler.post(() -> {
            synchronized (poolLock) {
                if (soundPool == null) {
                    return;
                }
                soundPool.setLoop(streamId, loop);
            }
        });
    }

    @JavascriptInterface
    public void setPriority(int streamId, int priority) {
        workHandler.post(() -> {
            synchronized (poolLock) {
                if (soundPool == null) {
                    return;
                }
                soundPool.setPriority(streamId, priority);
            }
        });
    }

    @JavascriptInterface
    public void setRate(int streamrId, float rate) {
        workHandler.post(() -> {
            synchronized (poolLock) {
                if (soundPool == null) {
                    return;
                }
                soundPool.setRate(streamrId, rate);
            }
        });
    }

    @JavascriptInterface
    public void setVolume(int streamId, float leftVolume, float rightVolume) {
        workHandler.post(() -> {
            synchronized (poolLock) {
                if (soundPool == null) {
                    return;
                }
                soundPool.setVolume(streamId, leftVolume, rightVolume);
            }
        });
    }

    @JavascriptInterface
    public void stop(int streamId) {
        workHandler.post(() -> {
            synchronized (poolLock) {
                if (soundPool == null) {
                    return;
                }
                soundPool.stop(streamId);
            }
        });
    }

    @JavascriptInterface
    public void unload(int soundId) {
        workHandler.post(() -> {
            synchronized (poolLock) {
                if (soundPool == null) {
                    return;
                }
                soundPool.unload(soundId);
            }
        });
    }

    private File downloadFile(final String httpUrl, final String cacheDir) {
        // Downloads with the bridge taken from the context; load treats a null file as a failed
        // download.
        FileDownloader downloader = new FileDownloader(resources);
        downloader.download(httpUrl, null, cacheDir, true, 0);
        return downloader.getFile();
    }
}
