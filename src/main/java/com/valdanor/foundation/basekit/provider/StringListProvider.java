/*
 * Supplies a list of strings to callers through a single getter.
 */
package com.valdanor.foundation.basekit.provider;

import java.util.List;

/**
 * @Description: 通用提供器
 */
public interface StringListProvider {
    List<String> getItems();
}
