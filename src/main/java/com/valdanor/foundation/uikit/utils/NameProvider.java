/*
 * Single-method interface for objects that can report a name string.
 */
package com.valdanor.foundation.uikit.utils;

public interface NameProvider {

    String getName();
}
