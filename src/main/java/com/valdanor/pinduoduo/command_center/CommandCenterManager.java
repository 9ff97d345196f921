package com.valdanor.pinduoduo.command_center;

import android.util.Pair;

/**
 * Holds the push biz type that carries command center messages and the receiver they go to.
 */
public class CommandCenterManager {
    private static final CommandCenterManager INSTANCE = new CommandCenterManager();

    private volatile int bizType;
    private volatile CommandCenterPush.Receiver receiver;

    public static CommandCenterManager getInstance() {
        return INSTANCE;
    }

    public void registerBizType(int bizType) {
        this.bizType = bizType;
    }

    public Pair<Integer, CommandCenterPush.Receiver> getBizTypeAndReceiver() {
        return new Pair<>(bizType, receiver);
    }
}
