package com.valdanor.pinduoduo.basekit.message;

/**
 * Receives the messages it was registered for in MessageCenter, on the main thread.
 */
public interface MessageReceiver {
    void onReceive(Message2 message);
}
