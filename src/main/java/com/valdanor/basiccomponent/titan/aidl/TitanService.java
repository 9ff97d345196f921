package com.valdanor.basiccomponent.titan.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import com.valdanor.basiccomponent.titan.api.ITitanApiIPCCallBack;
import com.valdanor.basiccomponent.titan.api.TitanApiRequest;
import com.valdanor.basiccomponent.titan.jni.DataStructure.MulticastGroupInfo;
import com.valdanor.pinduoduo.basiccomponent.titan.MultiConnectStatusListener;
import java.util.Map;

/**
 * Binder interface of the titan service (ServiceNative) that other processes call.
 */
public interface TitanService extends IInterface {
    void MulticastEnterGroup(int bizType, String groupId, boolean needSync) throws RemoteException;

    void MulticastLeaveGroup(int bizType, String groupId) throws RemoteException;

    void onAppInfoChange() throws RemoteException;

    void initConfig(TitanNetworkConfig config, TitanDowngradeConfig downgradeConfig) throws RemoteException;

    void registerMultiConnectStatusListener(MultiConnectStatusListener listener, String procName) throws RemoteException;

    void registerConnectionStatusChangeListener(TitanConnectionStatusChangeListener listener, String procName) throws RemoteException;

    void unregisterConnectionStatusChangeListener(String procName) throws RemoteException;

    void unRegisterMultiConnectStatusListener(String procName) throws RemoteException;

    void setForeground(int foreground) throws RemoteException;

    long startApi(TitanApiRequest request, ITitanApiIPCCallBack callback, String taskTag) throws RemoteException;

    void cancelTask(long taskId) throws RemoteException;

    void reportAppEvent(int eventType, int bizType, String logContext) throws RemoteException;

    void confirmPush(int bizType, String confirmMsgId, String confirmBizContext) throws RemoteException;

    void setPushLogOpen(boolean isOpen) throws RemoteException;

    void makesureLongLinkConnected() throws RemoteException;

    void OnSuspendWake() throws RemoteException;

    void SetForceIpv6(boolean isForceIpv6Mode) throws RemoteException;

    void OnHostCnameChange(String shortHost, String longHost, boolean isPreLink) throws RemoteException;

    void OnHostCnameMapChange(Map hostCnameProtoMap, boolean isPreLink) throws RemoteException;

    String GetDowngradeKeyList() throws RemoteException;

    void registerPushMessageFilter(TitanPushMessageFilter filter, String procName) throws RemoteException;

    void unregisterPushMessageFilter(String procName) throws RemoteException;

    void registerMultiMessageFilter(TitanMulticastMsgFilter filter, String procName) throws RemoteException;

    void unregisterMultiMessageFilter(String procName) throws RemoteException;

    void SetMulticastGroupList(MulticastGroupInfo[] groupInfos) throws RemoteException;

    void setOnRefreshGroupInfoList(OnRefreshGroupInfoList refreshGroupInfoList) throws RemoteException;

    void setGetDowngradeConfigInterface(GetDowngradeConfigInterface getDowngradeConfigInterface) throws RemoteException;

    void SetHostIpConfig(String host, int[] ports, String[] ips, boolean isDebugPunish) throws RemoteException;

    void SetHostDebugIpConfig(String host, int[] ports, String[] ips, boolean isDebugPunish) throws RemoteException;

    void onChangeCustomHeaders(Map configHeaders) throws RemoteException;

    void SetDowngradeConfig(TitanDowngradeConfig downgradeConfig) throws RemoteException;

    void registerCustomHeaderFilter(TitanCustomHeadersFilter filter, String procName) throws RemoteException;

    void unregisterCustomHeaderFilter(String procName) throws RemoteException;

    void registerTaskInfoHandler(TitanTaskInfoHandler titanTaskInfoHandler, String packageName) throws RemoteException;

