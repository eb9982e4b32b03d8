/*
 * Handles the result of a start-up hook for opening a URL in a new tab. Code 1 means the
 * MiniAppParams result is opened through the bridge item's controller.
 */
package com.pelravo.js_view_app;

import android.util.Log;

import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.util.Common;

public final class OpenInNewTabCallback implements Common.CommonResultCallback {
    public final jContentShellJBridge bridge;

    public OpenInNewTabCallback(jContentShellJBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public final void onResult(int code, Object result) {
        MiniAppParams params = (MiniAppParams)result;
        if (code == 1) {
            // Opening counts as failed when the item has no controller, and only a failed open is
            // logged.
            boolean opened = this.bridge.mJsViewItem.getJsViewController() != null && this.bridge.mJsViewItem.getJsViewController().openMiniAppInNewTab(params);
            if (!opened) {
                Log.d(jContentShellJBridge.TAG, "startUrlInNewTab:" + opened);
            }
        } else {
            // Any code other than 1 opens nothing; the code is passed with the tag to
            // io.sentry.android.core.d.t.
            io.sentry.android.core.d.t(jContentShellJBridge.TAG, "startUrlInNewTab StartUpHook: " + code);
        }

    }
}
