package com.valdanor.basiccomponent.titan.push;

/**
 * Receiver of unicast actions.
 */
public interface ITitanUnicastActionNewHandler {
    void handleAction(UnicastMessage msg);
}
