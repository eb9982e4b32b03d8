/*
 * Groups one request's app name, params and callback in public mutable fields.
 */
package com.pelravo.js_view_app.localization;

import com.pelravo.js_view_app.bean.MiniAppParams;

public class RequestInfo {
    public MiniAppParams miniAppParams;
    public ILocalizationCallback callback;
    public String appName;
}
