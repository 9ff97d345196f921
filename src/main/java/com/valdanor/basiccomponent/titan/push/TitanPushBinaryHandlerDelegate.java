/*
 * Wraps a binary push handler together with the thread flag that TitanPushDispatcher reads when it
 * posts each binary message to either the main thread or the push handler thread.
 */
package com.valdanor.basiccomponent.titan.push;

public final class TitanPushBinaryHandlerDelegate implements ITitanPushBinaryHandler {

    private ITitanPushBinaryHandler titanPushBinaryHandler;

    private boolean dispatchInMainThread = false;

    public TitanPushBinaryHandlerDelegate(ITitanPushBinaryHandler handler) {
        this.titanPushBinaryHandler = handler;
    }

    @Override
    public boolean handleMessage(TitanPushBinaryMessage msg) {
        // The wrapped handler's result is not used; true is returned whether or not a handler is
        // set.
        if (null != titanPushBinaryHandler) {
            titanPushBinaryHandler.handleMessage(msg);
        }
        return true;
    }

    public ITitanPushBinaryHandler getTitanPushBinaryHandler() {
        return this.titanPushBinaryHandler;
    }

    public boolean isDispatchInMainThread() {
        return dispatchInMainThread;
    }

    public void setDispatchInMainThread(boolean dispatchInMainThread) {
        this.dispatchInMainThread = dispatchInMainThread;
    }
}
