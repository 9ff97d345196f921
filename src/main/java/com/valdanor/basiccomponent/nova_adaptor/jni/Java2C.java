package com.valdanor.basiccomponent.nova_adaptor.jni;

import com.valdanor.basiccomponent.nova_adaptor.base.NovaAdaptorConfigStruct;

import java.util.ArrayList;

/**
 * Entry points of libNovaAdaptor; only NovaNativeBridge calls them, after NovaSoManager has
 * loaded the library.
 */
class Java2C { // java call native

    static native void RegisterNativeXlog(int level);

    static native void SetTitanSoPath(String titanSoPath);

    static native void UpdateNovaSwitch(boolean isEnable);

    static native void UpdateNovaHttpdnsSwitch(boolean isEnable);

    static native void UpdateNovaIPv6Switch(boolean isEnable);

    static native void UpdateRefreshHookSwitch(boolean isEnable);

    static native void UpdateHookSysWebviewSwitch(boolean isEnable);

    static native void StartHook();

    static native void RefreshHook(String hostWhiteFilter, String hookDebugInfo);

    static native void UpdateNovaParamConfig(NovaAdaptorConfigStruct.NovaParamConfig config);

    static native void UpdateNovaAdaptorBaseConfig(NovaAdaptorConfigStruct.NovaAdaptorBaseConfig config);

    static native void UpdateAllowExpiredResultHostConfig(ArrayList<String> allowExpiredResultHostList);
}
