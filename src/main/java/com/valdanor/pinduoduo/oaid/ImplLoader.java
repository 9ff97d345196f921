package com.valdanor.pinduoduo.oaid;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.mmkv.MmkvFactory;
import com.valdanor.pinduoduo.mmkv.MmkvSharedPreferences;
import com.valdanor.pinduoduo.oaid.interfaces.ILogger;
import com.valdanor.pinduoduo.oaid.interfaces.IRomOsUtil;
import com.valdanor.pinduoduo.oaid.interfaces.mmkv.IMMKV;
import com.valdanor.pinduoduo.oaid.interfaces.mmkv.IMMKVCompat;
import com.valdanor.pinduoduo.oaid.rom.RomOsUtilsImpl;

/**
 * The app's implementations of the OAID module's interfaces; AdapterImplContainer finds this
 * class by name.
 */
class ImplLoader {
    static Object getRealImplInstance(Class<?> clazz) {
        if (clazz == ILogger.class) {
            return (ILogger) (priority, tag, msg, t) -> Logger2.print(priority, tag, msg, null, t);
        }
        if (clazz == IRomOsUtil.class) {
            return new RomOsUtilsImpl();
        }
        if (clazz == IMMKVCompat.class) {
            return (IMMKVCompat) (prefix, permanent) -> {
                final MmkvSharedPreferences prefs = MmkvFactory.open("oaid_" + prefix, permanent);
                return new IMMKV() {
                    @Override
                    public String getString(String key, String defaultValue) {
                        return prefs.getString(key, defaultValue);
                    }

                    @Override
                    public void putString(String key, String value) {
                        prefs.putString(key, value);
                    }
                };
            };
        }
        return null;
    }
}
