package com.valdanor.pinduoduo.arch.config.debugger.bean;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.arch.config.internal.ab.ABItem;

import java.util.List;

/**
 * Scanned A/B debug data: type 0 carries the items themselves, any other type only the keys,
 * whose items are then fetched from the debug server.
 */
public class AbDebuggerData {
    @SerializedName("type")
    private int type = 0;

    @SerializedName("items")
    private List<ABItem> abItems;

    @SerializedName("keys")
    private List<String> abKeys;

    public int getType() {
        return type;
    }

    public List<ABItem> getAbItems() {
        return abItems;
    }

    public List<String> getAbKeys() {
        return abKeys;
    }

    @Override
    public String toString() {
        return "AbDebuggerData{type=" + type + ", abItems=" + abItems + ", abKeys=" + abKeys + '}';
    }
}
