package com.valdanor.pinduoduo.net_adapter;

import java.util.List;

/**
 * A business unit of the multi-active config: the API paths it serves, the shard keys that pick
 * its site and the sites it may be served from.
 */
public class MultiActiveApiModel {
    public int bizUnit;
    public String bizUnitName;
    public List<String> paths;
    public List<ShardKeyPriority> shardKeyPriorities;
    public List<Integer> siteIds;
}
