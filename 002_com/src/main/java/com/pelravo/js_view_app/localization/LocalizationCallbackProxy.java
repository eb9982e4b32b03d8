/*
 * Sends ILocalizationCallback calls to a callback in another process as Binder transactions on the
 * held IBinder. Each method obtains a data Parcel and a reply Parcel, then writes the interface
 * token and the arguments in the order Stub.onTransact reads them. It then transacts and rethrows
 * any exception recorded in the reply. Both parcels are recycled in finally, even when the
 * transaction fails.
 */
package com.pelravo.js_view_app.localization;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.pelravo.js_view_app.bean.MiniAppParams;

public final class LocalizationCallbackProxy implements ILocalizationCallback {
    public final IBinder remote;

    public LocalizationCallbackProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override public IBinder asBinder() {
        return remote;
    }

    @Override
    public final void onResult(MiniAppParams params) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            _Parcel.writeTypedObject(data, params, 0);
            // Flag 0 makes this a blocking call, so the reply is complete once transact returns.
            remote.transact(Stub.TRANSACTION_onResult, data, reply, 0);
            // readException must come first because the stub writes the no-exception marker before
            // the params.
            reply.readException();
            // A 1 here means the stub wrote params back, and they are copied into the caller's
            // object. A null params is sent as 0, so the stub echoes 0 and this branch is skipped.
            if (reply.readInt() != 0) {
                params.readFromParcel(reply);
            }
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final void onJSDownloaded( MiniAppParams params) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            _Parcel.writeTypedObject(data, params, 0);
            remote.transact( Stub.TRANSACTION_onJSDownloaded, data, reply, 0);
            reply.readException();
            if (reply.readInt() != 0) {
                params.readFromParcel(reply);
            }
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final void onJSNothingToUpdate() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            remote.transact(Stub.TRANSACTION_onJSNothingToUpdate, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final void onException(int code, String error) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(code);
            data.writeString(error);
            remote.transact(Stub.TRANSACTION_onException, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
