/*
 * Finds a public method of MessageReceiver that takes exactly one parameter and caches it in a
 * volatile static field. The finder is synchronized, so concurrent first calls scan only once. A
 * failed search is logged and retried on the next call.
 */
package com.valdanor.pinduoduo.basekit.message.thread;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class ReceiverMethodFinder {

    private static volatile Method receiverMethod;

    public static synchronized Method findReceiverMethod() {
        if (receiverMethod != null) {
            return receiverMethod;
        }
        Method[] methods = MessageReceiver.class.getMethods();
        // The first match wins. getMethods returns methods in no defined order, so if several
        // methods take one parameter the chosen one is not fixed.
        for (Method method : methods) {
            if ((method.getModifiers() & Modifier.PUBLIC) != 0) {
                Class<?>[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == 1) {
                    receiverMethod = method;
                    break;
                }
            }
        }
        if (receiverMethod == null) {
            Logger2.error("MethodFind", "getMessageReceiverMethod is null");
        }

        return receiverMethod;
    }
}
