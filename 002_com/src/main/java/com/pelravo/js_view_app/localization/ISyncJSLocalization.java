/*
 * Carries three requests across Binder: fetching the last params, starting a JS download and
 * clearing an app's local version. A caller's SyncJSLocalizationProxy writes each request into a
 * Parcel, and Stub.onTransact reads it back in the same order before calling its own
 * implementation. Callbacks travel as strong binders and come back out as ILocalizationCallback
 * objects. The reply carries no result other than the written-back download params.
 */
package com.pelravo.js_view_app.localization;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.pelravo.js_view_app.bean.MiniAppParams;

/**
 * 与[JSLocalizationService]通信，
 * 允许在多进程环境下共享同一个[JSLocalizationUtil]实例，
 * 请参考[JSLocalizationService]以及[JSLocalizationUtil]
 */
public interface ISyncJSLocalization extends IInterface {

    String DESCRIPTOR = "com.pelravo.js_view_app.localization.ISyncJSLocalization";

    /**
     * 该方法会返回最近下载的MiniAppParams，
     * 请参考[JSLocalizationUtil.LocalizationCallback.onResult]
     */
    void getLastLocalizationParams(String appName, ILocalizationCallback callback)
            throws RemoteException;

    /**
     * 开始"异步"从远程或本地下载信息
     */
    void doDownloadJS(MiniAppParams miniAppParams, ILocalizationCallback callback)
            throws RemoteException;

    /**
     * 清理对应App的缓存信息
     */
    void clearLocalVersion(String appName) throws RemoteException;



    abstract class Stub extends Binder implements ISyncJSLocalization {

        /**
         * Codes are not declared in method order: doDownloadJS is 1 and getLastLocalizationParams
         * is 2, and the proxy must use the same values. All three lie at or above
         * FIRST_CALL_TRANSACTION, so each one is token-checked.
         */
        static final int TRANSACTION_getLastLocalizationParams = 2;
        static final int TRANSACTION_doDownloadJS = 1;
        static final int TRANSACTION_clearLocalVersion = 3;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local Stub when the binder lives in this process, so calls skip parceling;
         * otherwise it wraps the binder in a SyncJSLocalizationProxy. A null binder gives null.
         */
        public static ISyncJSLocalization asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return (iin != null && iin instanceof ISyncJSLocalization) ? (ISyncJSLocalization) iin
                        : new com.pelravo.js_view_app.localization.SyncJSLocalizationProxy(obj);
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {

            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getLastLocalizationParams: {
                    String appName = data.readString();
                    ILocalizationCallback callback;
                    // A null binder, which the proxy sends when no callback was passed, turns into
                    // a null callback here.
                    callback = ILocalizationCallback.Stub
                            .asInterface(data.readStrongBinder());

                    getLastLocalizationParams(appName, callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_doDownloadJS: {
                    MiniAppParams miniAppParams;
                    // Params are read before the callback binder because the proxy writes them in
                    // that order.
                    miniAppParams = _Parcel.readTypedObject(data, MiniAppParams.CREATOR);
                    ILocalizationCallback callback;
                    callback = ILocalizationCallback.Stub.asInterface(data.readStrongBinder());
                    doDownloadJS(miniAppParams, callback);
                    reply.writeNoException();
                    // Params are written back after doDownloadJS returns, so changes made to them
                    // during the call reach the caller's object through readFromParcel in the
                    // proxy.
                    _Parcel.writeTypedObject(reply, miniAppParams, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_clearLocalVersion: {
                    String appName = data.readString();
                    clearLocalVersion(appName);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        @Override public IBinder asBinder() {
            return this;
        }
    }

    /**
     * Uses the same null-aware flag scheme as ILocalizationCallback: 1 plus the fields, or 0 for
     * null.
     */
    class _Parcel {
        static <T extends Parcelable> void writeTypedObject(
                Parcel dest, T obj, int parcelableFlags) {
            if (obj != null) {
                dest.writeInt(1);
                obj.writeToParcel(dest, parcelableFlags);
            } else {
                dest.writeInt(0);
            }
        }

        private static <T> T readTypedObject(
                Parcel parcel, Parcelable.Creator<T> c) {
            if (parcel.readInt() != 0) {
                return c.createFromParcel(parcel);
            } else {
                return null;
            }
        }

    }

    class Default implements ISyncJSLocalization {


        @Override
        public void clearLocalVersion(String appName) {
        }
        @Override
        public void doDownloadJS(MiniAppParams miniAppParams, ILocalizationCallback callback) {
        }
        @Override
        public void getLastLocalizationParams(String appName, ILocalizationCallback callback) {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
