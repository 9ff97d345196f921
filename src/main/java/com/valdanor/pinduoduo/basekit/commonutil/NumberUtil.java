package com.valdanor.pinduoduo.basekit.commonutil;

/**
 * Another name for NumberParser.
 */
public class NumberUtil extends NumberParser {
}
