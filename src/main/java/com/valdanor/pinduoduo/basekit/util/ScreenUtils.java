package com.valdanor.pinduoduo.basekit.util;

/**
 * Another name for ScreenUtil.
 */
public class ScreenUtils extends ScreenUtil {
}
