package com.valdanor.pinduoduo.amui.exception;

/**
 * An action with no argument and no result, run by ExceptionSafe.VoidChain.
 */
public interface VoidAction {
    void accept();
}
