package com.valdanor.pinduoduo.basekit.message.thread;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Put on a receiver's onReceive to choose the thread MessageCenter delivers on.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReceiveOn {
    ThreadMode value();
}
