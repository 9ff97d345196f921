/*
 * Gson-mapped holder for an experiment list: "type" stays 0 when the JSON omits it, and "items"
 * stays null when absent. The getters and setters only store and return values, with no checks or
 * copying.
 */
package com.valdanor.pinduoduo.arch.config.debugger.bean;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.arch.config.internal.abexp.ABExpPairs;

import java.util.List;

public class AbExpConfigBean {
    @SerializedName("type")
    private int type = 0;

    @SerializedName("items")
    private List<ABExpPairs.ABExpItem> abExpItems;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public List<ABExpPairs.ABExpItem> getAbExpItems() {
        return abExpItems;
    }

    public void setAbExpItems(List<ABExpPairs.ABExpItem> abExpItems) {
        this.abExpItems = abExpItems;
    }
}
