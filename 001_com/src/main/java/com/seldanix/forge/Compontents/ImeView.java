/*
 * Provides a focusable FrameLayout that acts as the Android text-editor target for the canvas
 * keyboard. Editor checks, input connection creation and configuration changes are handed to an
 * ImeAdapter built in the constructor. That adapter's view delegate returns this view and declines
 * context menu actions. updateImeState sets the callback on the adapter, then the input type and
 * visibility, then the text, selection and composition.
 */
package com.seldanix.forge.Compontents;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;

import java.util.concurrent.Executor;

import jsv.layout.ImeAdapter;
import jsv.layout.InputMethodManagerWrapper;

public class ImeView extends FrameLayout implements Executor {
    public int attachId = -1;
    private ImeAdapter imeAdapter;
    private Context context;

    public ImeView(Context context, int id) {
        this(context, (AttributeSet) null, id);
    }

    /**
     * Reads this.context, so the constructor must set that field before calling this method.
     */
    private ImeAdapter createImeAdapter() {
        return new ImeAdapter(new InputMethodManagerWrapper(this.context), new ImeAdapter.ViewDelegate() {
            @Override
            public boolean performContextMenuAction(int id) {
                return false;
            }
            @Override
            public void onImeEvent() {
            }
            @Override
            public View getView() {
                return ImeView.this;
            }
            @Override
            public ResultReceiver getResultReceiver() {
                // A new receiver is built on each call. new Handler() binds it to the looper of
                // the thread that calls getResultReceiver, and any result is only logged.
                return new ResultReceiver(new Handler()) {
                    @Override
                    public void onReceiveResult(int resultCode, Bundle resultData) {
                        Log.d("ImeView", "resultCode:" + resultCode);
                    }
                };
            }
        });
    }

    @Override
    public void execute(Runnable runnable) {
        Log.d("ImeView", "execute()");
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Relies on imeAdapter having been set in the constructor; both constructors reach that
        // assignment.
        return this.imeAdapter.isTextEditor();
    }

    @Override
    protected void onConfigurationChanged(Configuration configuration) {
        try {
            Log.d("ImeView", "onConfigurationChanged");
            this.imeAdapter.onConfigurationChanged(configuration);
            this.requestLayout();
        } finally {
            Log.d("ImeView", "onConfigurationChanged");
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo info) {
        return this.imeAdapter.onCreateInputConnection(info);
    }

    public ImeView(Context context, AttributeSet attrs, int id) {
        super(context, attrs);
        // attachId holds -1 only until here; afterwards it keeps the id passed by the caller.
        this.attachId = id;
        this.context = context;
        this.imeAdapter = this.createImeAdapter();
        // Focusable in touch mode so the view can take focus and be asked for an input connection.
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        Log.i("ImeView", "ImeView ============================= ");
    }

    public void updateImeState(int id, int inputType, int inputFlags, String content, int selectionStart, int selectionEnd, int compositionStart, int compositionEnd, boolean show, boolean reset, ImeAdapter.ImeCallback cb) {
        try {
            // The three adapter calls run in this order on every update, and the finally block
            // logs even if one of them throws.
            this.imeAdapter.setCallback(id, cb);
            this.imeAdapter.updateInputType(inputType, inputFlags, show);
            this.imeAdapter.updateState(content, selectionStart, selectionEnd, compositionStart, compositionEnd, reset);
        } finally {
            Log.d("ImeView", "ContentViewCore.updateImeAdapter");
        }

    }

}
