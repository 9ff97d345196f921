package com.valdanor.pinduoduo.basekit.message;

/**
 * Receives the messages it was registered for in MessageCenter. Delivery is on the main thread
 * unless onReceive carries a {@link com.valdanor.pinduoduo.basekit.message.thread.ReceiveOn}.
 */
public interface MessageReceiver {
    void onReceive(Message2 message);
}
