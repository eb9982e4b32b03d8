package com.pelravo.js_view_app.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * What a mini app is loaded from: its URL and, for an offline package, the keys of its app.cfg.
 */
public class MiniAppParams implements Parcelable {
    private String appName;
    private String url;
    private String engineUrl;
    private String distUrl;
    private String distVersion;
    private String distBase;
    private String coreVersionRange;
    private String startupImage;
    private boolean addToHistory;
    private String startupVideo;
    private int startupDuration;

    public MiniAppParams() {
    }

    protected MiniAppParams(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator<MiniAppParams> CREATOR = new Creator<MiniAppParams>() {
        @Override
        public MiniAppParams createFromParcel(Parcel in) {
            return new MiniAppParams(in);
        }

        @Override
        public MiniAppParams[] newArray(int size) {
            return new MiniAppParams[size];
        }
    };

    public void readFromParcel(Parcel in) {
        appName = in.readString();
        url = in.readString();
        engineUrl = in.readString();
        distUrl = in.readString();
        distVersion = in.readString();
        distBase = in.readString();
        coreVersionRange = in.readString();
        startupImage = in.readString();
        addToHistory = in.readInt() != 0;
        startupVideo = in.readString();
        startupDuration = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appName);
        dest.writeString(url);
        dest.writeString(engineUrl);
        dest.writeString(distUrl);
        dest.writeString(distVersion);
        dest.writeString(distBase);
        dest.writeString(coreVersionRange);
        dest.writeString(startupImage);
        dest.writeInt(addToHistory ? 1 : 0);
        dest.writeString(startupVideo);
        dest.writeInt(startupDuration);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fills params from the keys of an app.cfg (the ones JSLocalizationUtil writes).
     */
    public static void parseJsvConfig(MiniAppParams params, JSONObject cfg) {
        params.appName = cfg.optString("APP_NAME", params.appName);
        params.url = cfg.optString("URL", params.url);
        params.engineUrl = cfg.optString("ENGINE", params.engineUrl);
        params.distUrl = cfg.optString("DIST_URL", params.distUrl);
        params.distVersion = cfg.optString("DIST_VERSION", params.distVersion);
        params.distBase = cfg.optString("DIST_BASE", params.distBase);
        params.coreVersionRange = cfg.optString("COREVERSIONRANGE", params.coreVersionRange);
        params.startupImage = cfg.optString("STARTIMG", params.startupImage);
        params.addToHistory = cfg.optBoolean("ADDHISTORY", params.addToHistory);
        params.startupVideo = cfg.optString("STARTVIDEO", params.startupVideo);
        params.startupDuration = cfg.optInt("STARTDURATION", params.startupDuration);
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getEngineUrl() {
        return engineUrl;
    }

    public void setEngineUrl(String engineUrl) {
        this.engineUrl = engineUrl;
    }

    public String getDistUrl() {
        return distUrl;
    }

    public String getDistVersion() {
        return distVersion;
    }

    public String getDistBase() {
        return distBase;
    }

    public String getCoreVersionRange() {
        return coreVersionRange;
    }

    public String getStartupImage() {
        return startupImage;
    }

    public boolean isAddToHistory() {
        return addToHistory;
    }

    public String getStartupVideo() {
        return startupVideo;
    }

    public int getStartupDuration() {
        return startupDuration;
    }
}
