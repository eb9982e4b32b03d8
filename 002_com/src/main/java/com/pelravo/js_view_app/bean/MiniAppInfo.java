package com.pelravo.js_view_app.bean;

/**
 * The app info a MiniApp holds; no member of it is read.
 */
public class MiniAppInfo {
}
