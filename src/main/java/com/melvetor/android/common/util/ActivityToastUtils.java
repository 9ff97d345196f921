package com.melvetor.android.common.util;

/**
 * Another name for ToastUtil.
 */
public class ActivityToastUtils extends ToastUtil {
}
