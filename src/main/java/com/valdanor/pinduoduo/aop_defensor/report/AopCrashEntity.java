/*
 * Holds one blacklist rule read from JSON through the Gson field names. A report matches only if
 * its type and message equal the rule's values and one of its top stack frames equals crash_stack.
 */
package com.valdanor.pinduoduo.aop_defensor.report;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.log.Logger2;

/**
 * 用于控制AopCrashEvent是否过滤
 */
class AopCrashEntity {
    private static final String TAG = "Aop.AopCrashEntity";
    /**
     * This is the highest frame index examined. The loop uses <=, so indices 0 to 5 are compared:
     * six frames out of, say, ten.
     */
    private static final int MAX_STACK_SIZE = 5;

    @SerializedName("crash_type")
    private int crashType;

    @SerializedName("crash_stack")
    private String crashStack = "";

    @SerializedName("error_msg")
    private String errorMsg = "";

    public int getCrashType() {
        return crashType;
    }

    public String getCrashStack() {
        return crashStack;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * 判断AopCrashEvent是否匹配
     *
     * @return 是否匹配上
     */
    public boolean isMatch(int crashType, String errorMsg, Throwable throwable) {
        if (this.crashType != crashType) {
            return false;
        }
        // A null message never matches the default empty rule, because TextUtils.equals(null, "")
        // is false.
        if (!TextUtils.equals(errorMsg, this.errorMsg)) {
            return false;
        }
        return isMatchStack(throwable);
    }

    /**
     * 判断栈是否匹配上
     *
     * @param throwable 崩溃的异常
     * @return 是否匹配上
     */
    private boolean isMatchStack(Throwable throwable) {
        // A null throwable throws here; report catches that around the interceptor and goes on
        // reporting.
        StackTraceElement[] stack = throwable.getStackTrace();
        for (int i = 0; i < stack.length && i <= MAX_STACK_SIZE; i++) {
            StackTraceElement stackTrace = stack[i];
            // Frames are compared as "ClassName.methodName", for example "a.b.C.run", without a
            // line number, so any line inside that method matches.
            String stackString = stackTrace.getClassName() + "." + stackTrace.getMethodName();
            if (TextUtils.equals(stackString, this.crashStack)) {
                Logger2.info(TAG, "match stack : %s", stackString);
                return true;
            }
        }
        return false;
    }
}
