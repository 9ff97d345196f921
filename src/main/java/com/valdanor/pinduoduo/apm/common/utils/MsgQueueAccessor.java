package com.valdanor.pinduoduo.apm.common.utils;

import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import com.valdanor.pinduoduo.apm.common.ApmLogger;

import java.lang.reflect.Field;

/**
 * Reads the main looper's pending messages by reflection: the queue head and the link field.
 */
public class MsgQueueAccessor {
    private static volatile MsgQueueAccessor instance;

    private Field messagesField;
    private Field nextField;

    private MsgQueueAccessor() {
        try {
            messagesField = MessageQueue.class.getDeclaredField("mMessages");
            messagesField.setAccessible(true);
            nextField = Message.class.getDeclaredField("next");
            nextField.setAccessible(true);
        } catch (Throwable e) {
            ApmLogger.warn("Papm.MsgQueueAccessor", "reflect message queue error.", e);
        }
    }

    public static MsgQueueAccessor getInstance() {
        if (instance == null) {
            synchronized (MsgQueueAccessor.class) {
                if (instance == null) {
                    instance = new MsgQueueAccessor();
                }
            }
        }
        return instance;
    }

    /**
     * The first pending message of the main queue, or null when it cannot be read.
     */
    public Message getHead() {
        if (messagesField == null) {
            return null;
        }
        try {
            return (Message) messagesField.get(Looper.getMainLooper().getQueue());
        } catch (Throwable e) {
            return null;
        }
    }

    public Field getNextField() {
        return nextField;
    }
}
