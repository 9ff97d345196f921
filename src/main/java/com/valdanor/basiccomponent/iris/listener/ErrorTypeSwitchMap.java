package com.valdanor.basiccomponent.iris.listener;

import am_okdownload.core.b.a_2;

import java.util.HashMap;
import java.util.Map;

/**
 * Error type of each end cause (by ordinal): 1 cancelled, 2 completed, 3 to 5 errors that may be
 * retried, 0 anything else.
 */
class ErrorTypeSwitchMap {
    static final Map<Integer, Integer> errorTypeMap = new HashMap<>();

    static {
        for (a_2 cause : a_2.values()) {
            errorTypeMap.put(cause.ordinal(), 0);
        }
        errorTypeMap.put(a_2.CANCELED.ordinal(), 1);
        errorTypeMap.put(a_2.COMPLETED.ordinal(), 2);
        errorTypeMap.put(a_2.ERROR.ordinal(), 3);
        errorTypeMap.put(a_2.FILE_BUSY.ordinal(), 4);
        errorTypeMap.put(a_2.PRE_ALLOCATE_FAILED.ordinal(), 5);
    }
}