    abstract class Stub extends Binder implements TitanService {
        private static final String DESCRIPTOR = "com.valdanor.basiccomponent.titan.aidl.TitanService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static TitanService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof TitanService) {
                return (TitanService) local;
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
            if (code < FIRST_CALL_TRANSACTION || code >= FIRST_CALL_TRANSACTION + 34) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code - FIRST_CALL_TRANSACTION) {
                case 0: {
                    int bizType = data.readInt();
                    String groupId = data.readString();
                    boolean needSync = data.readInt() != 0;
                    MulticastEnterGroup(bizType, groupId, needSync);
                    reply.writeNoException();
                    return true;
                }
                case 1: {
                    int bizType = data.readInt();
                    String groupId = data.readString();
                    MulticastLeaveGroup(bizType, groupId);
                    reply.writeNoException();
                    return true;
                }
                case 2: {
                    onAppInfoChange();
                    reply.writeNoException();
                    return true;
                }
                case 3: {
                    TitanNetworkConfig config = (data.readInt() != 0 ? TitanNetworkConfig.CREATOR.createFromParcel(data) : null);
                    TitanDowngradeConfig downgradeConfig = (data.readInt() != 0 ? TitanDowngradeConfig.CREATOR.createFromParcel(data) : null);
                    initConfig(config, downgradeConfig);
                    reply.writeNoException();
                    return true;
                }
                case 4: {
                    MultiConnectStatusListener listener = MultiConnectStatusListener.Stub.asInterface(data.readStrongBinder());
                    String procName = data.readString();
                    registerMultiConnectStatusListener(listener, procName);
                    reply.writeNoException();
                    return true;
                }
                case 5: {
                    TitanConnectionStatusChangeListener listener = TitanConnectionStatusChangeListener.Stub.asInterface(data.readStrongBinder());
                    String procName = data.readString();
                    registerConnectionStatusChangeListener(listener, procName);
                    reply.writeNoException();
                    return true;
                }
                case 6: {
                    String procName = data.readString();
                    unregisterConnectionStatusChangeListener(procName);
                    reply.writeNoException();
                    return true;
                }
                case 7: {
                    String procName = data.readString();
                    unRegisterMultiConnectStatusListener(procName);
                    reply.writeNoException();
                    return true;
                }
                case 8: {
                    int foreground = data.readInt();
                    setForeground(foreground);
                    reply.writeNoException();
                    return true;
                }
                case 9: {
                    TitanApiRequest request = (data.readInt() != 0 ? TitanApiRequest.CREATOR.createFromParcel(data) : null);
                    ITitanApiIPCCallBack callback = ITitanApiIPCCallBack.Stub.asInterface(data.readStrongBinder());
                    String taskTag = data.readString();
                    long result = startApi(request, callback, taskTag);
                    reply.writeNoException();
                    reply.writeLong(result);
                    return true;
                }
                case 10: {
                    long taskId = data.readLong();
                    cancelTask(taskId);
                    reply.writeNoException();
                    return true;
                }
                case 11: {
                    int eventType = data.readInt();
                    int bizType = data.readInt();
                    String logContext = data.readString();
                    reportAppEvent(eventType, bizType, logContext);
                    reply.writeNoException();
                    return true;
                }
                case 12: {
                    int bizType = data.readInt();
                    String confirmMsgId = data.readString();
                    String confirmBizContext = data.readString();
                    confirmPush(bizType, confirmMsgId, confirmBizContext);
                    reply.writeNoException();
                    return true;
                }
                case 13: {
                    boolean isOpen = data.readInt() != 0;
                    setPushLogOpen(isOpen);
                    reply.writeNoException();
                    return true;
                }
                case 14: {
                    makesureLongLinkConnected();
                    reply.writeNoException();
                    return true;
                }
                case 15: {
                    OnSuspendWake();
                    reply.writeNoException();
                    return true;
                }
                case 16: {
                    boolean isForceIpv6Mode = data.readInt() != 0;
                    SetForceIpv6(isForceIpv6Mode);
                    reply.writeNoException();
                    return true;
                }
                case 17: {
                    String shortHost = data.readString();
                    String longHost = data.readString();
                    boolean isPreLink = data.readInt() != 0;
                    OnHostCnameChange(shortHost, longHost, isPreLink);
                    reply.writeNoException();
                    return true;
                }
                case 18: {
                    Map hostCnameProtoMap = data.readHashMap(Stub.class.getClassLoader());
                    boolean isPreLink = data.readInt() != 0;
                    OnHostCnameMapChange(hostCnameProtoMap, isPreLink);
                    reply.writeNoException();
                    return true;
                }
                case 19: {
                    String result = GetDowngradeKeyList();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case 20: {
                    TitanPushMessageFilter filter = TitanPushMessageFilter.Stub.asInterface(data.readStrongBinder());
                    String procName = data.readString();
                    registerPushMessageFilter(filter, procName);
                    reply.writeNoException();
                    return true;
                }
                case 21: {
                    String procName = data.readString();
                    unregisterPushMessageFilter(procName);
                    reply.writeNoException();
                    return true;
                }
                case 22: {
                    TitanMulticastMsgFilter filter = TitanMulticastMsgFilter.Stub.asInterface(data.readStrongBinder());
                    String procName = data.readString();
                    registerMultiMessageFilter(filter, procName);
                    reply.writeNoException();
                    return true;
                }
                case 23: {
                    String procName = data.readString();
                    unregisterMultiMessageFilter(procName);
                    reply.writeNoException();
                    return true;
                }
                case 24: {
                    MulticastGroupInfo[] groupInfos = data.createTypedArray(MulticastGroupInfo.CREATOR);
                    SetMulticastGroupList(groupInfos);
                    reply.writeNoException();
                    return true;
                }
                case 25: {
                    OnRefreshGroupInfoList refreshGroupInfoList = OnRefreshGroupInfoList.Stub.asInterface(data.readStrongBinder());
                    setOnRefreshGroupInfoList(refreshGroupInfoList);
                    reply.writeNoException();
                    return true;
                }
                case 26: {
                    GetDowngradeConfigInterface getDowngradeConfigInterface = GetDowngradeConfigInterface.Stub.asInterface(data.readStrongBinder());
                    setGetDowngradeConfigInterface(getDowngradeConfigInterface);
                    reply.writeNoException();
                    return true;
                }
                case 27: {
                    String host = data.readString();
                    int[] ports = data.createIntArray();
                    String[] ips = data.createStringArray();
                    boolean isDebugPunish = data.readInt() != 0;
                    SetHostIpConfig(host, ports, ips, isDebugPunish);
                    reply.writeNoException();
                    return true;
                }
                case 28: {
                    String host = data.readString();
                    int[] ports = data.createIntArray();
                    String[] ips = data.createStringArray();
                    boolean isDebugPunish = data.readInt() != 0;
                    SetHostDebugIpConfig(host, ports, ips, isDebugPunish);
                    reply.writeNoException();
                    return true;
                }
                case 29: {
                    Map configHeaders = data.readHashMap(Stub.class.getClassLoader());
                    onChangeCustomHeaders(configHeaders);
                    reply.writeNoException();
                    return true;
                }
                case 30: {
                    TitanDowngradeConfig downgradeConfig = (data.readInt() != 0 ? TitanDowngradeConfig.CREATOR.createFromParcel(data) : null);
                    SetDowngradeConfig(downgradeConfig);
                    reply.writeNoException();
                    return true;
                }
                case 31: {
                    TitanCustomHeadersFilter filter = TitanCustomHeadersFilter.Stub.asInterface(data.readStrongBinder());
                    String procName = data.readString();
                    registerCustomHeaderFilter(filter, procName);
                    reply.writeNoException();
                    return true;
                }
                case 32: {
                    String procName = data.readString();
                    unregisterCustomHeaderFilter(procName);
                    reply.writeNoException();
                    return true;
                }
                case 33: {
                    TitanTaskInfoHandler titanTaskInfoHandler = TitanTaskInfoHandler.Stub.asInterface(data.readStrongBinder());
                    String packageName = data.readString();
                    registerTaskInfoHandler(titanTaskInfoHandler, packageName);
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements TitanService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void MulticastEnterGroup(int bizType, String groupId, boolean needSync) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(bizType);
                    data.writeString(groupId);
                    data.writeInt(needSync ? 1 : 0);
                    remote.transact(FIRST_CALL_TRANSACTION + 0, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void MulticastLeaveGroup(int bizType, String groupId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(bizType);
                    data.writeString(groupId);
                    remote.transact(FIRST_CALL_TRANSACTION + 1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onAppInfoChange() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(FIRST_CALL_TRANSACTION + 2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void initConfig(TitanNetworkConfig config, TitanDowngradeConfig downgradeConfig) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (config != null) {
                        data.writeInt(1);
                        config.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (downgradeConfig != null) {
                        data.writeInt(1);
                        downgradeConfig.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(FIRST_CALL_TRANSACTION + 3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerMultiConnectStatusListener(MultiConnectStatusListener listener, String procName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    data.writeString(procName);
                    remote.transact(FIRST_CALL_TRANSACTION + 4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerConnectionStatusChangeListener(TitanConnectionStatusChangeListener listener, String procName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    data.writeString(procName);
                    remote.transact(FIRST_CALL_TRANSACTION + 5, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterConnectionStatusChangeListener(String procName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(procName);
                    remote.transact(FIRST_CALL_TRANSACTION + 6, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unRegisterMultiConnectStatusListener(String procName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(procName);
                    remote.transact(FIRST_CALL_TRANSACTION + 7, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setForeground(int foreground) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(foreground);
                    remote.transact(FIRST_CALL_TRANSACTION + 8, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public long startApi(TitanApiRequest request, ITitanApiIPCCallBack callback, String taskTag) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (request != null) {
                        data.writeInt(1);
                        request.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    data.writeString(taskTag);
                    remote.transact(FIRST_CALL_TRANSACTION + 9, data, reply, 0);
                    reply.readException();
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void cancelTask(long taskId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(taskId);
                    remote.transact(FIRST_CALL_TRANSACTION + 10, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void reportAppEvent(int eventType, int bizType, String logContext) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(eventType);
                    data.writeInt(bizType);
                    data.writeString(logContext);
                    remote.transact(FIRST_CALL_TRANSACTION + 11, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void confirmPush(int bizType, String confirmMsgId, String confirmBizContext) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(bizType);
                    data.writeString(confirmMsgId);
                    data.writeString(confirmBizContext);
                    remote.transact(FIRST_CALL_TRANSACTION + 12, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setPushLogOpen(boolean isOpen) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(isOpen ? 1 : 0);
                    remote.transact(FIRST_CALL_TRANSACTION + 13, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void makesureLongLinkConnected() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(FIRST_CALL_TRANSACTION + 14, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void OnSuspendWake() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(FIRST_CALL_TRANSACTION + 15, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void SetForceIpv6(boolean isForceIpv6Mode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(isForceIpv6Mode ? 1 : 0);
                    remote.transact(FIRST_CALL_TRANSACTION + 16, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void OnHostCnameChange(String shortHost, String longHost, boolean isPreLink) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(shortHost);
                    data.writeString(longHost);
                    data.writeInt(isPreLink ? 1 : 0);
                    remote.transact(FIRST_CALL_TRANSACTION + 17, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void OnHostCnameMapChange(Map hostCnameProtoMap, boolean isPreLink) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeMap(hostCnameProtoMap);
                    data.writeInt(isPreLink ? 1 : 0);
                    remote.transact(FIRST_CALL_TRANSACTION + 18, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String GetDowngradeKeyList() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(FIRST_CALL_TRANSACTION + 19, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerPushMessageFilter(TitanPushMessageFilter filter, String procName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(filter != null ? filter.asBinder() : null);
                    data.writeString(procName);
                    remote.transact(FIRST_CALL_TRANSACTION + 20, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterPushMessageFilter(String procName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(procName);
                    remote.transact(FIRST_CALL_TRANSACTION + 21, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerMultiMessageFilter(TitanMulticastMsgFilter filter, String procName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(filter != null ? filter.asBinder() : null);
                    data.writeString(procName);
                    remote.transact(FIRST_CALL_TRANSACTION + 22, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterMultiMessageFilter(String procName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(procName);
                    remote.transact(FIRST_CALL_TRANSACTION + 23, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void SetMulticastGroupList(MulticastGroupInfo[] groupInfos) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeTypedArray(groupInfos, 0);
                    remote.transact(FIRST_CALL_TRANSACTION + 24, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setOnRefreshGroupInfoList(OnRefreshGroupInfoList refreshGroupInfoList) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(refreshGroupInfoList != null ? refreshGroupInfoList.asBinder() : null);
                    remote.transact(FIRST_CALL_TRANSACTION + 25, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setGetDowngradeConfigInterface(GetDowngradeConfigInterface getDowngradeConfigInterface) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(getDowngradeConfigInterface != null ? getDowngradeConfigInterface.asBinder() : null);
                    remote.transact(FIRST_CALL_TRANSACTION + 26, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void SetHostIpConfig(String host, int[] ports, String[] ips, boolean isDebugPunish) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(host);
                    data.writeIntArray(ports);
                    data.writeStringArray(ips);
                    data.writeInt(isDebugPunish ? 1 : 0);
                    remote.transact(FIRST_CALL_TRANSACTION + 27, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void SetHostDebugIpConfig(String host, int[] ports, String[] ips, boolean isDebugPunish) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(host);
                    data.writeIntArray(ports);
                    data.writeStringArray(ips);
                    data.writeInt(isDebugPunish ? 1 : 0);
                    remote.transact(FIRST_CALL_TRANSACTION + 28, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onChangeCustomHeaders(Map configHeaders) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeMap(configHeaders);
                    remote.transact(FIRST_CALL_TRANSACTION + 29, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void SetDowngradeConfig(TitanDowngradeConfig downgradeConfig) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (downgradeConfig != null) {
                        data.writeInt(1);
                        downgradeConfig.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(FIRST_CALL_TRANSACTION + 30, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerCustomHeaderFilter(TitanCustomHeadersFilter filter, String procName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(filter != null ? filter.asBinder() : null);
                    data.writeString(procName);
                    remote.transact(FIRST_CALL_TRANSACTION + 31, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterCustomHeaderFilter(String procName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(procName);
                    remote.transact(FIRST_CALL_TRANSACTION + 32, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerTaskInfoHandler(TitanTaskInfoHandler titanTaskInfoHandler, String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(titanTaskInfoHandler != null ? titanTaskInfoHandler.asBinder() : null);
                    data.writeString(packageName);
                    remote.transact(FIRST_CALL_TRANSACTION + 33, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
