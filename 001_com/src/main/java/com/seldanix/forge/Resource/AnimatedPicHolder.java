/*
 * Plays an animated image from a local or downloaded file by decoding frames into two native
 * bitmap slots in the manager's bitmap store. createResult opens the file and allocates both
 * slots, then either decodes frame 0 itself or leaves decoding to a background thread. That thread
 * asks the current LoopController for the next frame index, decodes it into the inactive slot,
 * posts a delayed swap request to the main-thread handler, and waits on lock. getCurrentBitmap,
 * called by the renderer, flips the active slot once the shown frame's duration has passed and the
 * other slot is ready, then notifies the thread. Play state, slot choice and the controller are
 * all changed under lock, by applyLoopConfig, seekTo and decodeFrameSync as well.
 */
package com.seldanix.forge.Resource;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.seldanix.forge.NativeBridge.NativeBridge;
import com.support.framesequence.FrameSequence;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import jsv.layout.ImageFormat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 动图异步资源。
 *
 * 解码线程把下一帧解码到 FrameSlot（双槽位交替使用），
 * getCurrentBitmap 按帧时长切换活动槽位并唤醒解码线程。
 *
 * 槽位状态：0=空闲 → 1=解码中 → 2=就绪 → 0（切换后重置）。
 */
public class AnimatedPicHolder extends DecoderHolder {

    public AnimatedPicHolder(
            AsyncResourceManager mgr, String url, int bitmapType,
            boolean eager, int maxConcurrent,
            AsyncResourceManager.WaterLineController callback, boolean lowPriority) {
        super(mgr, bitmapType, maxConcurrent, callback, lowPriority);
        this.url = url;
        this.eager = eager;
        // storeId is read once here, and every slot bitmap is created, cleared and removed in this
        // store.
        this.storeId = mgr.getBitmapStoreId();
    }

    // ==================== 核心解码流程 ====================

    @Override
    protected boolean prepareSource() {
        localFile = null;
        String resolvedUrl = resolveUrl(url);
        url = resolvedUrl;
        if (resolvedUrl.indexOf("file://") == 0) {
            localFile = new File(stripFilePrefix(resolvedUrl));
        } else {
            localFile = this.downloader.getCachedFile(resolvedUrl);
            if (localFile != null) {
                shouldDeleteOnExit = true;
            }
        }
        return localFile == null;
    }

    @Override
    protected LoadState createState() {
        return this.loadState = new LoadState();
    }

    /**
     * 加载逻辑：打开文件流 → 解析帧数 → 分配帧槽位 → 启动解码线程或预解码首帧。
     */
    @Override
    protected RecycleHandle createResult() {
        // Without a prepared file the load fails at once, and InstantRecycleHandle carries only
        // that success flag.
        if (this.localFile == null) {
            Log.e("APicAsyncHolder", "Error: local file not prepared");
            return new InstantRecycleHandle(false);
        }

        try {
            // The whole load runs under lock, so the decode thread, getCurrentBitmap and
            // applyLoopConfig never see a half-opened stream or unallocated slots.
            synchronized (this.lock) {
                this.sourceType = ImageFormat.detectFormat(this.localFile);

                // The opened stream is kept in fileStream, so releaseDecoder can close it later.
                // openStream returns false when no frame sequence could be read from it.
                if (!openStream(this.fileStream = new FileInputStream(this.localFile))) {
                    return new InstantRecycleHandle(false);
                }

                // A single-frame file counts as static: only slot 0 is decoded, and
                // getCurrentBitmap never swaps slots for it.
                this.staticImage = (this.frameCount = this.frameSequence.getFrameCount()) == 1;
                this.frameWidth = this.frameSequence.getWidth();
                this.frameHeight = this.frameSequence.getHeight();
                allocateFrames(this.frameWidth, this.frameHeight);
                // Slot 0 becomes active and the duration clock starts now, so the first swap can
                // come no earlier than slot 0's frame duration after load.
                this.activeSlot = 0;
                this.animStartTime = SystemClock.uptimeMillis();
                // started tells applyLoopConfig that the sequence is open, so later configs take
                // effect at once instead of being parked with playState 3.
                this.started = true;

                if (!this.staticImage) {
                    // playState 3 means a loop config arrived before loading. Its controller is
                    // now initialised with the real frame count and the format's default loop
                    // count, and the decode thread starts. Without a parked config the animation
                    // idles in state 0.
                    if (this.playState == 3) {
                        if (this.loopController != null) {
                            this.loopController.initLoop(this.frameCount,
                                    this.frameSequence.getDefaultLoopCount());
                        }
                        startDecodeThread();
                        this.playState = 1;
                        this.firstFrameFlag.set(true);
                    } else {
                        this.playState = 0;
                    }

                    // eager 模式：直接按格式默认循环配置开始播放
                    if (this.eager) {
                        // Eager mode applies loop type 0, the format's default loop count. Because
                        // started is already true, applyLoopConfig starts or wakes the decode
                        // thread, and the frames come from that thread rather than from a decode
                        // here.
                        JSONObject singleLoop = new JSONObject();
                        singleLoop.put("LT", 0);
                        applyLoopConfig(singleLoop, true);
                        return new InstantRecycleHandle(true);
                    }

                    // Without eager mode, frame 0 is decoded synchronously into the active slot so
                    // a picture exists before any loop config arrives.
                    boolean success = decodeFrame(frameSlots[activeSlot], 0, -1);
                    return new InstantRecycleHandle(success);
                }

                boolean success = decodeFrame(frameSlots[activeSlot], 0, -1);
                return new InstantRecycleHandle(success);
            }
        } catch (Exception e) {
            // Any exception here, whether opening the file, decoding or building the eager JSON
            // config, ends the load as unsuccessful.
            Log.e("APicAsyncHolder",
                    "local file error,mLocalFile:" + this.localFile.getAbsolutePath(), e);
            return new InstantRecycleHandle(false);
        }
    }

