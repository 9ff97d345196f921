package com.valdanor.pinduoduo.basekit.util;

/**
 * Another name for RomOsUtil.
 */
public class FlymeUtils extends RomOsUtil {
}
