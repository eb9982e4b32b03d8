package com.pelravo.js_view_app;

/**
 * The interface for the mini app event observer.
 */
public interface MiniAppObserver {

    /**
     * The constant error code for the mini app core load failed.
     */
    int ERROR_CODE_CORE_LOAD_FAIL = -2;

    /**
     * The constant error code for the mini app failed.
     */
    int ERROR_CODE_APP_FAIL = -1;

    /**
     * The constant error code for the mini app get url failed.
     */
    int ERROR_CODE_GET_URL_ERROR = -3;

    /**
     * The constant error code for the mini app core version mismatch.
     */
    int ERROR_CODE_CORE_VERSION_MISMATCH = -4;

    /**
     * The constant error code for the system js load timeout.
     */
    int ERROR_CODE_SYSTEM_JS_LOAD_TIMEOUT = -5;

    /**
     * The constant error code for the engine js download timeout.
     */
    int ERROR_CODE_ENGINE_JS_DOWNLOAD_TIMEOUT = -6;

    /**
     * The constant error code for the engine js load timeout.
     */
    int ERROR_CODE_ENGINE_JS_LOAD_TIMEOUT = -7;

    /**
     * The constant error code for the main js download timeout.
     */
    int ERROR_CODE_MAIN_JS_DOWNLOAD_TIMEOUT = -8;

    /** The constant error code for the main js load timeout. */
    int ERROR_CODE_MAIN_JS_LOAD_TIMEOUT = -9;

    /** The mini app start failed. */
    int ERROR_CODE_APP_START_FAIL = -10;

    /** The mini app start timeout. */
    int ERROR_CODE_APP_START_TIMEOUT = -11;

    /** The invalid url. */
    int ERROR_CODE_INVALID_URL = -12;

    /**
     * Mini app start load.
     *
     * @param app the app
     */
    void onMiniAppStartLoad(MiniApp app);

    /**
     * Mini app load progress.
     *
     * @param app      the app
     * @param progress the progress
     */
    void onMiniAppLoadProgress(MiniApp app, int progress);

    /**
     * Mini app load succeeded.
     *
     * @param app the app
     */
    void onMiniAppLoadSuccess(MiniApp app);

    /**
     * Mini app load failed.
     *
     * @param app the app
     * @param code an error code
     */
    void onMiniAppLoadFail(MiniApp app, int code);

}
