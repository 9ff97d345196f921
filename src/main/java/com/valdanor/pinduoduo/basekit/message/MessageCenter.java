package com.valdanor.pinduoduo.basekit.message;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.basekit.message.pool.PooledMessage;
import com.valdanor.pinduoduo.basekit.message.post.AsyncPoster;
import com.valdanor.pinduoduo.basekit.message.post.BackgroundPoster;
import com.valdanor.pinduoduo.basekit.message.thread.ThreadMode;
import com.valdanor.pinduoduo.threadpool.PddExecutor;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The app's message bus. Receivers register for message names and are held until they
 * unregister; a message sent with a name reaches every receiver registered for it, posted to the
 * main thread (PooledMessage's default thread mode). send(message, true) also hands the message to
 * the other processes.
 */
public class MessageCenter {
    private static final String TAG = "MessageCenter";

    private static final MessageCenter instance = new MessageCenter();

    private final Map<String, List<PooledMessage>> receivers = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final BackgroundPoster backgroundPoster = new BackgroundPoster(this);
    private final AsyncPoster asyncPoster = new AsyncPoster(this);

    private MessageCenter() {
    }

    public static MessageCenter getInstance() {
        return instance;
    }

    public PddExecutor getExecutor() {
        return ThreadPool.getInstance().getIoExecutor();
    }

    public void register(MessageReceiver receiver, String name) {
        register(receiver, Collections.singletonList(name));
    }

    /**
     * Registering a receiver again for a name it already has changes nothing.
     */
    public void register(MessageReceiver receiver, List<String> names) {
        if (receiver == null || names == null) {
            return;
        }
        synchronized (receivers) {
            for (String name : names) {
                if (TextUtils.isEmpty(name) || indexOf(name, receiver) >= 0) {
                    continue;
                }
                List<PooledMessage> list = receivers.get(name);
                if (list == null) {
                    list = new ArrayList<>();
                    receivers.put(name, list);
                }
                PooledMessage pooledMessage = PooledMessage.obtain();
                pooledMessage.tag = name;
                pooledMessage.setReceiver(receiver, false, PooledMessage.defaultThreadMode);
                list.add(pooledMessage);
            }
        }
    }

    public void unregister(MessageReceiver receiver) {
        if (receiver == null) {
            return;
        }
        synchronized (receivers) {
            unregister(receiver, new ArrayList<>(receivers.keySet()));
        }
    }

    public void unregister(MessageReceiver receiver, String name) {
        unregister(receiver, Collections.singletonList(name));
    }

    public void unregister(MessageReceiver receiver, List<String> names) {
        if (receiver == null || names == null) {
            return;
        }
        synchronized (receivers) {
            for (String name : names) {
                int index = indexOf(name, receiver);
                if (index >= 0) {
                    List<PooledMessage> list = receivers.get(name);
                    list.remove(index).recycle();
                    if (list.isEmpty()) {
                        receivers.remove(name);
                    }
                }
            }
        }
    }

    private int indexOf(String name, MessageReceiver receiver) {
        List<PooledMessage> list = receivers.get(name);
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getReceiver() == receiver) {
                    return i;
                }
            }
        }
        return -1;
    }

    public void send(Message2 message) {
        send(message, false);
    }

    /**
     * With crossProcess, the message also goes to the other processes of the app, which deliver
     * it to their own receivers.
     */
    public void send(Message2 message, boolean crossProcess) {
        if (message == null || TextUtils.isEmpty(message.name)) {
            return;
        }
        dispatch(message);
        if (crossProcess) {
            MultiMessageDispatcher.getInstance().send(message);
        }
    }

    /**
     * Delivers to the receivers of this process only.
     */
    public void dispatch(Message2 message) {
        if (message == null || message.name == null) {
            return;
        }
        List<MessageReceiver> targets;
        List<ThreadMode> modes;
        synchronized (receivers) {
            List<PooledMessage> list = receivers.get(message.name);
            if (list == null) {
                return;
            }
            targets = new ArrayList<>(list.size());
            modes = new ArrayList<>(list.size());
            for (PooledMessage pooled : list) {
                targets.add(pooled.getReceiver());
                modes.add(pooled.getThreadMode());
            }
        }
        Iterator<MessageReceiver> iterator = targets.iterator();
        Iterator<ThreadMode> modeIterator = modes.iterator();
        while (iterator.hasNext()) {
            MessageReceiver receiver = iterator.next();
            ThreadMode mode = modeIterator.next();
            if (receiver != null) {
                post(receiver, mode, message);
            }
        }
    }

    private void post(final MessageReceiver receiver, ThreadMode threadMode, final Message2 message) {
        boolean onMain = Looper.myLooper() == Looper.getMainLooper();
        switch (threadMode) {
            case POSTING:
                receiver.onReceive(message);
                break;
            case MAIN:
                if (onMain) {
                    receiver.onReceive(message);
                    break;
                }
                // fall through: posted like MAIN_ORDERED
            case MAIN_ORDERED:
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        receiver.onReceive(message);
                    }
                });
                break;
            case BACKGROUND:
                if (onMain) {
                    backgroundPoster.enqueue(receiver, message);
                } else {
                    receiver.onReceive(message);
                }
                break;
            case ASYNC:
                asyncPoster.enqueue(receiver, message);
                break;
            default:
                Logger2.error(TAG, "unknown thread mode " + threadMode);
        }
    }
}
