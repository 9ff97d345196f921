/*
 * Pairs a text push handler with the flag that TitanPushDispatcher reads to choose between the
 * main thread and the push handler thread, and forwards each message to that handler.
 */
package com.valdanor.basiccomponent.titan.push;

public final class TitanPushHandlerDelegate implements ITitanPushHandler {
    private ITitanPushHandler titanPushHandler = null;

    private boolean dispatchInMainThread = false;

    public TitanPushHandlerDelegate(ITitanPushHandler handler) {
        this.titanPushHandler = handler;
    }

    @Override
    public boolean handleMessage(TitanPushMessage msg) {
        // TitanPushDispatcher refuses to register a delegate without a handler, so the true
        // fallback is reached only by direct calls.
        if (null != this.titanPushHandler) {
            return this.titanPushHandler.handleMessage(msg);
        }
        return true;
    }

    public ITitanPushHandler getTitanPushHandler() {
        return this.titanPushHandler;
    }

    public boolean isDispatchInMainThread() {
        return dispatchInMainThread;
    }

    public void setDispatchInMainThread(boolean dispatchInMainThread) {
        this.dispatchInMainThread = dispatchInMainThread;
    }
}
