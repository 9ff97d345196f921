/*
 * Binder contract for one callback, onResponse, which carries an error code, a key string, an
 * optional TitanApiResponse and a send state between processes. Stub unpacks the call on the
 * receiving side and Proxy packs it on the sending side, both in the same field order. asInterface
 * returns the local object when the binder is in-process and a Proxy otherwise. When transact
 * reports the code as unhandled, Proxy falls back to the default set once through setDefaultImpl.
 */
package com.valdanor.basiccomponent.titan.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITitanApiIPCCallBack extends IInterface {

    public static abstract class Stub extends Binder implements ITitanApiIPCCallBack {
        private static final String DESCRIPTOR = "com.valdanor.basiccomponent.titan.api.ITitanApiIPCCallBack";
        static final int TRANSACTION_onResponse = 1;

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. An in-process Stub is returned directly, so its onResponse
         * runs without parceling.
         */
        public static ITitanApiIPCCallBack asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof ITitanApiIPCCallBack)) {
                return new Proxy(iBinder);
            }
            return (ITitanApiIPCCallBack) queryLocalInterface;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_onResponse) {
                data.enforceInterface(DESCRIPTOR);
                // Arguments are read left to right: errorCode, then apiKey, then a presence int,
                // then sendState. A nonzero presence int means a TitanApiResponse follows; zero
                // means null. This must mirror the Proxy's write order exactly, or every later
                // field is read from the wrong place.
                onResponse(data.readInt(), data.readString(), data.readInt() != 0 ? TitanApiResponse.CREATOR.createFromParcel(data) : null, data.readInt());
                reply.writeNoException();
                return true;
            } else if (code != INTERFACE_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            } else {
                // Answers the framework's descriptor query with the same token that
                // enforceInterface checks.
                reply.writeString(DESCRIPTOR);
                return true;
            }
        }

        private static class Proxy implements ITitanApiIPCCallBack {
            /**
             * Static, so one fallback is shared by every Proxy of this interface.
             */
            public static ITitanApiIPCCallBack sDefaultImpl;
            private IBinder mRemote;

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            @Override // com.valdanor.basiccomponent.titan.api.ITitanApiIPCCallBack
            public void onResponse(int errorCode, String apiKey, TitanApiResponse titanApiResponse, int sendState) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(errorCode);
                    data.writeString(apiKey);
                    // The 1/0 flag lets null cross the binder. The receiver calls
                    // CREATOR.createFromParcel only when it reads a nonzero flag.
                    if (titanApiResponse != null) {
                        data.writeInt(1);
                        titanApiResponse.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(sendState);
                    boolean transact = this.mRemote.transact(Stub.TRANSACTION_onResponse, data, reply, 0);
                    // Only when transact returns false and a default exists does the default
                    // receive the call. Otherwise readException rethrows any exception the remote
                    // side wrote.
                    if (transact || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().onResponse(errorCode, apiKey, titanApiResponse, sendState);
                    }
                } finally {
                    // Parcels are returned to the pool even when readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Once a non-null default is stored, any later call throws IllegalStateException. A null
         * argument returns false and leaves the slot empty.
         */
        public static boolean setDefaultImpl(ITitanApiIPCCallBack iTitanApiIPCCallBack) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (iTitanApiIPCCallBack == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = iTitanApiIPCCallBack;
                return true;
            }
        }

        public static ITitanApiIPCCallBack getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    void onResponse(int errorCode, String apiKey, TitanApiResponse titanApiResponse, int sendState) throws RemoteException;

    /**
     * A no-op implementation whose asBinder returns null.
     */
    public static class Default implements ITitanApiIPCCallBack {
        @Override // com.valdanor.basiccomponent.titan.api.ITitanApiIPCCallBack
        public void onResponse(int errorCode, String apiKey, TitanApiResponse titanApiResponse, int sendState) throws RemoteException {
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }
    }
}
