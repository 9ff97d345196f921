/*
 * Contract pairing a display label with an integer code.
 */
package com.valdanor.foundation.uikit.utils;

/**
 * @Description 通用描述
 */
public interface Descriptor {

    String getLabel();

    int getCode();
}
