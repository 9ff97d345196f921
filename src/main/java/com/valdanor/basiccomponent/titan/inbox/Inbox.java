package com.valdanor.basiccomponent.titan.inbox;

/**
 * Deprecated receiver of inbox messages, registered by inbox type.
 */
@Deprecated
public interface Inbox {
    void didReceiveMessage(InboxMessage message);
}
