/*
 * Holds a fixed, in-memory registry of push handler class names and their settings, filled once by
 * the static initializer when the class is first loaded. Four static collections are keyed by the
 * same class-name string: the ordered name list, a set of integer biz types, a boolean backup flag
 * and a set of process names. Each lookup method checks for the key first and falls back to a
 * fixed default when the name is null or unregistered, so callers get a default instead of a
 * missing entry.
 */
package com.valdanor.pinduoduo.titan_annotations;

import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TitanPushHandlerCollection {
    public static final int UNKNOW = -1;
    /**
     * Keeps insertion order, so handlers are listed in the order initTitan adds them.
     */
    static final List<String> titanHandlerClassNameLists = new ArrayList<>();
    /**
     * Maps a handler class name to whether it registers in the titan process; read by
     * registerInTitanProc.
     */
    static final Map<String, Boolean> pushProcBackUpMap = new HashMap<>();
    /**
     * Maps a handler class name to the biz type codes it handles; each handler registered below
     * gets exactly one code.
     */
    static final Map<String, Set<Integer>> biztypeMap = new HashMap<>();
    /**
     * Maps a handler class name to the process names it receives in; an empty set contains no
     * process name.
     */
    static final Map<String, Set<String>> pushMsgReceiveProc = new HashMap<>();
    
    
    static {
        // Runs once at class load, so every lookup below sees the fully populated collections.
        initTitan();
    }

    /**
     * Returns the internal list itself rather than a copy, so a change made by a caller alters the
     * registry for everyone.
     */
    public static final List<String> getTitanPushHandlerLists() {
        return titanHandlerClassNameLists;
    }

    /**
     * Returns null, not an empty set, for a null or unregistered name, so callers must null-check;
     * a registered name yields its stored set, e.g. MsgPushHandler gives a set holding 380001.
     */
    public static final Set<Integer> getBiztype(String handlerType) {
        if (handlerType != null && biztypeMap.containsKey(handlerType)) {
            return SafeCollections.get(biztypeMap, handlerType);
        }
        // 默认不处理
        return null;
    }

    /**
     * Defaults to false for unknown names; of the registered handlers, CommandCenterHandler, the
     * Vita handler, IPV6PushHandler and XlogUploadMsgHandler map to true, and the three deliver
     * handlers map to false.
     */
    public static boolean registerInTitanProc(String handlerType) {
        if (handlerType != null && pushProcBackUpMap.containsKey(handlerType)) {
            return NullUnboxGuard.unbox(SafeCollections.get(pushProcBackUpMap, handlerType));
        }
        // 默认不在titan进程注册
        return false;
    }

    /**
     * Defaults to true for a null or unregistered name, and also when the stored set is null;
     * otherwise the answer is whether the set contains the MAIN process name. The Vita handler is
     * stored with an empty set, so this returns false for it while registerInTitanProc returns
     * true.
     */
    public static boolean registerInMainProc(String handlerType) {
        if (handlerType != null && pushMsgReceiveProc.containsKey(handlerType)) {
            Set<String> pushMsgReceiveProcNames = SafeCollections.get(pushMsgReceiveProc, handlerType);
            if (pushMsgReceiveProcNames != null) {
                return pushMsgReceiveProcNames.contains(TitanPushProcess.MAIN.getName());
            }
            // 默认是main进程启动
        }
        return true;
    }

    /**
     * Joins each label and collection's toString output with no separators, so the whole registry
     * can be logged as one string.
     */
    public static String printDetail() {
        StringBuilder builder =
                new StringBuilder().append("titanHandlerClassNameLists:").append(titanHandlerClassNameLists.toString())
                        .append("pushProcBackUpMap:").append(pushProcBackUpMap.toString()).append("biztypeMap:")
                        .append(biztypeMap.toString()).append("pushMsgReceiveProc:").append(pushMsgReceiveProc.toString());
        return builder.toString();
    }

    /**
     * Each block repeats the same steps for one handler: append the name to the list, create its
     * biz type set and add one code, store the backup flag, then create its process-name set and
     * add MAIN. The Vita block adds no process name, which is why registerInMainProc returns false
     * for it. A new handler needs all four entries under the identical name string, because every
     * lookup keys on that exact text.
     */
    private static void initTitan(){
        titanHandlerClassNameLists.add("com.valdanor.deliver.NewMssagePushHandler");
        SafeCollections.put(biztypeMap, "com.valdanor.deliver.NewMssagePushHandler", new HashSet<Integer>());
        SafeCollections.get(biztypeMap, "com.valdanor.deliver.NewMssagePushHandler").add(380002);
        SafeCollections.put(pushProcBackUpMap, "com.valdanor.deliver.NewMssagePushHandler", false);
        SafeCollections.put(pushMsgReceiveProc, "com.valdanor.deliver.NewMssagePushHandler", new HashSet<String>());
        SafeCollections.get(pushMsgReceiveProc, "com.valdanor.deliver.NewMssagePushHandler").add("MAIN");

        titanHandlerClassNameLists.add("com.valdanor.deliver.message.MsgPushHandler");
        SafeCollections.put(biztypeMap, "com.valdanor.deliver.message.MsgPushHandler", new HashSet<Integer>());
        SafeCollections.get(biztypeMap, "com.valdanor.deliver.message.MsgPushHandler").add(380001);
        SafeCollections.put(pushProcBackUpMap, "com.valdanor.deliver.message.MsgPushHandler", false);
        SafeCollections.put(pushMsgReceiveProc, "com.valdanor.deliver.message.MsgPushHandler", new HashSet<String>());
        SafeCollections.get(pushMsgReceiveProc, "com.valdanor.deliver.message.MsgPushHandler").add("MAIN");

        titanHandlerClassNameLists.add("com.valdanor.deliver.message.mall.MallMsgPushHandler");
        SafeCollections.put(biztypeMap, "com.valdanor.deliver.message.mall.MallMsgPushHandler", new HashSet<Integer>());
        SafeCollections.get(biztypeMap, "com.valdanor.deliver.message.mall.MallMsgPushHandler").add(380006);
        SafeCollections.put(pushProcBackUpMap, "com.valdanor.deliver.message.mall.MallMsgPushHandler", false);
        SafeCollections.put(pushMsgReceiveProc, "com.valdanor.deliver.message.mall.MallMsgPushHandler", new HashSet<String>());
        SafeCollections.get(pushMsgReceiveProc, "com.valdanor.deliver.message.mall.MallMsgPushHandler").add("MAIN");

        titanHandlerClassNameLists.add("com.valdanor.foundation.basekit.command_center.CommandCenterHandler");
        SafeCollections.put(biztypeMap, "com.valdanor.foundation.basekit.command_center.CommandCenterHandler", new HashSet<Integer>());
        SafeCollections.get(biztypeMap, "com.valdanor.foundation.basekit.command_center.CommandCenterHandler").add(380003);
        SafeCollections.put(pushProcBackUpMap, "com.valdanor.foundation.basekit.command_center.CommandCenterHandler", true);
        SafeCollections.put(pushMsgReceiveProc, "com.valdanor.foundation.basekit.command_center.CommandCenterHandler", new HashSet<String>());
        SafeCollections.get(pushMsgReceiveProc, "com.valdanor.foundation.basekit.command_center.CommandCenterHandler").add("MAIN");

        titanHandlerClassNameLists.add("com.valdanor.pinduoduo.arch.vita.client.pushpull.MetaInfoDataCenter$VitaPullPushTitanPushHandler");
        SafeCollections.put(biztypeMap, "com.valdanor.pinduoduo.arch.vita.client.pushpull.MetaInfoDataCenter$VitaPullPushTitanPushHandler", new HashSet<Integer>());
        SafeCollections.get(biztypeMap, "com.valdanor.pinduoduo.arch.vita.client.pushpull.MetaInfoDataCenter$VitaPullPushTitanPushHandler").add(10125);
        SafeCollections.put(pushProcBackUpMap, "com.valdanor.pinduoduo.arch.vita.client.pushpull.MetaInfoDataCenter$VitaPullPushTitanPushHandler", true);
        SafeCollections.put(pushMsgReceiveProc, "com.valdanor.pinduoduo.arch.vita.client.pushpull.MetaInfoDataCenter$VitaPullPushTitanPushHandler", new HashSet<String>());

        titanHandlerClassNameLists.add("com.melvetor.android.common.http.IPV6PushHandler");
        SafeCollections.put(biztypeMap, "com.melvetor.android.common.http.IPV6PushHandler", new HashSet<Integer>());
        SafeCollections.get(biztypeMap, "com.melvetor.android.common.http.IPV6PushHandler").add(10051);
        SafeCollections.put(pushProcBackUpMap, "com.melvetor.android.common.http.IPV6PushHandler", true);
        SafeCollections.put(pushMsgReceiveProc, "com.melvetor.android.common.http.IPV6PushHandler", new HashSet<String>());
        SafeCollections.get(pushMsgReceiveProc, "com.melvetor.android.common.http.IPV6PushHandler").add("MAIN");

        titanHandlerClassNameLists.add("com.valdanor.startup.xlog.XlogUploadMsgHandler");
        SafeCollections.put(biztypeMap, "com.valdanor.startup.xlog.XlogUploadMsgHandler", new HashSet<Integer>());
        SafeCollections.get(biztypeMap, "com.valdanor.startup.xlog.XlogUploadMsgHandler").add(6);
        SafeCollections.put(pushProcBackUpMap, "com.valdanor.startup.xlog.XlogUploadMsgHandler", true);
        SafeCollections.put(pushMsgReceiveProc, "com.valdanor.startup.xlog.XlogUploadMsgHandler", new HashSet<String>());
        SafeCollections.get(pushMsgReceiveProc, "com.valdanor.startup.xlog.XlogUploadMsgHandler").add("MAIN");

    }
}
