package com.valdanor.pinduoduo.secure_interface;

/**
 * Secure store read by index. Commands (19: kernel info, 20: cgroup read) come from the same store
 * as the other secure values.
 */
public interface SecureInterface {

    String getSecureValue(int position);

    default String getCommand(int position) {
        return getSecureValue(position);
    }
}
