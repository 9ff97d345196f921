package com.valdanor.basiccomponent.titan.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanMulticastMsg;

/**
 * Offers a multicast message to a client process; true when it took the message.
 */
public interface TitanMulticastMsgFilter extends IInterface {
    boolean onRecvTitanMulticastMsg(int bizType, String groupId, TitanMulticastMsg msg) throws RemoteException;

    abstract class Stub extends Binder implements TitanMulticastMsgFilter {
        private static final String DESCRIPTOR = "com.valdanor.basiccomponent.titan.aidl.TitanMulticastMsgFilter";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static TitanMulticastMsgFilter asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof TitanMulticastMsgFilter) {
                return (TitanMulticastMsgFilter) local;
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
                    int bizType = data.readInt();
                    String groupId = data.readString();
                    TitanMulticastMsg msg = (data.readInt() != 0 ? TitanMulticastMsg.CREATOR.createFromParcel(data) : null);
                    boolean result = onRecvTitanMulticastMsg(bizType, groupId, msg);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements TitanMulticastMsgFilter {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean onRecvTitanMulticastMsg(int bizType, String groupId, TitanMulticastMsg msg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(bizType);
                    data.writeString(groupId);
                    if (msg != null) {
                        data.writeInt(1);
                        msg.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(FIRST_CALL_TRANSACTION + 0, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
