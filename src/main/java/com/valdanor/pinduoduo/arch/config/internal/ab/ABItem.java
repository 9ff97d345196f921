package com.valdanor.pinduoduo.arch.config.internal.ab;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One A/B switch as the server sends and the store keeps it. The short JSON names must match
 * the stored data (and ABItem_PddJsonParser).
 */
public class ABItem implements Serializable {
    @SerializedName("k")
    public String key;
    @SerializedName("v")
    public boolean value;
    @SerializedName("t")
    public int type;
    @SerializedName("h")
    public String reason;
    @SerializedName("p")
    public int updateFlag;

    public void setKeyValue(String key, boolean value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String toString() {
        return "ABItem{" +
                "key='" + key + '\'' +
                ", value=" + value +
                ", type=" + type +
                ", reason=" + reason +
                ", updateFlag=" + updateFlag +
                '}';
    }
}
