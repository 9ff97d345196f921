package com.melvetor.android.common.util;

/**
 * Another name for IoUtils.
 */
public class CloseUtils extends IoUtils {
}
