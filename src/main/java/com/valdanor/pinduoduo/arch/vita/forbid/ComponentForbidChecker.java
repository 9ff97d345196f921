/*
 * Declares a single yes-or-no check on a component id.
 */
package com.valdanor.pinduoduo.arch.vita.forbid;

public interface ComponentForbidChecker {
    boolean isForbidden(String componentId);
}
