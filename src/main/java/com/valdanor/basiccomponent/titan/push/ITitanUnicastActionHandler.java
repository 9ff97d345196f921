package com.valdanor.basiccomponent.titan.push;

/**
 * Deprecated receiver of unicast actions; gets the message body only.
 */
@Deprecated
public interface ITitanUnicastActionHandler {
    void handleAction(String msgBody);
}
