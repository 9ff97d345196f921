package com.valdanor.pinduoduo.titan_annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a Titan push handler; its values are listed in TitanPushHandlerCollection.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface TitanHandler {
    /**
     * The push biz types the handler takes.
     */
    int[] biztypes();

    TitanPushProcess[] pushMsgReceiveProc() default {TitanPushProcess.MAIN};

    /**
     * Whether the handler is also registered in the titan process.
     */
    boolean pushProcBackUp() default false;
}
