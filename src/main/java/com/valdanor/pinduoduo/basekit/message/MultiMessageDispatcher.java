/*
 * Moves Message2 objects between processes through a single dispatcher process and hands the ones
 * that came from other processes to MessageCenter. A lazily created singleton is set up once by
 * init. init stores the dispatcher process name in a static field and registers a callback that
 * feeds each incoming envelope to handleEnvelope. send encodes a message with MessageCodec and
 * passes it to k_2.a together with that process name and IpcMessageReceiver, so init has to run
 * first. handleEnvelope filters envelopes by key and by origin, then reposts the accepted ones on
 * handler.
 */
package com.valdanor.pinduoduo.basekit.message;

import android.app.PddActivityThread;
import android.text.TextUtils;

import cc.suitalk.ipcinvoker.annotation.Singleton;
import cc.suitalk.ipcinvoker.event.c;
import cc.suitalk.ipcinvoker.event.d;
import cc.suitalk.ipcinvoker.g_2;
import cc.suitalk.ipcinvoker.k_2;
import cc.suitalk.ipcinvoker.type.IPCVoid;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

public class MultiMessageDispatcher implements MessageSender {
    private static String processName;

    private static final PddHandler handler = ThreadPool.getInstance().newMainHandler(ThreadBiz.HX);

    private static volatile MultiMessageDispatcher instance;

    private static String titanProcessName = "com.valdanor.pinduoduo:titan";

    private volatile boolean initialized;

    private c<MessageEnvelope> eventReceiver;

    private MultiMessageDispatcher() {
    }

    /**
     * Double-checked locking; instance is volatile so a thread outside the lock never sees a
     * partly built object.
     */
    public static MultiMessageDispatcher getInstance() {
        if (instance == null) {
            synchronized (MultiMessageDispatcher.class) {
                if (instance == null) {
                    instance = new MultiMessageDispatcher();
                }
            }
        }

        return instance;
    }

    public void init(String dispatcherProcess) {
        if (initialized) {
            return;
        }

        // The flag is set inside the lock but before the receiver is registered. A second caller
        // therefore returns at once, even while the first is still registering.
        synchronized (MultiMessageDispatcher.class) {
            if (initialized) {
                return;
            }

            initialized = true;
        }

        Logger2.info("MultiMessageDispatcher", "[init] dispatcherProcess:" + dispatcherProcess);
        this.processName = dispatcherProcess;

        /**
         * 注册多进程消息接收
         */
        eventReceiver = new c<>(dispatcherProcess, EnvelopeEventPool.class);
        eventReceiver.a(new d<MessageEnvelope>() {
            @Override
            public void onCallback(MessageEnvelope event) {
                handleEnvelope(event);
            }
        });
    }

    private void handleEnvelope(final MessageEnvelope envelope) {
        if (envelope != null && TextUtils.equals(
                envelope.getKey(),
                MessageCodec.MULTI_MESSAGE_CENTER_KEY)
                && envelope.getData() != null) {
            String currentProcessName = PddActivityThread.currentProcessName();
            String eventProcess = envelope.getData().getString(MessageCodec.MSG_PROCESS);

            // Dispatches only when both names are known and differ. For example, current app with
            // event app:titan goes on. Equal names, or a missing MSG_PROCESS, are logged and
            // dropped, so a process never re-delivers its own message.
            if (!TextUtils.isEmpty(currentProcessName)
                    && !TextUtils.isEmpty(eventProcess)
                    && !TextUtils.equals(currentProcessName, eventProcess)) {
                Logger2.info("MultiMessageDispatcher", "ipc event onCallback(currentProcess: %s, eventProcess: %s, event: %s)",
                        currentProcessName, eventProcess, envelope.getData());

                // Delivery to MessageCenter happens later on handler, not on the thread that ran
                // the callback.
                handler.post("MultiMessageDispatcher#onNotify", new Runnable() {
                    @Override
                    public void run() {
                        MessageCenter.getInstance().send(MessageCodec.fromEnvelope(envelope), false);
                    }
                });
            } else {
                Logger2.info("MultiMessageDispatcher", "don't dispatch this event : " + envelope.getData() +
                        " , currentProcessName : " + currentProcessName + " , eventProcess : " + eventProcess);

            }
        }
    }

    @Override
    public void send(final Message2 message) {
        // Any Throwable from encoding or from the k_2.a call is logged with the message name and
        // swallowed, so callers get no failure signal.
        try {
            final MessageEnvelope envelope = MessageCodec.toEnvelope(message);
            Logger2.info("MultiMessageDispatcher", "sendMessageToOtherProcess(%s) to dispatcher process", message.name);
            k_2.a(processName, envelope, IpcMessageReceiver.class, new g_2<IPCVoid>() {
                @Override
                public void onCallback(IPCVoid v) {
                    Logger2.info("MultiMessageDispatcher", "sendMessageToOtherProcess(%s) to dispatcher process, onCallback", message.name);
                }
            });
        } catch (Throwable e) {
            Logger2.info("MultiMessageDispatcher", "sendMessageToOtherProcess fail, message name : " + message.name);
        }
    }

    /**
     * IPC server
     */
    @Singleton
    private static final class IpcMessageReceiver implements cc.suitalk.ipcinvoker.d_2<MessageEnvelope, IPCVoid> {
        private final EnvelopeEventPool events = new EnvelopeEventPool();

        /**
         * Hands each received envelope to events.b, then answers the caller's callback with
         * IPCVoid.a().
         */
        @Override
        public void invoke(final MessageEnvelope param, g_2<IPCVoid> callback) {
            events.b(param);
            callback.onCallback(IPCVoid.a());
        }
    }

    private static final class EnvelopeEventPool extends cc.suitalk.ipcinvoker.event.a_2<MessageEnvelope> {
    }
}