    @Override
    protected boolean downloadFile() {
        // A successful fetch replaces localFile and marks it for deletion, so decodeFrame deletes
        // it after an IOException.
        FetchResult fetchResult = new FetchResult();
        fetchToFile(this.url, null, fetchResult);
        if (fetchResult.success) {
            this.localFile = fetchResult.file;
            this.shouldDeleteOnExit = true;
            return true;
        }
        return false;
    }

    @Override
    protected void resume() {
        // Resuming frees every slot bitmap. The slots keep bitmapId 0, so applyResult would
        // count none of them.
        super.resume();
        releaseBitmaps();
        this.callback.release(0, 1);
    }

    /**
     * 按槽位字节数上报内存占用：动图计入所有已分配槽位，静态图只计首个槽位。
     */
    @Override
    protected void applyResult(RecycleHandle handle) {
        // For an animation, slots whose bitmapId is 0 have been released and are skipped. A
        // 200x100 animation with both slots live acquires 80000 bytes twice.
        if (!this.staticImage) {
            for (FrameSlot slot : this.frameSlots) {
                if (slot.bitmapId != 0) {
                    this.callback.acquire(slot.byteSize, 1);
                }
            }
            return;
        }
        this.callback.acquire(this.frameSlots[0].byteSize, 1);
    }

    @Override
    protected void setState(RequestState reqState) {
    }

    /**
     * 完整释放：停止解码线程、关闭流、回收 Bitmap。
     */
    private void releaseAll() {
        // seekTo(-1) first sets playState 2 under lock and interrupts the thread, so the thread
        // exits at its next check instead of decoding into a slot that releaseBitmaps is about to
        // remove.
        seekTo(-1);
        releaseDecoder();
        releaseBitmaps();
    }

    /**
     * 从文件重新加载：重新分配槽位、打开流并应用循环配置。
     */
    private void reloadFromFile() {
        // After releaseAll every bitmapId is 0, so fresh slots with new native bitmaps of the last
        // known size are made before anything is decoded.
        allocateFrames(this.frameWidth, this.frameHeight);
        boolean reloaded = false;

        if (this.localFile != null && this.localFile.exists()) {
            try {
                this.fileStream = new FileInputStream(this.localFile);
                // The result of openStream is not checked; reloaded only records that the file
                // could be opened.
                openStream(this.fileStream);
                reloaded = true;
            } catch (Exception e) {
                Log.e("APicAsyncHolder", "loadBackSource get fileInputStream failed", e);
            }
        }

        if (reloaded && this.staticImage) {
            // A static image only shows slot 0, so its frame is decoded there.
            this.activeSlot = 0;
            decodeFrame(this.frameSlots[0], 0, -1);
        } else if (reloaded) {
            // An animation restarts with the default-loop config. Since releaseAll left playState
            // at 2, applyLoopConfig starts a new decode thread.
            try {
                JSONObject singleLoop = new JSONObject();
                singleLoop.put("LT", 0);
                applyLoopConfig(singleLoop, true);
            } catch (Exception e) {
                // ignore
            }
        } else {
            // When the file is missing or cannot be opened, the newly allocated slot bitmaps are
            // cleared.
            for (FrameSlot slot : this.frameSlots) {
                NativeBridge.NativeBmpStoreClearBitmap(this.storeId, slot.bitmapId);
            }
        }
    }

    // ==================== 解码线程 ====================

