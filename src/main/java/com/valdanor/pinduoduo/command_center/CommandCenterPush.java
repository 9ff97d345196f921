package com.valdanor.pinduoduo.command_center;

/**
 * Command center messages pushed over the long link.
 */
public class CommandCenterPush {

    public interface Receiver {
        void onMessage(String body, int bizType);
    }
}
