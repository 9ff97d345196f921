package com.valdanor.basiccomponent.pnet.cert;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

import okhttp3.internal.tls.CertificateChainCleaner;

/**
 * Builds the trusted chain of a server's certificates up to a root the trust manager trusts;
 * throws when there is none.
 */
public class PnetCertificateChainChecker {
    private final CertificateChainCleaner cleaner;

    private PnetCertificateChainChecker(X509TrustManager trustManager) {
        this.cleaner = CertificateChainCleaner.get(trustManager);
    }

    public static PnetCertificateChainChecker get(X509TrustManager trustManager) {
        return new PnetCertificateChainChecker(trustManager);
    }

    public List<Certificate> check(ArrayList<X509Certificate> chain) throws SSLPeerUnverifiedException {
        return cleaner.clean(new ArrayList<Certificate>(chain), "");
    }
}
