/*
 * Wraps each Java2C native entry point in the same guard. If NovaSoManager reports the native
 * library as not loaded, the method logs a warning and returns. Otherwise it forwards its
 * arguments and logs any Throwable instead of propagating it. Callers can therefore invoke any of
 * these methods at any time, even before loading, but a call made before the load is dropped, not
 * queued. updateAllowExpiredResultHostConfig is the only method that alters its argument, passing
 * a copy.
 */
package com.valdanor.basiccomponent.nova_adaptor.jni;

import com.valdanor.basiccomponent.nova_adaptor.NovaSoManager;
import com.valdanor.basiccomponent.nova_adaptor.base.NovaAdaptorConfigStruct;
import com.valdanor.core.log.Logger2;

import java.util.ArrayList;
import java.util.List;

public class NovaNativeBridge { // java call this class
    public static void registerNativeXlog(int level) {
        // The try also encloses isLoaded, so an exception from the load check is logged like a
        // native failure.
        try {
            if (!NovaSoManager.isLoaded()) {
                Logger2.warn("NovaLogic", "RegisterNativeXlog but so not load succ");
                return;
            }
            // level is forwarded as given; no range check is done on this side.
            Java2C.RegisterNativeXlog(level);
        } catch (Throwable t) {
            // Only t.toString() is logged, so there is no stack trace, unlike the config manager's
            // handlers.
            Logger2.error("NovaLogic", "RegisterNativeXlog e:%s", t.toString());
        }
    }

    public static void setTitanSoPath(String titanSoPath) {
        try {
            if (!NovaSoManager.isLoaded()) {
                Logger2.warn("NovaLogic", "SetTitanSoPath but so not load succ");
                return;
            }
            // titanSoPath is forwarded as given, null included.
            Java2C.SetTitanSoPath(titanSoPath);
        } catch (Throwable t) {
            Logger2.error("NovaLogic", "SetTitanSoPath e:%s", t.toString());
        }
    }

    /** 总开关更新 */
    public static void updateNovaSwitch(boolean isEnable) {
        try {
            if (!NovaSoManager.isLoaded()) {
                Logger2.warn("NovaLogic", "UpdateNovaSwitch but so not load succ");
                return;
            }
            // No previous value is remembered, so repeating the same flag calls into native code
            // every time.
            Java2C.UpdateNovaSwitch(isEnable);
        } catch (Throwable t) {
            Logger2.error("NovaLogic", "UpdateNovaSwitch e:%s", t.toString());
        }
    }

    /** httpdns开关更新 */
    public static void updateNovaHttpdnsSwitch(boolean isEnable) {
        try {
            if (!NovaSoManager.isLoaded()) {
                Logger2.warn("NovaLogic", "UpdateNovaHttpdnsSwitch but so not load succ");
                return;
            }
            // Same guard as updateNovaSwitch; the flag is forwarded unchanged, with no dependency
            // on the main switch checked here.
            Java2C.UpdateNovaHttpdnsSwitch(isEnable);
        } catch (Throwable t) {
            Logger2.error("NovaLogic", "UpdateNovaHttpdnsSwitch e:%s", t.toString());
        }
    }

    /** ipv6接口开关 */
    public static void updateNovaIPv6Switch(boolean isEnable) {
        try {
            if (!NovaSoManager.isLoaded()) {
                Logger2.warn("NovaLogic", "UpdateNovaIPv6Switch but so not load succ");
                return;
            }
            // Forwarded unchanged; nothing here ties it to the httpdns or main switch.
            Java2C.UpdateNovaIPv6Switch(isEnable);
        } catch (Throwable t) {
            Logger2.error("NovaLogic", "UpdateNovaIPv6Switch e:%s", t.toString());
        }
    }

