/*
 * Lets a Message2 be sent without naming the transport behind it.
 */
package com.valdanor.pinduoduo.basekit.message;

public interface MessageSender {
    void send(Message2 message);
}
