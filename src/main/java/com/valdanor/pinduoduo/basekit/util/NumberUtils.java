package com.valdanor.pinduoduo.basekit.util;

import com.valdanor.pinduoduo.basekit.commonutil.NumberParser;

/**
 * Another name for NumberParser.
 */
public class NumberUtils extends NumberParser {
}
