package com.valdanor.pinduoduo.http.ssl;

/**
 * Process-wide TLS switches. Ignoring expired certificates is carried out by
 * IgnoreExpiredTrustManager, which stays strict while the switch is off.
 */
public class SslConfig {
    public static void setIgnoreCertificateExpired(boolean ignore) {
        IgnoreExpiredTrustManager.setGlobalDisable(!ignore);
    }
}
