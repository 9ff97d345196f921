package com.valdanor.pinduoduo.net_base.hera.utils;

import com.valdanor.pinduoduo.net_base.hera.util.ErrorUtils;

public class ErrorMessageUtils {
    public static String getErrorMessage(Throwable t) {
        return ErrorUtils.toErrorMessage(t);
    }
}
