/*
 * Base for holders that each track one image resource at a list position, with a scale level, a
 * quality value and a state object guarded by its own lock, which subclasses create and apply. The
 * static helpers build a DecodeThreads bundle: a HandlerThread whose handler creates, and later
 * shuts down, two fixed pools of two threads each, so setup, task hand-off and teardown run in
 * posting order on that one thread. runOnLoadThread and runOnDecodeThread post to that handler,
 * which passes the task on to the work pool or the decode pool. A shared quick-mode flag lets
 * loaders wait up to 1.5 s until setQuickMode(false) wakes them.
 */
package com.seldanix.forge.Resource;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.solvetra.enhance.IntValue;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 *
 * 图片持有者基类，持有单张图片信息
 */

public abstract class BaseHolder{
	protected IntValue bitmapScaler = new IntValue(0);

	protected AsyncResourceManager manager;

	AsyncResourceManager.Listener listener;

	public int position;

	class HolderState{
		public boolean cancelled = false;
		// 1 完成，2 失败，3 已取消
		public int state = 0;
	}

	public String getKey(){
		return "";
	}

	public String getUrl(){
		return null;
	}

	public abstract void load();

	public abstract int getDataSize();

	protected abstract class DecodeResult{
		boolean discard;

		DecodeResult(boolean doit){
			discard = doit;
		}

		public abstract void discard();
	}

	public static class DecodeThreads{
		HandlerThread thread = null;
		Handler handler = null;
		ExecutorService workPool;
		ExecutorService decodePool;
		ShareState share = new ShareState();

		Object lock = new Object();
		boolean quickMode = false;
		/**
		 * Returns early when the value is unchanged; only clearing the flag calls notifyAll, which
		 * releases threads blocked in waitIfQuick before their timeout.
		 */
		public void setQuickMode(boolean b){
			if(b == quickMode)
				return;

			synchronized(lock){
				quickMode = b;
				if(quickMode == false)
					lock.notifyAll();
			}
		}
		public ShareState getShare(){
			return share;
		}
	};

	/**
	 * The pool shutdown is posted rather than done inline, so it runs after any submit already
	 * queued on the handler; nulling the handler stops runOnLoadThread and runOnDecodeThread from
	 * posting more. On API 18 and later quitSafely lets the queued shutdown run first.
	 */
	public static void releaseThreads(final DecodeThreads info){
		info.handler.post(new Runnable(){
			@Override
			public void run(){
				info.workPool.shutdown();
				info.workPool = null;
				info.decodePool.shutdown();
				info.decodePool = null;
			}
		});
		info.handler = null;
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
			info.thread.quitSafely();
		else
			info.thread.quit();
	}

	/**
	 * The pools are created on the handler thread, and the queue runs posts in order, so any task
	 * posted later finds them in place.
	 */
	public static DecodeThreads createDecodeThreads(){
		final DecodeThreads threads = new DecodeThreads();
		threads.thread = new HandlerThread("DecodeThreadPool");
		threads.thread.start();
		threads.handler = new Handler(threads.thread.getLooper());
		threads.handler.post(new Runnable(){
			@Override
			public void run(){
				threads.workPool = Executors.newFixedThreadPool(2);
				threads.decodePool = Executors.newFixedThreadPool(2);
			}
		});
		return threads;
	}

	public int getQuality(){
		return quality;
	}

	// 获得holder的状态
	public int takeState(){
		synchronized(state){
			int s = state.state;
			if(s == 1){
				applyState(state);
				consumed = true;
			}
			return s;
		}
	}

	public int getLevel(){
		return bitmapScaler.get();
	}

	protected boolean isCancelled(){
		synchronized(state){
			return state.cancelled;
		}
	}

	/**
	 * Sets only this holder's field; waitIfQuick reads the shared flag in DecodeThreads instead.
	 */
	public void enableQuickMode(){
		quickMode = true;
	}

	protected void waitIfQuick(){
		// Blocks for at most 1500 ms. An interrupt is logged and swallowed, so the caller simply
		// carries on.
		synchronized(threads.lock){
			if(threads.quickMode == true){
				try{
					threads.lock.wait(1500);
				}
				catch(InterruptedException e){
					Log.e("BaseHolder", "quick mode error,", e);
				}
			}
		}
	}

	protected void disableQuickMode(){
		quickMode = false;
	}

	protected abstract HolderState createState();

	protected abstract void applyState(HolderState st);

	private DecodeThreads threads = null;
	protected int quality;
	private boolean consumed = false;
	boolean quickMode = false;

	public static Bitmap.Config getBitmapConfig(int fmt){
		// A format of 0 gives ARGB_8888, 1 gives RGB_565, and any other value falls back to
		// ARGB_8888.
		switch(fmt){
		case 0:
			return Bitmap.Config.ARGB_8888;
		case 1:
			return Bitmap.Config.RGB_565;
		}
		return Bitmap.Config.ARGB_8888;
	}

	public void setLevel(int level){
		bitmapScaler.set(level);
	}

	public void setQuality(int mQuality){
		quality = mQuality;
	}

	public static class ShareState{
		public int maxConcurrent = 2;
		public int activeCount = 0;
		public ArrayList<DecoderHolder> waiters = new ArrayList<DecoderHolder>();
		public boolean dirty = false;
		public BaseHolder chosen = null;
		public int lastSwapCount = 0;
	}

	protected HolderState state = null;

	public BaseHolder(AsyncResourceManager m, int pos, int quality, AsyncResourceManager.Listener l){
		manager = m;
		// Every holder made from the same manager shares its threads and pools.
		threads = m.getHolderShare();
		m.getContext();
		position = pos;
		// The quality argument seeds the scale level, not the quality field.
		bitmapScaler.set(quality);
		listener = l;
	}

	protected String resolvePath(String path){
		if(!path.contains("://")){
			if(path.indexOf("./") == 0){
				path = manager.getRelativePath() + "/" + path.substring(2);
			}
			else{
				path = manager.getRelativePath() + "/" + path;
			}
			if(manager.IsBaseUrlLocal()){
				path = "file://" + path;
			}
		}
		return path;
	}

	public boolean isReusable(){
		return !consumed;
	}

	public void cancel(){
		quickMode = false;
		// Sets cancelled and code 3 under the same lock that takeState and readState use, so they
		// never see one without the other.
		synchronized(state){
			state.cancelled = true;
			disableQuickMode();
			state.state = 3;
		}
	}

	/**
	 * 获得Holder of位置为position的状态
	 *
	 * @param position Holder的位置
	 * @param output   输出状态的数组，Holder的状态位于第一个槽
	 * @return 总是返回1，无意义
	 */
	public int readState(int position, int[] output){
		synchronized(state){
			// The position argument is ignored. The state is written only when the array has at
			// least two slots.
			if(output.length > 1){
				output[0] = state.state;
			}
		}
		return 1;
	}

	public int getFrameIndex(int position, int level){
		return -1;
	}

	public void runOnDecodeThread(final Runnable task){
		// Tasks are dropped once releaseThreads has nulled the handler; each task makes two hops,
		// first to the handler thread and then to the pool.
		if(threads.handler != null){
			threads.handler.post(new Runnable(){
				@Override
				public void run(){
					if(threads.decodePool != null)
						threads.decodePool.execute(task);
				}
			});
		}
	}

	public void runOnLoadThread(final Runnable task){
		if(threads.handler != null){
			threads.handler.post(new Runnable(){
				@Override
				public void run(){
					if(threads.workPool != null)
						threads.workPool.execute(task);
				}
			});
		}
	}
}
