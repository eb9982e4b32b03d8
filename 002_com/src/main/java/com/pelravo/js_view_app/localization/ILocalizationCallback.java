/*
 * Defines a callback that can cross processes through Binder. Stub receives transactions and
 * dispatches them to its own implementation of the four methods, LocalizationCallbackProxy sends
 * them from the caller's side, and Default does nothing. Each Parcel starts with the interface
 * token and then holds the arguments in a fixed order that the proxy and the stub must both keep.
 */
package com.pelravo.js_view_app.localization;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.pelravo.js_view_app.bean.MiniAppParams;

public interface ILocalizationCallback extends IInterface{

    /**
     * Interface token that the proxy writes first and onTransact checks with enforceInterface, so
     * both ends must use the same string.
     */
    String DESCRIPTOR = "com.pelravo.js_view_app.localization.ILocalizationCallback";

    void onResult(MiniAppParams params) throws RemoteException;
    void onJSDownloaded(MiniAppParams params) throws RemoteException;
    void onJSNothingToUpdate() throws RemoteException;
    void onException(int code, String error) throws RemoteException;

    class _Parcel {
        /**
         * Writes a presence flag: 1 followed by the object's fields, or just 0 for null, so a null
         * params survives the trip.
         */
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
            // Reads the flag written above; 0 yields null without touching the creator.
            if (parcel.readInt() != 0) {
                return c.createFromParcel(parcel);
            } else {
                return null;
            }
        }

    }
    abstract class Stub extends Binder implements ILocalizationCallback {

        /**
         * Transaction codes start at 1, which is Binder's FIRST_CALL_TRANSACTION, so all four pass
         * the range check in onTransact. The proxy must send these same numbers.
         */
        static final int TRANSACTION_onResult = 1;
        static final int TRANSACTION_onJSDownloaded = 2;
        static final int TRANSACTION_onJSNothingToUpdate = 3;

        static final int TRANSACTION_onException = 4;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Within the same process, queryLocalInterface returns the Stub registered by
         * attachInterface, so calls go straight to it. Otherwise the binder is wrapped in a
         * LocalizationCallbackProxy that parcels each call.
         */
        public static ILocalizationCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return (iin != null && iin instanceof ILocalizationCallback) ? (ILocalizationCallback) iin
                        : new LocalizationCallbackProxy(obj);
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {

            // INTERFACE_TRANSACTION lies outside this range, so it is answered without a token
            // check.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onResult: {
                    MiniAppParams params = _Parcel.readTypedObject(data,
                            MiniAppParams.CREATOR);

                    this.onResult(params);
                    reply.writeNoException();
                    // Params are written back after the call so the proxy can copy any changes
                    // into the caller's object. With null params only a 0 goes back, and the proxy
                    // skips readFromParcel.
                    _Parcel.writeTypedObject(reply, params,
                            Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_onJSDownloaded: {
                    MiniAppParams params = _Parcel.readTypedObject(data,
                            MiniAppParams.CREATOR);

                    this.onJSDownloaded(params);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, params,
                            Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_onJSNothingToUpdate: {
                    this.onJSNothingToUpdate();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onException: {
                    int errorCode = data.readInt();
                    String error = data.readString();
                    this.onException(errorCode, error);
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


    class Default implements ILocalizationCallback {
        @Override
        public void onResult(MiniAppParams params){}
        @Override
        public void onJSDownloaded(MiniAppParams params){}
        @Override
        public void onJSNothingToUpdate(){}
        @Override
        public void onException(int code, String error){}

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
