/*
 * Loads the native library configImpl on class initialization and exposes two native lookups keyed
 * by an int type.
 */
package com.valdanor.pinduoduo.remote_config_default_impl;

import com.valdanor.foundation.basekit.utils.SoLoaderUtil;

public class Security {
    static {
        SoLoaderUtil.loadSo("configImpl");
    }

    public static native byte[] getByte(int type);

    public static native String getString(int type);
}
