package com.valdanor.pinduoduo.arch.vita;

/**
 * Supplies the key version of encrypted components and decrypts their secure key.
 */
public interface IVitaSecurity {
    int getVitaKeyVersion();

    byte[] decryptVitaSecureKey(byte[] secureKey);
}
