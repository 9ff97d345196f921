/*
 * Wraps a multicast handler together with a per-handler main-thread flag, and forwards each
 * message to the wrapped handler.
 */
package com.valdanor.basiccomponent.titan.push;

import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanMulticastMsg;
import com.valdanor.basiccomponent.titan.multicast.ITitanMulticastHandler;

public final class TitanMulticastHandlerDelegate implements ITitanMulticastHandler {
    private ITitanMulticastHandler titanMulticastHandler;

    /**
     * Only stored and returned here; nothing in this class acts on it.
     */
    private boolean dispatchInMainThread = false;

    public TitanMulticastHandlerDelegate(ITitanMulticastHandler handler) {
        this.titanMulticastHandler = handler;
    }

    @Override
    public boolean handleMessage(TitanMulticastMsg msg) {
        // With no wrapped handler, the message counts as handled and true is returned.
        if (null != titanMulticastHandler) {
            return titanMulticastHandler.handleMessage(msg);
        }
        return true;
    }

    public boolean isDispatchInMainThread() {
        return dispatchInMainThread;
    }

    public void setDispatchInMainThread(boolean dispatchInMainThread) {
        this.dispatchInMainThread = dispatchInMainThread;
    }

    public ITitanMulticastHandler getTitanMulticastHandler() {
        return this.titanMulticastHandler;
    }
}
