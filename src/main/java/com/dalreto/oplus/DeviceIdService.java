/*
 * Defines a Binder interface that asks a system service for an identifier under the descriptor
 * "com.oplus.stdid.IStdID". It uses the usual stub and proxy split. asInterface returns an
 * in-process implementation when one is registered, otherwise a proxy that writes the three string
 * arguments into transaction code 1. The stub's onTransact reads them back in the same order and
 * writes the result. Both sides must agree on the descriptor, the code and the argument order.
 */
package com.dalreto.oplus;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface DeviceIdService extends IInterface {
    String queryIdentifier(String packageName, String key, String defaultValue) throws RemoteException;

    public static abstract class DeviceIdServiceStub extends Binder implements DeviceIdService {
        /**
         * A null binder yields null; a local interface of the right type skips IPC, and anything
         * else is wrapped in a proxy.
         */
        public static DeviceIdService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iinterface = obj.queryLocalInterface("com.oplus.stdid.IStdID");
            if (iinterface == null || !(iinterface instanceof DeviceIdService)) {
                return new DeviceIdServiceProxy(obj);
            }
            return (DeviceIdService) iinterface;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == 1) {
                // A parcel whose interface token differs from the descriptor is rejected before
                // any argument is read.
                data.enforceInterface("com.oplus.stdid.IStdID");
                String queryIdentifier = queryIdentifier(data.readString(), data.readString(), data.readString());
                // The no-exception marker must precede the result so the proxy's readException and
                // readString line up.
                reply.writeNoException();
                reply.writeString(queryIdentifier);
                return true;
            } else if (code != 1598968902) {
                return super.onTransact(code, data, reply, flags);
            } else {
                // interface descriptor query
                reply.writeString("com.oplus.stdid.IStdID");
                return true;
            }
        }

        private static class DeviceIdServiceProxy implements DeviceIdService {
            /**
             * A public static fallback, consulted only when transact reports that the remote did
             * not handle the call.
             */
            public static DeviceIdService defaultImpl;
            private IBinder remote;

            DeviceIdServiceProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public String queryIdentifier(String packageName, String key, String defaultValue) throws RemoteException {
                // Both parcels come from a pool, and the finally block recycles them on every
                // path, including the fallback return and thrown exceptions.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oplus.stdid.IStdID");
                    data.writeString(packageName);
                    data.writeString(key);
                    data.writeString(defaultValue);
                    // If transact returns false and no fallback is set, the code still reads the
                    // reply.
                    if (!this.remote.transact(1, data, reply, 0) && DeviceIdServiceStub.getDefaultImpl() != null) {
                        return DeviceIdServiceStub.getDefaultImpl().queryIdentifier(packageName, key, defaultValue);
                    }
                    // Rethrows any exception the remote side wrote before reading the result
                    // string.
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public static DeviceIdService getDefaultImpl() {
            return DeviceIdServiceProxy.defaultImpl;
        }
    }
}
