package com.valdanor.pinduoduo.oaid;

import com.valdanor.pinduoduo.oaid.interfaces.mmkv.IMMKV;
import com.valdanor.pinduoduo.oaid.proxy.Logger;
import com.valdanor.pinduoduo.oaid.proxy.MMKVCompat;

/**
 * The device's open advertising id (OAID) as last stored in the "oaid" module. Only the vendors'
 * id services give one out, and none is linked into this app, so it is "" until one is stored.
 */
public class OaidManager {
    private static final OaidManager instance = new OaidManager();

    private volatile String oaid;

    public static OaidManager getInstance() {
        return instance;
    }

    public String getOaid() {
        String value = oaid;
        if (value == null) {
            IMMKV store = MMKVCompat.module("oaid", true);
            value = store == null ? "" : store.getString("oaid", "");
            Logger.i("Oaid.OaidManager", "oaid from store: %s", value);
            oaid = value;
        }
        return value;
    }
}
