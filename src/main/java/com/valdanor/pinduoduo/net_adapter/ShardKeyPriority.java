package com.valdanor.pinduoduo.net_adapter;

/**
 * A shard key of a business unit; the lower the priority value, the earlier it is tried.
 */
public class ShardKeyPriority {
    public String key;
    public int priority;
}