    /** 动态更新hook开关 */
    public static void updateRefreshHookSwitch(boolean isEnable) {
        try {
            if (!NovaSoManager.isLoaded()) {
                Logger2.warn("NovaLogic", "UpdateRefreshHookSwitch but so not load succ");
                return;
            }
            // The flag alone is forwarded; refreshHook is a separate call that does not read it on
            // this side.
            Java2C.UpdateRefreshHookSwitch(isEnable);
        } catch (Throwable t) {
            Logger2.error("NovaLogic", "UpdateRefreshHookSwitch e:%s", t.toString());
        }
    }

    /** 是否hook系统的webview */
    public static void updateHookSysWebviewSwitch(boolean isEnable) {
        try {
            if (!NovaSoManager.isLoaded()) {
                Logger2.warn("NovaLogic", "UpdateHookSysWebviewSwitch but so not load succ");
                return;
            }
            // Forwarded unchanged; whether hooks are already running is not checked here.
            Java2C.UpdateHookSysWebviewSwitch(isEnable);
        } catch (Throwable t) {
            Logger2.error("NovaLogic", "UpdateHookSysWebviewSwitch e:%s", t.toString());
        }
    }

    public static void startHook() {
        try {
            if (!NovaSoManager.isLoaded()) {
                Logger2.warn("NovaLogic", "StartHook but so not load succ");
                return;
            }
            // Whether hooks are already started is not tracked here, so every call while loaded
            // reaches Java2C.StartHook.
            Java2C.StartHook();
        } catch (Throwable t) {
            Logger2.error("NovaLogic", "StartHook e:%s", t.toString());
        }
    }

    public static void refreshHook(String hostWhiteFilter, String hookDebugInfo) {
        try {
            if (!NovaSoManager.isLoaded()) {
                Logger2.warn("NovaLogic", "RefreshHook but so not load succ");
                return;
            }
            // Both strings are forwarded unchecked and may be null.
            Java2C.RefreshHook(hostWhiteFilter, hookDebugInfo);
        } catch (Throwable t) {
            Logger2.error("NovaLogic", "RefreshHook e:%s", t.toString());
        }
    }

    /** 更新参数配置 */
    public static void updateNovaParamConfig(NovaAdaptorConfigStruct.NovaParamConfig config) {
        try {
            if (!NovaSoManager.isLoaded()) {
                Logger2.warn("NovaLogic", "UpdateNovaParamConfig but so not load succ");
                return;
            }
            // The struct object is passed as is, null included; nothing is validated on this side.
            Java2C.UpdateNovaParamConfig(config);
        } catch (Throwable t) {
            Logger2.error("NovaLogic", "UpdateNovaParamConfig e:%s", t.toString());
        }
    }

    /** 更新adaptor本地配置参数 */
    public static void updateNovaAdaptorBaseConfig(NovaAdaptorConfigStruct.NovaAdaptorBaseConfig config) {
        try {
            if (!NovaSoManager.isLoaded()) {
                Logger2.warn("NovaLogic", "UpdateNovaAdaptorBaseConfig but so not load succ");
                return;
            }
            // Same pass-through as the param config, with the same null handling.
            Java2C.UpdateNovaAdaptorBaseConfig(config);
        } catch (Throwable t) {
            Logger2.error("NovaLogic", "UpdateNovaAdaptorBaseConfig e:%s", t.toString());
        }
    }

    /** 更新允许使用过期结果的host列表 */
    public static void updateAllowExpiredResultHostConfig(List<String> allowExpiredResultHostList) {
        try {
            if (!NovaSoManager.isLoaded()) {
                Logger2.warn("NovaLogic", "updateAllowExpiredResultHostConfig but so not load");
                return;
            }
            // Copies into a new ArrayList, so native code always receives an ArrayList whatever
            // List the caller supplied. A null list makes the constructor throw
            // NullPointerException, which the catch logs.
            Java2C.UpdateAllowExpiredResultHostConfig(new ArrayList<>(allowExpiredResultHostList));
        } catch (Throwable t) {
            Logger2.error("NovaLogic", "updateAllowExpiredResultHostConfig e:%s", t.toString());
        }
    }
}
