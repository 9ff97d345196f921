/*
 * Defines a Binder contract for passing three kinds of call across processes: a text value, a
 * profile string, or a task record made of three maps plus a name and a duration. Stub is the
 * receiving side: onTransact unpacks each call's Parcel in a fixed order and hands the values to
 * the subclass. Proxy is the sending side: it packs the arguments in that same order and calls
 * transact on the remote binder. asInterface chooses between them. When transact reports a code as
 * unhandled, Proxy hands the call to the process-wide default set through setDefaultImpl.
 */
package com.valdanor.basiccomponent.titan.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

public interface TitanTaskInfoHandler extends IInterface {
    void handle(String info) throws RemoteException;

    void handlePushProfile(String pushProfile) throws RemoteException;

    /**
     * The maps are sent with Parcel.writeMap, so their keys and values must be types a Parcel can
     * write. Across processes the receiver gets HashMaps rebuilt from the Parcel.
     */
    void handleTitanTask(Map tags, Map strDatas, Map longDatas, String opName, long costTime) throws RemoteException;

    public static abstract class Stub extends Binder implements TitanTaskInfoHandler {
        /**
         * Both sides write and check this token, so calls fail between processes that use
         * different values.
         */
        private static final String DESCRIPTOR = "com.valdanor.basiccomponent.titan.aidl.TitanTaskInfoHandler";
        /**
         * These codes identify the method inside onTransact, so sender and receiver must agree on
         * every number.
         */
        static final int TRANSACTION_handle = 1;
        static final int TRANSACTION_handlePushProfile = 2;
        static final int TRANSACTION_handleTitanTask = 3;

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * If the binder lives in this process, queryLocalInterface returns the Stub itself, and
         * calls go straight to it without parceling. Otherwise the binder is wrapped in a Proxy. A
         * null binder gives null.
         */
        public static TitanTaskInfoHandler asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof TitanTaskInfoHandler)) {
                return new Proxy(iBinder);
            }
            return (TitanTaskInfoHandler) queryLocalInterface;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_handle) {
                // enforceInterface reads the token the Proxy wrote first and throws
                // SecurityException if it differs from DESCRIPTOR.
                data.enforceInterface(DESCRIPTOR);
                handle(data.readString());
                reply.writeNoException();
                return true;
            } else if (code == TRANSACTION_handlePushProfile) {
                data.enforceInterface(DESCRIPTOR);
                handlePushProfile(data.readString());
                reply.writeNoException();
                return true;
            } else if (code == TRANSACTION_handleTitanTask) {
                data.enforceInterface(DESCRIPTOR);
                // The stub's own class loader is used to rebuild map values that need a class
                // lookup while reading.
                ClassLoader classLoader = getClass().getClassLoader();
                HashMap tags = data.readHashMap(classLoader);
                HashMap strDatas = data.readHashMap(classLoader);
                HashMap longDatas = data.readHashMap(classLoader);
                // Java evaluates arguments left to right, so the name string is read before the
                // long, matching the order the Proxy writes them.
                handleTitanTask(tags, strDatas, longDatas, data.readString(), data.readLong());
                reply.writeNoException();
                // After the handler runs, the three maps are written back after the no-exception
                // marker, so any changes the handler made to them travel in the reply.
                reply.writeMap(tags);
                reply.writeMap(strDatas);
                reply.writeMap(longDatas);
                return true;
            } else if (code != INTERFACE_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            } else {
                reply.writeString(DESCRIPTOR);
                return true;
            }
        }

        private static class Proxy implements TitanTaskInfoHandler {
            /**
             * Static, so one fallback is shared by every Proxy of this interface.
             */
            public static TitanTaskInfoHandler sDefaultImpl;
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

            @Override // com.valdanor.basiccomponent.titan.aidl.TitanTaskInfoHandler
            public void handle(String info) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(info);
                    // Flag 0 makes this a two-way call that waits for the reply.
                    boolean transact = this.mRemote.transact(Stub.TRANSACTION_handle, data, reply, 0);
                    // transact returns false when the remote side did not handle the code. Only
                    // then, and only if a default is set, does the call run locally on the default
                    // instead of reading the reply. Otherwise readException rethrows any exception
                    // the remote side wrote.
                    if (transact || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().handle(info);
                    }
                } finally {
                    // Both Parcels come from the shared pool and are returned in finally,
                    // including when readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.valdanor.basiccomponent.titan.aidl.TitanTaskInfoHandler
            public void handlePushProfile(String pushProfile) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(pushProfile);
                    boolean transact = this.mRemote.transact(Stub.TRANSACTION_handlePushProfile, data, reply, 0);
                    if (transact || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().handlePushProfile(pushProfile);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.valdanor.basiccomponent.titan.aidl.TitanTaskInfoHandler
            public void handleTitanTask(Map tags, Map strDatas, Map longDatas, String opName, long costTime) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeMap(tags);
                    data.writeMap(strDatas);
                    data.writeMap(longDatas);
                    data.writeString(opName);
                    data.writeLong(costTime);
                    if (this.mRemote.transact(Stub.TRANSACTION_handleTitanTask, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        // The three maps are read from the reply in the order the stub wrote them,
                        // but their contents are not copied into the caller's maps.
                        ClassLoader classLoader = getClass().getClassLoader();
                        reply.readHashMap(classLoader);
                        reply.readHashMap(classLoader);
                        reply.readHashMap(classLoader);
                        return;
                    }
                    Stub.getDefaultImpl().handleTitanTask(tags, strDatas, longDatas, opName, costTime);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Once a non-null default is stored, any later call throws IllegalStateException. Passing
         * null returns false and leaves the slot empty.
         */
        public static boolean setDefaultImpl(TitanTaskInfoHandler titanTaskInfoHandler) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (titanTaskInfoHandler == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = titanTaskInfoHandler;
                return true;
            }
        }

        public static TitanTaskInfoHandler getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * Every method does nothing, and asBinder returns null.
     */
    public static class Default implements TitanTaskInfoHandler {
        @Override // com.valdanor.basiccomponent.titan.aidl.TitanTaskInfoHandler
        public void handle(String info) throws RemoteException {
        }

        @Override // com.valdanor.basiccomponent.titan.aidl.TitanTaskInfoHandler
        public void handlePushProfile(String pushProfile) throws RemoteException {
        }

        @Override // com.valdanor.basiccomponent.titan.aidl.TitanTaskInfoHandler
        public void handleTitanTask(Map tags, Map strDatas, Map longDatas, String opName, long costTime) throws RemoteException {
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }
    }
}
