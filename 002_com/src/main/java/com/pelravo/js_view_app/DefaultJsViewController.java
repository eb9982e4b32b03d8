/*
 * Stores the parent it was built with and adds no behaviour, because JSViewController declares no
 * methods to implement.
 */
package com.pelravo.js_view_app;

import com.pelravo.js_view_app.view.JSViewParent;

/**
 * The controller bound to the parent when the host sets none.
 */
public class DefaultJsViewController implements JSViewController {
    private final JSViewParent mJSViewParent;

    public DefaultJsViewController(JSViewParent parent) {
        mJSViewParent = parent;
    }
}
