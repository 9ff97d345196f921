package com.valdanor.basiccomponent.titan.jni.DataStructure;

/**
 * A host native should link to ahead of use, with the shard it is linked for.
 */
public class StPreLinkShardInfoItem {
    public String host;
    public String shardKey;
    public String shardValue;

    public StPreLinkShardInfoItem(String host, String shardKey, String shardValue) {
        this.host = host;
        this.shardKey = shardKey;
        this.shardValue = shardValue;
    }

    @Override
    public String toString() {
        return "StPreLinkShardInfoItem{host='" + host + "', shardKey='" + shardKey + "', shardValue='" + shardValue + "'}";
    }
}
