package com.pelravo.js_view_app.util.http;

/**
 * The state of one running download: paused, resumed or cancelled by its owner, read by the
 * download loop between reads.
 */
public final class DownloadTask implements JSViewHttpRequester.DownloadControl {
    private boolean mPaused;
    private boolean mCancelled;

    @Override
    public synchronized void pause() {
        mPaused = true;
    }

    @Override
    public synchronized void resume() {
        mPaused = false;
        notifyAll();
    }

    @Override
    public synchronized void cancel() {
        mCancelled = true;
        notifyAll();
    }

    /** Waits while paused; false once cancelled. */
    synchronized boolean awaitRunning() throws InterruptedException {
        while (mPaused && !mCancelled) {
            wait();
        }
        return !mCancelled;
    }
}
