/*
 * Static helpers that answer platform questions: which proxy to use for a URL, the current network
 * info, and whether a server's certificate chain is trusted for a host. VerifyCertChain runs in a
 * fixed order: it parses each encoded certificate and checks its validity dates, matches the host
 * name against the first certificate, validates the chain with the platform trust manager, and
 * only when pin hashes are given compares them with the validated chain through
 * hitCertificatePinner. The default X509TrustManager is created once and cached in a static field
 * shared by later calls. Failures are logged and mapped to null or VERIFY_FAIL rather than thrown.
 */
package com.valdanor.basiccomponent.pnet.jni.struct;

import android.content.res.Resources;
import android.net.http.X509TrustManagerExtensions;
import android.os.Build;
import android.text.TextUtils;

import okio.ByteString;
import com.valdanor.basiccomponent.pnet.NetInfoProvider;
import com.valdanor.basiccomponent.pnet.cert.PnetCertificateChainChecker;
import com.valdanor.basiccomponent.pnet.tls.PnetHostnameVerifier;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class PnetPlatform {
    private static final String TAG = "PnetPlatform";

    /**
     * Computed once at class load; together with API level 17 or later it selects the
     * X509TrustManagerExtensions path in VerifyCertChain.
     */
    static final boolean isAndroidPlatform = isAndroid();

    /**
     * Return codes of VerifyCertChain: VERIFY_FAIL for any failure, VERIFY_CERT_CHAIN_SUCC when
     * the chain is trusted and no pins were supplied, and VERIFY_CERT_PIN_SUCC when the chain is
     * trusted and at least one pin matched.
     */
    public static final class VerifyResult {
        public static final int VERIFY_FAIL = 0;
        public static final int VERIFY_CERT_CHAIN_SUCC = 1;
        public static final int VERIFY_CERT_PIN_SUCC = 2;
    }

    /**
     * Result of GetProxyInfo; host and port are filled only when type is not PROXY_TYPE_DIRECT.
     */
    public static final class ProxyInfo {
        public static final int PROXY_TYPE_DIRECT = 0;
        public static final int PROXY_TYPE_HTTP = 1;
        public static final int PROXY_TYPE_SOCKS = 2;
        public static final int PROXY_TYPE_HTTP_TUNNEL = 3; // HTTP proxy used for a non-http:// URL

        public int type = PROXY_TYPE_DIRECT;
        public String host;
        public short port;
    }

    /**
     * True only when the java.vm.name system property equals "Dalvik".
     */
    private static boolean isAndroid() {
        return SafeCollections.equal("Dalvik", (Object) System.getProperty("java.vm.name"));
    }

    static ProxyInfo GetProxyInfo(String url) {
        try {
            if (TextUtils.isEmpty(url)) {
                Logger2.error(TAG, "GetProxyInfo but url null");
                return null;
            }

            // Without a default selector, the standard http.proxyHost and http.proxyPort
            // properties are used instead, and both must be non-empty.
            ProxySelector proxySelector = ProxySelector.getDefault();
            if (proxySelector == null) {
                Logger2.debug(TAG, "GetProxyInfo proxySelector null, use system property instead");
                String proxyHost = System.getProperty("http.proxyHost");
                String proxyPort = System.getProperty("http.proxyPort");
                if (TextUtils.isEmpty(proxyHost) || TextUtils.isEmpty(proxyPort)) return null;

                ProxyInfo proxyInfo = new ProxyInfo();
                proxyInfo.type = url.startsWith("http://") ? ProxyInfo.PROXY_TYPE_HTTP : ProxyInfo.PROXY_TYPE_HTTP_TUNNEL;
                proxyInfo.host = proxyHost;
                proxyInfo.port = Short.parseShort(proxyPort);
                return proxyInfo;
            }

            // new URI(url) throws on a malformed URL, which ends in the catch below with a null
            // result.
            List<Proxy> proxyList = proxySelector.select(new URI(url));
            if (proxyList == null || proxyList.isEmpty()) return null;

            ProxyInfo proxyInfo = new ProxyInfo();
            // The first HTTP proxy anywhere in the list wins, even if a DIRECT or SOCKS entry
            // comes before it.
            for (Proxy proxy : proxyList) {
                if (proxy.type() == Proxy.Type.HTTP) {
                    proxyInfo.type = url.startsWith("http://") ? ProxyInfo.PROXY_TYPE_HTTP : ProxyInfo.PROXY_TYPE_HTTP_TUNNEL;
                    proxyInfo.host = ((InetSocketAddress) proxy.address()).getHostName();
                    proxyInfo.port = (short) ((InetSocketAddress) proxy.address()).getPort();
                    return proxyInfo;
                }
            }

            // No HTTP proxy was listed, so the first entry decides: DIRECT keeps the default type
            // and no host, and a SOCKS entry becomes PROXY_TYPE_SOCKS with its address.
            Proxy proxy = proxyList.get(0);
            if (proxy.type() != Proxy.Type.DIRECT)
                proxyInfo.type = (proxy.type() == Proxy.Type.HTTP ? ProxyInfo.PROXY_TYPE_HTTP : ProxyInfo.PROXY_TYPE_SOCKS);

            if (ProxyInfo.PROXY_TYPE_HTTP == proxyInfo.type && !url.startsWith("http://")) {
                proxyInfo.type = ProxyInfo.PROXY_TYPE_HTTP_TUNNEL;
            }

            if (proxyInfo.type != ProxyInfo.PROXY_TYPE_DIRECT) {
                proxyInfo.host = ((InetSocketAddress) proxy.address()).getHostName();
                proxyInfo.port = (short) ((InetSocketAddress) proxy.address()).getPort();
            }
            return proxyInfo;
        } catch (Throwable e) {
            Logger2.error(TAG, "GetProxyInfo t:" + e);
        }
        return null;
    }

    /**
     * Takes the host name, the server certificates as encoded bytes with the one checked against
     * the host first, and optional pin strings prefixed "sha256/" or "sha1/". A null or empty pin
     * list skips pinning, so a trusted chain returns VERIFY_CERT_CHAIN_SUCC.
     */
    static int VerifyCertChain(String szServerName, ArrayList<byte[]> alServerCert, ArrayList<String> alCertificatePinnerHash) {
        if (TextUtils.isEmpty(szServerName) || alServerCert == null || alServerCert.isEmpty()) {
            Logger2.error(TAG, "VerifyCertChain param error1，host:%s", szServerName);
            return VerifyResult.VERIFY_FAIL;
        }

        final boolean bUseCertificatePnner = (alCertificatePinnerHash != null && (!alCertificatePinnerHash.isEmpty()));
        final X509TrustManager platformTrustManager = getPnetTrustManager();
        // Without a usable default trust manager no chain can be checked, so verification fails
        // outright.
        if (null == platformTrustManager) return VerifyResult.VERIFY_FAIL;

        // step 1. load cert into array
        X509Certificate[] x509Certs;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            x509Certs = new X509Certificate[alServerCert.size()];
            int certIndex = 0;
            // Each blob is parsed as X.509 and must be inside its validity window now; an expired
            // or not-yet-valid certificate throws CertificateException, and the whole check fails.
            for (byte[] certData : alServerCert) {
                ByteArrayInputStream bis = new ByteArrayInputStream(certData);
                X509Certificate x509cert = (X509Certificate) cf.generateCertificate(bis);
                safeClose(bis);
                // Logging is wrapped separately so that a failure while formatting the log line
                // cannot abort verification.
                try {
                    Logger2.info(TAG, "issuer:%s, subject:%s, start_ts:%s, end_ts:%s, sigAlgName:%s, publicKeyAlgName:%s",
                            x509cert.getIssuerX500Principal().getName(),
                            x509cert.getSubjectX500Principal().getName(),
                            x509cert.getNotBefore().toString(),
                            x509cert.getNotAfter().toString(),
                            x509cert.getSigAlgName(),
                            x509cert.getPublicKey().getAlgorithm());
                } catch (Throwable t) {
                }
                x509cert.checkValidity();
                x509Certs[certIndex] = x509cert;
                certIndex++;
            }
        } catch (CertificateException e) {
            Logger2.error(TAG, "step2 fail:CertificateException:%s", e.getMessage());
            return VerifyResult.VERIFY_FAIL;
        } catch (Throwable t) {
            Logger2.error(TAG, "step2 fail:%s", SafeCollections.getMessage(t));
            return VerifyResult.VERIFY_FAIL;
        }

        // step 2. verify host name
        if (!PnetHostnameVerifier.getInstance().verify(szServerName, x509Certs[0])) {
            Logger2.error(TAG, "host:%s, cert subject name:%s, verify hostname fail", szServerName, x509Certs[0]);
            return VerifyResult.VERIFY_FAIL;
        }

        // step 3. verify cert chain
        List<Certificate> certificateList;
        // On Android API 17 or later, X509TrustManagerExtensions validates the chain for this host
        // and returns the chain it trusted, and that chain is what pins are later matched against;
        // otherwise PnetCertificateChainChecker builds the list from the same trust manager.
        if (isAndroidPlatform && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                List<X509Certificate> trustedChain = (new X509TrustManagerExtensions(platformTrustManager)).checkServerTrusted(x509Certs, "RSA", szServerName);
                if (!bUseCertificatePnner) return VerifyResult.VERIFY_CERT_CHAIN_SUCC;

                certificateList = new ArrayList<>(trustedChain);
            } catch (Throwable t) {
                Logger2.error(TAG, "checkServerTrusted failed:%s", SafeCollections.getMessage(t));
                return VerifyResult.VERIFY_FAIL;
            }
        } else {
            try {
                ArrayList<X509Certificate> certificates = new ArrayList<>(Arrays.asList(x509Certs));
                certificateList = PnetCertificateChainChecker.get(platformTrustManager).check(certificates);
                if (!bUseCertificatePnner) return VerifyResult.VERIFY_CERT_CHAIN_SUCC;
            } catch (Throwable t) {
                Logger2.error(TAG, "PnetCertificateChainChecker check fail:%s", SafeCollections.getMessage(t));
                return VerifyResult.VERIFY_FAIL;
            }
        }

        // step 4. verify cert pinning hash
        if (certificateList == null || certificateList.isEmpty()) {
            // A null or empty validated chain cannot match any pin, so it counts as failure.
            Logger2.error(TAG, "certificatePinner fail");
            return VerifyResult.VERIFY_FAIL;
        }

        // A single pin matching any one certificate of the validated chain is enough.
        if (hitCertificatePinner(certificateList, alCertificatePinnerHash)) {
            return VerifyResult.VERIFY_CERT_PIN_SUCC;
        }
        return VerifyResult.VERIFY_FAIL;
    }

    /**
     * Delegates to the NetInfoProvider singleton on every call, with no caching here.
     */
    static TNetInfo GetNetInfo() {
        return NetInfoProvider.getInstance().getNetInfo();
    }

    /**
     * Cached default trust manager; it stays null until a lookup succeeds, so a failed lookup is
     * retried on the next call.
     */
    private static X509TrustManager pnetTrustManager = null;

    private static X509TrustManager getPnetTrustManager() {
        if (null == pnetTrustManager) {
            try {
                // Initialising the factory with a null KeyStore makes it use the platform's
                // default trusted certificates.
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init((KeyStore) null);
                TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                // Exactly one X509TrustManager is expected; any other result is logged and yields
                // null without caching.
                if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                    Logger2.error(TAG, "Unexpected default trust managers:" + Arrays.toString(trustManagers));
                    return null;
                }
                pnetTrustManager = (X509TrustManager) trustManagers[0];
            } catch (GeneralSecurityException e) {
                Logger2.error(TAG, "platformTrustManager:GeneralSecurityException:%s", e.getMessage());
            } catch (Resources.NotFoundException e) {
                Logger2.error(TAG, "getlatformTrustManager:Resources.NotFoundException:%s", e.getMessage());
            } catch (Throwable ignore) {
                return null;
            }
        }

        return pnetTrustManager;
    }

    /**
     * Close failures are logged and swallowed so they never interrupt certificate parsing.
     */
    private static void safeClose(Closeable closeable) {
        try {
            closeable.close();
        } catch (Throwable e) {
            Logger2.error(TAG, "safeClose:%s", SafeCollections.getMessage(e));
        }
    }

    /**
     * Returns true if, ignoring case, the Base64 SHA-256 or SHA-1 digest of any certificate equals
     * a pin's text after its "sha256/" prefix (7 chars) or "sha1/" prefix (5 chars). Empty pins
     * and pins with other prefixes are skipped. A thrown error, such as a certificate that is not
     * X509, is logged, and the method returns whatever was found before it.
     */
    static boolean hitCertificatePinner(List<Certificate> certificateList, ArrayList<String> alCertificatePinnerHash) {
        boolean bHit = false;

        try {
            for (Certificate certificate : certificateList) {
                if (null == certificate) continue;

                String sha256Value = sha256((X509Certificate) certificate);
                String sha1Value = sha1((X509Certificate) certificate);

                for (String certificatePinnerString : alCertificatePinnerHash) {
                    if (TextUtils.isEmpty(certificatePinnerString)) continue;

                    if (certificatePinnerString.startsWith("sha256/")) {
                        if (sha256Value != null && sha256Value.equalsIgnoreCase(certificatePinnerString.substring(7))) {
                            bHit = true;
                            Logger2.info(TAG, "hitCertificatePinner:sha256:%s", sha256Value);
                            // This break leaves only the pin loop; the certificate loop goes on,
                            // but bHit stays true, so the result does not change.
                            break;
                        }
                    } else if (certificatePinnerString.startsWith("sha1/")) {
                        if (sha1Value != null && sha1Value.equalsIgnoreCase(certificatePinnerString.substring(5))) {
                            bHit = true;
                            Logger2.info(TAG, "hitCertificatePinner:sha1:%s", sha1Value);
                            break;
                        }
                    }

                    if (bHit) break;
                }
            }
        } catch (Throwable e) {
            Logger2.error(TAG, "hitCertificatePinner:%s", SafeCollections.getMessage(e));
        }
        return bHit;
    }

    /**
     * Hashes the certificate's DER encoding and returns it as standard Base64, the form compared
     * against "sha256/" pins; if encoding fails, the Base64 of a fixed UTF-8 message is returned
     * instead, so the result is still a string.
     */
    private static String sha256(X509Certificate certificate) {
        ByteString sha256 = null;
        try {
            sha256 = ByteString.of(certificate.getEncoded()).sha256();

        } catch (CertificateEncodingException e) {
            sha256 = ByteString.encodeUtf8("sha256 CertificateEncodingException is occur");
        }
        return  sha256 != null ? sha256.base64() : "";
    }

    /**
     * Same as sha256 but with a SHA-1 digest, which is matched against "sha1/" pins.
     */
    private static String sha1(X509Certificate certificate) {
        ByteString sha1 = null;
        try {
            sha1 = ByteString.of(certificate.getEncoded()).sha1();
        } catch (CertificateEncodingException e) {
            sha1 = ByteString.encodeUtf8("sha1 CertificateEncodingException is occur");
        }
        return  sha1 != null ? sha1.base64() : "";
    }
}
