package com.valdanor.basiccomponent.pnet.tls;

import java.security.cert.X509Certificate;

import okhttp3.internal.tls.OkHostnameVerifier;

/**
 * Checks that a server certificate names the host (subject alternative names, RFC 2818).
 */
public class PnetHostnameVerifier {
    private static final PnetHostnameVerifier INSTANCE = new PnetHostnameVerifier();

    public static PnetHostnameVerifier getInstance() {
        return INSTANCE;
    }

    public boolean verify(String host, X509Certificate certificate) {
        return OkHostnameVerifier.INSTANCE.verify(host, certificate);
    }
}
