/*
 * Shared strings: a log tag for so-diff code and an error message.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

public interface Constants {
    String SO_DIFF_TAG = "Vita.SoDiff";
    interface ErrorMsg {
        String VERSION_BLOCK = "version block";
    }
}