    /**
     * 启动解码线程：把下一帧解码到非活动槽位，然后等待唤醒。
     */
    private void startDecodeThread() {
        // Any earlier thread is interrupted and unlinked first. decodeThread then names only the
        // new thread, so the identity checks below keep the old one from resetting slots or
        // playback that now belong to the new one.
        stopDecodeThread();
        this.decodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        // Each pass holds lock across the stop check, the choice of the next frame
                        // and the decode. lock.wait() releases it, and the notify in
                        // getCurrentBitmap after a swap, or in applyLoopConfig, wakes the next
                        // pass.
                        synchronized (AnimatedPicHolder.this.lock) {
                            if (AnimatedPicHolder.this.playState == 2
                                    || Thread.currentThread().isInterrupted()) {
                                Log.d("APicAsyncHolder", "animate image stop.");
                                // A thread that was replaced leaves the slots to the new one.
                                if (AnimatedPicHolder.this.decodeThread == Thread.currentThread()) {
                                    AnimatedPicHolder.this.resetFrameSlots();
                                }
                                return;
                            }

                            FrameSlot decodeSlot = AnimatedPicHolder.this.otherSlot(AnimatedPicHolder.this.activeSlot);
                            // Status 0 means the inactive slot was freed by a swap or a reset and
                            // can take the next frame. A slot still at 2 waits to be shown, so the
                            // thread only waits again.
                            if (decodeSlot.status.get() == 0) {
                                AnimatedPicHolder.this.lastFrame = AnimatedPicHolder.this.currentFrame;
                                // An exhausted controller ends the loop. With endBehavior 1 the
                                // shown frame is cleared, finishedFlag is raised for pollFinished,
                                // and a last swap is requested.
                                if (!AnimatedPicHolder.this.loopController.hasNext()) {
                                    AnimatedPicHolder.this.clearCurrentBitmap();
                                    AnimatedPicHolder.this.playState = 2;
                                    AnimatedPicHolder.this.finishedFlag.set(true);
                                    AnimatedPicHolder.this.manager.requestSwap();
                                    Log.d("APicAsyncHolder", "animate image loop done.");
                                    return;
                                }

                                AnimatedPicHolder.this.currentFrame = AnimatedPicHolder.this.loopController.advance();
                                // Consecutive frames pass currentFrame - 2 as backBuffer, and any
                                // other step passes -1. After frame 3, decoding frame 4 passes 2,
                                // while wrapping from 4 to 0 passes -1.
                                boolean incremental = AnimatedPicHolder.this.currentFrame
                                        - AnimatedPicHolder.this.lastFrame == 1;
                                int backBuffer = incremental ? AnimatedPicHolder.this.currentFrame - 2 : -1;

                                if (!AnimatedPicHolder.this.decodeFrame(decodeSlot,
                                        AnimatedPicHolder.this.currentFrame, backBuffer)) {
                                    // A failed decode stops playback like the end of the loop, but
                                    // the shown frame is left in place.
                                    AnimatedPicHolder.this.playState = 2;
                                    AnimatedPicHolder.this.finishedFlag.set(true);
                                    Log.d("APicAsyncHolder",
                                            "animate image decode failed " + AnimatedPicHolder.this.currentFrame);
                                    AnimatedPicHolder.this.manager.requestSwap();
                                    return;
                                }

                                // 按当前帧时长延迟触发 swap
                                long frameDur = AnimatedPicHolder.this.frameSlots[AnimatedPicHolder.this.activeSlot].duration;
                                long targetUptime = AnimatedPicHolder.this.animStartTime + frameDur;
                                long nowUptime = SystemClock.uptimeMillis();
                                long delay = nowUptime > targetUptime ? 0 : targetUptime - nowUptime;
                                AnimatedPicHolder.this.handler.postDelayed(AnimatedPicHolder.this.swapTask, delay + 1);
                            }

                            AnimatedPicHolder.this.lock.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    // wait() throws this when the thread is interrupted, as stopDecodeThread and
                    // destroySync do.
                    Log.d("APicAsyncHolder", "decode thread interrupted", e);
                    // Only the current thread stops playback; a replaced one leaves the new
                    // playback alone.
                    synchronized (AnimatedPicHolder.this.lock) {
                        if (AnimatedPicHolder.this.decodeThread == Thread.currentThread()) {
                            AnimatedPicHolder.this.playState = 2;
                            AnimatedPicHolder.this.resetFrameSlots();
                            AnimatedPicHolder.this.finishedFlag.set(true);
                        }
                    }
                    return;
                } catch (Exception e) {
                    Log.e("APicAsyncHolder", "decode thread error", e);
                    // Any other exception stops playback and resets the slots, whichever thread
                    // decodeThread names.
                    AnimatedPicHolder.this.playState = 2;
                    AnimatedPicHolder.this.resetFrameSlots();
                    AnimatedPicHolder.this.finishedFlag.set(true);
                }
            }
        });
        // Two levels above the draw thread, capped at the highest thread priority; for example, 5
        // gives 7.
        this.decodeThread.setPriority(Math.min(this.manager.getDrawThreadPriority() + 2, Thread.MAX_PRIORITY));
        this.decodeThread.start();
    }

    private void stopDecodeThread() {
        // Only interrupts and unlinks the thread without waiting for it; a waiting thread then
        // gets InterruptedException. destroySync joins the thread instead.
        if (this.decodeThread != null) {
            this.decodeThread.interrupt();
            this.decodeThread = null;
        }
    }

    // ==================== 帧槽位管理 ====================

    /**
     * 分配双帧槽位（当前显示 + 正在解码），各占一个 native bitmap。
     */
    private void allocateFrames(int width, int height) {
        // Both slot objects are replaced, which resets status, duration and frame index. Each
        // native bitmap takes 4 bytes per pixel, so 200x100 gives 80000 bytes per slot.
        for (int i = 0; i < this.frameSlots.length; i++) {
            this.frameSlots[i] = new FrameSlot();
            this.frameSlots[i].bitmapId = NativeBridge.NativeBmpStoreNewBitmap(
                    this.storeId, width, height, 4);
            this.frameSlots[i].byteSize = width * height * 4;
            this.frameSlots[i].duration = -1;
            this.frameSlots[i].frameIndex = -1;
            this.frameSlots[i].status.set(0);
        }
    }

    private void clearCurrentBitmap() {
        // Only endBehavior 1 blanks the active frame at the end of the loop, and the posted swap
        // request lets the blank frame be drawn.
        if (this.endBehavior == 1) {
            NativeBridge.NativeBmpStoreClearBitmap(
                    this.storeId, this.frameSlots[this.activeSlot].bitmapId);
            this.frameSlots[this.activeSlot].frameIndex = -1;
            this.handler.postDelayed(this.swapTask, 1);
        }
    }

    /** 返回给定槽位之外的另一个槽位。 */
    private FrameSlot otherSlot(int slot) {
        // There are only two slots, so any index other than 0 maps to slot 0.
        return this.frameSlots[slot == 0 ? 1 : 0];
    }

    private void resetFrameSlots() {
        // The native bitmaps are kept; both slots are only marked free and unplayed, so the decode
        // thread refills them.
        for (FrameSlot slot : this.frameSlots) {
            slot.status.set(0);
            slot.duration = -1;
            slot.frameIndex = -1;
        }
    }

    private void releaseBitmaps() {
        // Entries stay null until allocateFrames runs. Zeroing bitmapId and byteSize makes a
        // repeat call do nothing and keeps applyResult from counting the slot.
        for (FrameSlot slot : this.frameSlots) {
            if (slot != null && slot.bitmapId != 0) {
                NativeBridge.NativeBmpStoreRemoveBitmap(this.storeId, slot.bitmapId);
                slot.bitmapId = 0;
                slot.byteSize = 0;
            }
        }
    }

    // ==================== 解码操作 ====================

    private void releaseDecoder() {
        try {
            // Fields are nulled once released, so repeated calls from releaseAll, cancel and
            // destroySync skip what is gone. Failures are logged, not thrown.
            if (this.frameState != null) {
                this.frameState.a();
                this.frameState = null;
                this.frameSequence = null;
            }
            if (this.fileStream != null) {
                this.fileStream.close();
                this.fileStream = null;
            }
        } catch (Exception e) {
            Log.e("APicAsyncHolder", "release failed.", e);
        }
    }

    private boolean openStream(FileInputStream stream) {
        // On success a fresh frame state is created, and decodeFrame then uses it for every frame.
        this.frameSequence = FrameSequence.decodeStream(stream);
        if (this.frameSequence != null) {
            this.frameState = this.frameSequence.createState();
            return true;
        }
        return false;
    }

    /**
     * 解码单帧到指定槽位。
     */
    private boolean decodeFrame(FrameSlot slot, int frameIndex, int backBuffer) {
        // Negative indexes, such as -1 from an exhausted controller, are rejected before the slot
        // is touched.
        if (frameIndex < 0) {
            return false;
        }
        try {
            // Status 1 marks the slot as being decoded, so decodeFrameSync passes it over. Status
            // 2 is set only after duration and frameIndex, and getCurrentBitmap swaps only to a
            // slot at 2. After an exception the status stays 1.
            slot.status.set(1);
            long dur = this.frameState.a(frameIndex, this.storeId, slot.bitmapId, backBuffer);
            // A result of 0 or less becomes 100 ms, so every frame shows for a positive time.
            if (dur <= 0) {
                dur = 100;
            }
            slot.duration = dur;
            slot.frameIndex = frameIndex;
            slot.status.set(2);
            return true;
        } catch (Exception e) {
            Log.e("APicAsyncHolder", "decode frame " + frameIndex + " error", e);
            if (this.shouldDeleteOnExit && (e instanceof IOException)) {
                this.localFile.delete();
            }
            return false;
        }
    }

    // ==================== 公共接口 ====================

    /**
     * 播放中且当前帧时长已到、另一槽位已就绪时切换活动槽位并唤醒解码线程；
     * 已停止时重置另一槽位。返回活动槽位的 bitmap id。
     */
    public int getCurrentBitmap() {
        // For example, with animStartTime 1000, an 80 ms active frame, a call at 1085 and the
        // other slot at 2, the slots swap and the clock restarts at 1085. If the other slot is not
        // ready yet, the old frame stays shown past its duration.
        if (!this.staticImage) {
            synchronized (this.lock) {
                long nowUptime = SystemClock.uptimeMillis();
                if (this.playState == 1) {
                    // 播放中：检查间隔，通知解码线程
                    if (nowUptime - this.animStartTime >= this.frameSlots[this.activeSlot].duration
                            && otherSlot(this.activeSlot).status.get() == 2) {
                        this.animStartTime = nowUptime;
                        this.activeSlot = this.activeSlot == 0 ? 1 : 0;
                        // The previously active slot is now the inactive one. Freeing it and
                        // notifying lets the decode thread fill it with the next frame.
                        otherSlot(this.activeSlot).status.set(0);
                        this.lock.notify();
                    }
                } else if (this.playState == 2) {
                    // 播放结束：清槽位
                    FrameSlot inactive = otherSlot(this.activeSlot);
                    // The active frame stays shown, and the inactive slot is freed for a later
                    // decodeFrameSync or restart.
                    inactive.duration = -1;
                    inactive.frameIndex = -1;
                    inactive.status.set(0);
                }
            }
        } else {
            Log.d("APicAsyncHolder", "static image or stopped " + this.playState);
        }
        return this.frameSlots[this.activeSlot].bitmapId;
    }

    public boolean pollFinished() {
        // Read-and-clear: each raise of finishedFlag is reported once.
        if (this.finishedFlag.get()) {
            this.finishedFlag.set(false);
            return true;
        }
        return false;
    }

    public boolean pollFirstFrame() {
        // firstFrameFlag is raised when parked playback starts in createResult or by an async
        // applyLoopConfig, and it is reported once.
        if (this.firstFrameFlag.get()) {
            this.firstFrameFlag.set(false);
            return true;
        }
        return false;
    }

    /**
     * 跳到指定帧后停止；负数或当前帧则直接停止。
     */
    public void seekTo(int targetFrame) {
        synchronized (this.lock) {
            // Once stopped, seeking does nothing. A negative target, or the frame already current,
            // stops playback now. Any other target installs type 5 with LI [[0, target, 0]], so
            // FixedLoopController decodes only that frame, and then the thread stops and raises
            // finishedFlag.
            if (this.playState == 2) {
                return;
            }
            if (targetFrame < 0 || targetFrame == this.currentFrame) {
                this.playState = 2;
                stopDecodeThread();
                this.finishedFlag.set(true);
                this.manager.requestSwap();
            } else {
                try {
                    JSONObject loopCfg = new JSONObject();
                    loopCfg.put("LT", 5)
                            .put("LI", new JSONArray().put(
                                    new JSONArray().put(0).put(targetFrame).put(0)));
                    applyLoopConfig(loopCfg, false);
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    /**
     * visibility=0 → 释放，!=0 → 从文件重新加载。
     */
    public void onVisibilityChange(int visibility) {
        if (visibility == 0) {
            releaseAll();
        } else {
            reloadFromFile();
        }
    }

    /**
     * 同步销毁：置为停止、释放解码器并等待解码线程结束。
     */
    public void destroySync() {
        synchronized (this.lock) {
            // Set under the lock so the thread exits at its next check.
            this.playState = 2;
        }
        releaseDecoder();
        Thread thread = this.decodeThread;
        if (thread == null) {
            return;
        }
        // The interrupt wakes the thread from wait(). join then blocks until it has returned, so
        // no decode is running once this method ends.
        thread.interrupt();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Log.e("APicAsyncHolder", "syncDestroy error", e);
        }
    }

    @Override
    public void cancel() {
        // seekTo(-1) stops playback and raises finishedFlag; both flags are then cleared so no
        // stale event is polled. super.cancel marks the request cancelled and calls resume(),
        // which here also frees the slot bitmaps.
        seekTo(-1);
        releaseDecoder();
        stopDecodeThread();
        this.finishedFlag.set(false);
        this.firstFrameFlag.set(false);
        super.cancel();
    }

    /**
     * 停止解码线程，在当前线程把指定帧解码到一个未在解码中的槽位。
     * 成功返回该槽位的 bitmap id，否则返回 -1。
     */
    public int decodeFrameSync(int frameIndex) {
        // Indexes outside the frame count return -1 without stopping playback; before load,
        // frameCount is 0, so every index does.
        if (frameIndex >= 0 && frameIndex < this.frameCount) {
            // Under the lock, so a stopping decode thread can't decode or reset slots meanwhile.
            synchronized (this.lock) {
                stopDecodeThread();
                // The first slot not in status 1 becomes active, and slot 0 is used if both are
                // decoding.
                FrameSlot target = this.frameSlots[0];
                for (int i = 0; i < this.frameSlots.length; i++) {
                    FrameSlot slot = this.frameSlots[i];
                    if (slot.status.get() != 1) {
                        this.activeSlot = i;
                        target = slot;
                        break;
                    }
                }
                // Updating currentFrame means a later seekTo to this frame stops playback instead
                // of seeking again.
                this.currentFrame = frameIndex;
                if (decodeFrame(target, frameIndex, -1)) {
                    return target.bitmapId;
                }
                return -1;
            }
        }
        Log.d("APicAsyncHolder", "decodeFrameSync frame num out of range.");
        return -1;
    }

    @Override
    public boolean needsSwap() {
        // Unlike the base class, swaps keep being requested after the first one for as long as the
        // holder is not paused.
        return !this.paused;
    }

    /**
     * 应用帧循环配置（JSON）。
     */
    public void applyLoopConfig(JSONObject cfg, boolean async) {
        synchronized (this.lock) {
            // LT picks the controller. Types 0 to 2 use FrameLoopController with LI[0][0] as the
            // loop count, or -1 without LI. Type 3 uses PartLoopController over all of LI, and
            // types 4 and 5 use FixedLoopController on LI[0][1]. A malformed LI or unknown LT
            // returns with the old controller and play state, but endBehavior has already been
            // taken from ES, which defaults to 2.
            int loopType = cfg.optInt("LT", 0);
            int loopDataArray = -1;
            org.json.JSONArray loopInfo = cfg.optJSONArray("LI");
            this.endBehavior = cfg.optInt("ES", 2);

            switch (loopType) {
                case 0:
                case 1:
                case 2:
                    if (loopInfo != null) {
                        try {
                            loopDataArray = loopInfo.getJSONArray(0).getInt(0);
                        } catch (Exception e) {
                            Log.e("APicAsyncHolder", "loop info error", e);
                            return;
                        }
                    }
                    this.loopController = new FrameLoopController(loopType, loopDataArray);
                    break;
                case 3:
                    this.loopController = new PartLoopController(loopInfo);
                    break;
                case 4:
                case 5:
                    try {
                        this.loopController = new FixedLoopController(
                                loopInfo.getJSONArray(0).getInt(1));
                        // Fixed-frame configs force endBehavior 2, so the chosen frame stays shown
                        // after the loop ends.
                        this.endBehavior = 2;
                        break;
                    } catch (Exception e) {
                        Log.e("APicAsyncHolder", "loop info error", e);
                        return;
                    }
                default:
                    Log.e("APicAsyncHolder", "undefined loop type " + loopType);
                    return;
            }

            // Before load there is no frame count, so the config is parked as playState 3 and
            // createResult initialises and starts it.
            if (!this.started) {
                this.playState = 3;
            } else {
                this.loopController.initLoop(this.frameCount, this.frameSequence.getDefaultLoopCount());
                resetFrameSlots();
                // A stopped or idle animation gets a new clock and decode thread. A playing one
                // only has its thread woken, and that thread picks up the new controller and the
                // freed slots.
                if (this.playState == 2 || this.playState == 0) {
                    this.animStartTime = SystemClock.uptimeMillis();
                    startDecodeThread();
                    this.playState = 1;
                } else {
                    this.lock.notify();
                }
                if (async) {
                    this.firstFrameFlag.set(true);
                }
                this.manager.requestSwap();
            }
        }
    }

    /**
     * type: 0=取出首帧标记, 1=取出结束标记, 2=是否静态图, 3=估算占用字节数,
     * 4=帧时长已到时另一槽位已就绪的帧号（否则 -1）。
     */
    @Override
    public int query(int index, int type) {
        switch (type) {
            case 0:
                return pollFirstFrame() ? 1 : 0;
            case 1:
                return pollFinished() ? 1 : 0;
            case 2:
                return this.staticImage ? 1 : 0;
            case 3: {
                // Estimated from 4 bytes per pixel. For a 100x50 image this is 20000 bytes; an
                // animation with sourceType 4 and 10 frames gives 200000, and sourceType 5 gives
                // 60000.
                int byteSize = this.frameWidth * this.frameHeight * 4;
                if (!this.staticImage) {
                    if (this.sourceType == 4) {
                        byteSize = this.frameWidth * this.frameHeight * 4 * this.frameCount;
                    } else if (this.sourceType == 5) {
                        byteSize = this.frameWidth * this.frameHeight * 4 * 3;
                    }
                }
                return byteSize;
            }
            case 4:
                if (this.staticImage) {
                    return -1;
                }
                synchronized (this.lock) {
                    long nowUptime = SystemClock.uptimeMillis();
                    // Uses the same test as getCurrentBitmap without swapping, so a caller can
                    // learn the frame the next call will show.
                    if (this.playState == 1
                            && nowUptime - this.animStartTime >= this.frameSlots[this.activeSlot].duration) {
                        FrameSlot next = otherSlot(this.activeSlot);
                        if (next.status.get() == 2) {
                            return next.frameIndex;
                        }
                    }
                    return -1;
                }
            default:
                return -1;
        }
    }

    @Override
    public int getDuration() {
        return 0;
    }

    // ==================== 循环控制器 ====================

    /**
     * 帧循环控制抽象： advance() 返回下一帧索引，hasNext() 判断是否继续。
     */
    private abstract static class LoopController {
        int frameCount;
        /**
         * nextIndex stays -1 until initLoop sets it, so hasNext is false for a controller that has
         * not been initialised.
         */
        int currentIndex = -1;
        int nextIndex = -1;
        boolean ready = false;

        abstract void initLoop(int totalFrames, int defaultLoopCount);

        boolean hasNext() {
            return this.nextIndex != -1;
        }

        int advance() {
            // Returns the precomputed index and computes the one after at once, so hasNext already
            // tells whether another frame follows the one just returned.
            this.currentIndex = this.nextIndex;
            this.nextIndex = computeNext(this.currentIndex);
            return this.currentIndex;
        }

        protected abstract int computeNext(int currentIndex);
    }

    /**
     * 标准循环：LT=0（格式默认次数）、LT=1（无限循环）、LT=2（按参数限次循环）。
     */
    private class FrameLoopController extends LoopController {
        int loopCount;
        int loopLimit;
        int loopType = 0;

        FrameLoopController(int loopType, int loopCountParam) {
            this.loopType = loopType;
            this.loopCount = 0;
            this.loopLimit = loopCountParam;
        }

        @Override
        void initLoop(int totalFrames, int defaultLoopCount) {
            this.frameCount = totalFrames;
            // LT=0 使用格式默认循环次数，其余使用参数值
            this.loopLimit = this.loopType == 0 ? defaultLoopCount : this.loopLimit;
            this.nextIndex = 0;
            this.ready = true;
        }

        @Override
        protected int computeNext(int currentIndex) {
            if (!this.ready) {
                return -1;
            }
            switch (this.loopType) {
                case 0:
                    // 格式默认次数：loopLimit<=0 时无限循环
                    if (this.loopLimit <= 0) {
                        return (currentIndex + 1) % this.frameCount;
                    }
                    if (currentIndex == this.frameCount - 1) {
                        this.loopCount++;
                    }
                    return this.loopCount < this.loopLimit ? (currentIndex + 1) % this.frameCount : -1;
                case 1:
                    // 无限循环
                    return (currentIndex + 1) % this.frameCount;
                case 2:
                    // 限次循环：完整帧循环 loopLimit 次
                    if (currentIndex == this.frameCount - 1) {
                        this.loopCount++;
                    }
                    return this.loopCount < this.loopLimit ? (currentIndex + 1) % this.frameCount : -1;
                default:
                    return -1;
            }
        }
    }

    /**
     * 定帧：LT=4/5，只解码 LI 指定的一帧后结束。
     */
    private class FixedLoopController extends LoopController {
        int loopCount = 0;

        FixedLoopController(int count) {
            this.loopCount = count;
        }

        @Override
        void initLoop(int totalFrames, int defaultLoopCount) {
            this.frameCount = totalFrames;
            // The index from LI is returned by the first advance, and computeNext then gives -1,
            // so exactly one frame is decoded.
            this.nextIndex = this.loopCount;
        }

        @Override
        protected int computeNext(int currentIndex) {
            return -1;
        }
    }

    /**
     * 分段循环：LT=3，按 LI 数组中的分段定义循环。
     */
    private class PartLoopController extends LoopController {
        JSONArray parts;
        int partIndex = 0;
        int partStart = 0;
        int partEnd = 0;
        int partRepeat = 0;
        int repeatCounter = 0;

        PartLoopController(JSONArray partInfo) {
            if (partInfo == null) {
                Log.e("APicAsyncHolder", "PartLoopTool info is null.");
            } else {
                this.parts = partInfo;
            }
        }

        private boolean loadPart() {
            try {
                // A part is [repeat, start, end], accepted only when start < end and both are
                // below frameCount.
                JSONArray part = this.parts.getJSONArray(this.partIndex);
                this.partRepeat = part.getInt(0);
                this.partStart = part.getInt(1);
                this.partEnd = part.getInt(2);
                if (this.partStart < this.frameCount
                        && this.partEnd < this.frameCount
                        && this.partStart < this.partEnd) {
                    return true;
                }
                Log.e("APicAsyncHolder",
                        "data error, frame number out of size " + this.parts.toString());
                return false;
            } catch (Exception e) {
                Log.e("APicAsyncHolder", "get loop set error", e);
                return false;
            }
        }

        @Override
        void initLoop(int totalFrames, int defaultLoopCount) {
            this.frameCount = totalFrames;
            this.ready = loadPart();
            if (!this.ready) {
                Log.e("APicAsyncHolder",
                        "PartLoopTool init loop info error." + this.parts);
            } else {
                this.nextIndex = this.partStart;
            }
        }

        @Override
        protected int computeNext(int currentIndex) {
            if (!this.ready) {
                return -1;
            }
            // Example with 5 frames and parts [[2,0,2],[0,3,4]]: frames 0,1,2 play twice, the
            // second part is then loaded, and 3,4 repeat.
            int partCount = this.parts.length();
            if (this.partIndex >= partCount) {
                return -1;
            }
            if (currentIndex < this.partEnd) {
                return currentIndex + 1;
            }
            // A repeat of 0 or less loops this part forever, so later parts are never reached.
            if (this.partRepeat <= 0) {
                return this.partStart;
            }
            this.repeatCounter++;
            if (this.repeatCounter >= this.partRepeat) {
                this.partIndex++;
                if (this.partIndex >= partCount || !(this.ready = loadPart())) {
                    return -1;
                }
                this.repeatCounter = 0;
                return this.partStart;
            }
            return this.partStart;
        }
    }

    @Override
    public int queryInto(int what, int[] result) {
        return 0;
    }

    class InstantRecycleHandle extends AsyncResource.RecycleHandle {
        /**
         * Only the success flag is carried; recycle frees nothing, and slot bitmaps are freed by
         * releaseBitmaps.
         */
        InstantRecycleHandle(boolean instant) {
            super(instant);
        }

        @Override
        public void recycle() {
            Log.d("APicAsyncHolder", "instantRecycleResource");
        }
    }

    class LoadState extends AsyncResource.RequestState {
    }

    // ==================== 帧槽位 ====================

    /**
     * 帧槽位：存储单帧的 bitmap 引用、持续时间、帧索引和状态。
     * 双槽位交替使用，实现解码和渲染解耦。
     */
    private class FrameSlot {
        int bitmapId = 0;
        int byteSize;
        long duration;
        int frameIndex;
        AtomicInteger status = new AtomicInteger(0);
    }

    // ==================== 状态 ====================

    private LoadState loadState;
    private String url;
    private File localFile = null;
    /**
     * When set, decodeFrame deletes the file after an IOException.
     */
    private boolean shouldDeleteOnExit = false;
    private boolean eager = false;
    /**
     * swapTask runs on the main thread through this handler.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    // ==================== 解码器 ====================
    private FileInputStream fileStream = null;
    private FrameSequence frameSequence = null;
    private FrameSequence.a frameState = null;
    private int storeId;

    // ==================== 动画状态 ====================
    private long animStartTime;
    private int currentFrame = 0;
    /**
     * Compared with currentFrame to tell whether the next decode follows the previous frame
     * directly.
     */
    private int lastFrame = -1;
    private AtomicBoolean firstFrameFlag = new AtomicBoolean(false);
    private AtomicBoolean finishedFlag = new AtomicBoolean(false);
    private final Object lock = new Object();

    /** 0=未播放 1=播放中 2=已停止 3=资源就绪前已收到循环配置 */
    private int playState = 0;
    private Thread decodeThread;
    private boolean started = false;
    /**
     * Only 1 blanks the last frame when the loop ends; 2 is the default and is forced by
     * fixed-frame configs.
     */
    private int endBehavior = 2;
    private LoopController loopController;

    // ==================== 帧缓冲 ====================
    private int frameWidth = 0;
    private int frameHeight = 0;
    private int sourceType = 0;
    private FrameSlot[] frameSlots = new FrameSlot[2];
    /**
     * Index of the slot shown by getCurrentBitmap; the other slot is the one the decode thread
     * fills.
     */
    private int activeSlot = 0;
    private boolean staticImage = true;
    private int frameCount = 0;

    // ==================== handler 任务 ====================
    private Runnable swapTask = () -> manager.requestSwap();
}
