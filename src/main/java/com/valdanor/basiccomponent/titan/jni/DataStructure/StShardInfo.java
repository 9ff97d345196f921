package com.valdanor.basiccomponent.titan.jni.DataStructure;

import java.util.HashMap;

/**
 * The key and value requests are sharded by (uid or pdd_id), with the biz unit it belongs to.
 */
public class StShardInfo {
    public String shardKey;
    public String shardValue;
    public String bizUnit;
    public HashMap<String, String> extra;

    public StShardInfo(String shardKey, String shardValue, String bizUnit, HashMap<String, String> extra) {
        this.shardKey = shardKey;
        this.shardValue = shardValue;
        this.bizUnit = bizUnit;
        this.extra = extra;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StShardInfo)) return false;
        StShardInfo that = (StShardInfo) o;
        return eq(shardKey, that.shardKey) && eq(shardValue, that.shardValue) && eq(bizUnit, that.bizUnit)
                && eq(extra, that.extra);
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        int result = shardKey != null ? shardKey.hashCode() : 0;
        return 31 * result + (shardValue != null ? shardValue.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "StShardInfo{shardKey='" + shardKey + "', shardValue='" + shardValue + "', bizUnit='" + bizUnit + "'}";
    }
}
