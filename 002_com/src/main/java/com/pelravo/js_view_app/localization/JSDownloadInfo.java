/*
 * Holds what is known about one app's JS download: its app name, engine and base URLs, config,
 * version and local file paths. It is a plain bean; every field starts null, and each getter
 * returns whatever was last set.
 */
package com.pelravo.js_view_app.localization;

import java.util.Collection;

public class JSDownloadInfo {

    private String mAppName;
    private String mEngineUrl;
    private String mBaseUrl;
    private String mCfg;
    private String mVersion;
    /**本地路径**/
    private Collection<String> mAbsFilePathList;

    public Collection<String> getAbsFilePathList() {
        return mAbsFilePathList;
    }

    public String getAppName() {
        return mAppName;
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public String getCfg() {
        return mCfg;
    }

    public String getEngineUrl() {
        return mEngineUrl;
    }

    public String getVersion() {
        return mVersion;
    }

    /**
     * The given collection is kept as is, not copied, so later changes made by the caller show
     * through the getter.
     */
    public void setAbsFilePathList(Collection<String> absFilePathList) {
        mAbsFilePathList = absFilePathList;
    }

    public void setAppName(String appName) {
        this.mAppName = appName;
    }

    public void setBaseUrl(String baseUrl) {
        this.mBaseUrl = baseUrl;
    }

    public void setCfg(String cfg) {
        this.mCfg = cfg;
    }

    public void setEngineUrl(String engineUrl) {
        this.mEngineUrl = engineUrl;
    }

    public void setVersion(String version) {
        this.mVersion = version;
    }
}
