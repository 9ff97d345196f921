package com.valdanor.pinduoduo.vita.patch.error;

/**
 * An encrypted component package could not be decrypted.
 */
public class DecryptException extends Exception {
    public DecryptException(String message) {
        super(message);
    }
}
