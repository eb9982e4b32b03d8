/*
 * Reports finished sound loads to JavaScript. When a SoundPoolWrapper finishes loading a sample,
 * the listener looks up the callback its JSISoundPool stored for that sample id, calls it with the
 * id and status, and removes it, all while holding the pool's pendingLock.
 */
package com.solvetra.enhance;

import android.util.Log;

import com.solvetra.jsi.AbstractLayer.AbstractLayer;

import jsv.layout.SoundPoolWrapper;

class SoundPoolLoadListener implements SoundPoolWrapper.OnLoadCompleteListener {
    final JSISoundPool pool;

    SoundPoolLoadListener(JSISoundPool pool) {
        this.pool = pool;
    }

    @Override
    public void onLoadComplete(final SoundPoolWrapper soundPool, int sampleId, int status) {
        Log.d("JSISoundPool", "load complete "+sampleId+" "+status);
        // A sample with no pending callback is ignored. Removing the entry after the call means
        // each stored callback fires at most once.
        synchronized (pool.pendingLock) {
            if (pool.pendingLoads.containsKey(sampleId)) {
                pool.invokeFunction(true, pool.pendingLoads.get(sampleId), sampleId, status);
                pool.pendingLoads.remove(sampleId);
            }
        }
    }
}
