/*
 * A named player option with a category and one typed value, plus two ab key strings and a nested
 * option read from "grey_option". Its identity in lists and hash sets comes from category and
 * optName alone. BusinessConfig.coverOptions relies on that identity through indexOf.
 */
package com.valdanor.pdd_av_fundation.pddplayer.protocol;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.f;

/**
 * ijkplayer/tronplayer参数设置选项
 */
public class PlayerOption {
    /**
     * 参数类型
     */
    public int category;
    /**
     * 参数名
     */
    @SerializedName("optname")
    public String optName;
    /**
     * 参数值
     */
    @SerializedName("longval")
    public Long longVal;
    @SerializedName("stringval")
    public String stringVal;
    @SerializedName("floatval")
    public Float floatVal;
    @SerializedName("ab_key")
    public String abKey;

    @SerializedName("ab_3_key")
    public String ab3Key;

    @SerializedName("grey_option")
    public PlayerOption option;

    /**
     * 构造函数
     *
     * @param optName 参数名
     * @param category 参数类型
     * @param val 参数值
     */
    public PlayerOption(String optName, int category,Long val) {
        // Each constructor sets just one of longVal, floatVal and stringVal; the other two stay
        // null.
        this.optName = optName;
        this.category = category;
        this.longVal = val;
    }

    public PlayerOption(String optName, int category,Float val){
        this.optName = optName;
        this.category = category;
        this.floatVal = val;
    }

    public PlayerOption(String optName, int category, String val) {
        this.optName = optName;
        this.category = category;
        this.stringVal = val;
    }

    /**
     * For a non-empty optName the hash is f.a(optName) plus category; otherwise it falls back to
     * Object's identity hash.
     */
    @Override
    public int hashCode() {
        if( !TextUtils.isEmpty(optName)){
            return f.a(optName ) + category;
        }
        return super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PlayerOption playerOption = (PlayerOption) o;
        // Value fields, ab keys and the nested option are ignored, so ("x",4,1L) equals
        // ("x",4,0L).
        return category == playerOption.category && TextUtils.equals(optName, playerOption.optName);
    }

    @Override
    public String toString() {
        // The nested option is not printed.
        return "PlayerOption: {\n" +
                "category: " + category +
                "\noptname: " + optName +
                "\nlongval: " + longVal +
                "\nstringval: " + stringVal +
                "\nfloatval: " + floatVal +
                "\nabKey: " + abKey +
                "\nab3Key: " + ab3Key +
                "\n}\n";
    }
}
