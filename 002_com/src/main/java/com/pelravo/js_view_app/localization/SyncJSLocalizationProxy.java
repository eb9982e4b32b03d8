/*
 * Client side of ISyncJSLocalization. Each method packs its arguments into a Parcel after the
 * interface token, sends a blocking transaction to the held binder and rethrows any exception the
 * stub recorded, recycling both parcels in finally. Callbacks are sent as strong binders so the
 * receiving process can call them later.
 */
package com.pelravo.js_view_app.localization;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.pelravo.js_view_app.bean.MiniAppParams;

public final class SyncJSLocalizationProxy implements ISyncJSLocalization {
    public final IBinder remote;

    public SyncJSLocalizationProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override public IBinder asBinder() {
        return remote;
    }

    @Override
    public final void getLastLocalizationParams(String appName, ILocalizationCallback callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(ISyncJSLocalization.DESCRIPTOR);
            data.writeString(appName);
            // A null callback is written as a null binder, which the stub turns back into null.
            data.writeStrongInterface(callback);
            remote.transact(Stub.TRANSACTION_getLastLocalizationParams, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final void doDownloadJS(MiniAppParams miniAppParams, ILocalizationCallback callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(ISyncJSLocalization.DESCRIPTOR);
            // Params go before the callback because Stub.onTransact reads them in that order.
            _Parcel.writeTypedObject(data, miniAppParams, 0);
            data.writeStrongInterface(callback);
            remote.transact(Stub.TRANSACTION_doDownloadJS, data, reply, 0);
            reply.readException();
            // Copies the params the stub wrote back after doDownloadJS into the caller's object.
            // Null params are sent and echoed as 0, so nothing is read.
            if (reply.readInt() != 0) {
                miniAppParams.readFromParcel(reply);
            }
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final void clearLocalVersion(String appName) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(ISyncJSLocalization.DESCRIPTOR);
            data.writeString(appName);
            remote.transact(Stub.TRANSACTION_clearLocalVersion, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
