package com.valdanor.pinduoduo.sensitive;

/**
 * Names the class that serves sensitive device data; implementers narrow the return type.
 */
public interface SensitiveProvider {

    Class<?> getDelegateClass();
}
