package com.valdanor.pinduoduo.basekit.util;

/**
 * Another name for RomOsUtil.
 */
public class RomChecker extends RomOsUtil {
}
