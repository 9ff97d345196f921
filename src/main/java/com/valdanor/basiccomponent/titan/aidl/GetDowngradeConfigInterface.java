package com.valdanor.basiccomponent.titan.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Asks the main process for the current HTTP downgrade config.
 */
public interface GetDowngradeConfigInterface extends IInterface {
    TitanDowngradeConfig GetDowngradeConfig() throws RemoteException;

    abstract class Stub extends Binder implements GetDowngradeConfigInterface {
        private static final String DESCRIPTOR = "com.valdanor.basiccomponent.titan.aidl.GetDowngradeConfigInterface";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static GetDowngradeConfigInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof GetDowngradeConfigInterface) {
                return (GetDowngradeConfigInterface) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < FIRST_CALL_TRANSACTION || code >= FIRST_CALL_TRANSACTION + 1) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code - FIRST_CALL_TRANSACTION) {
                case 0: {
                    TitanDowngradeConfig result = GetDowngradeConfig();
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements GetDowngradeConfigInterface {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public TitanDowngradeConfig GetDowngradeConfig() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(FIRST_CALL_TRANSACTION + 0, data, reply, 0);
                    reply.readException();
                    return (reply.readInt() != 0 ? TitanDowngradeConfig.CREATOR.createFromParcel(reply) : null);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
