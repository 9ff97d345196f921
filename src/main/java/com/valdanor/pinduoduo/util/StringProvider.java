/*
 * Resolves a string resource id to text, optionally formatted with arguments.
 */
package com.valdanor.pinduoduo.util;

public interface StringProvider {
    String getString(int resId);

    String getString(int resId, Object... args);
}
