package com.valdanor.pinduoduo.basekit.util;

/**
 * Another name for JsonUtils.
 */
public class JsonUtil extends JsonUtils {
}
