/*
 * Decorates an X509TrustManager so that, when switched on, a server chain rejected by the wrapped
 * manager gets a second check with validity dates taken out of play. checkServerTrusted first runs
 * the wrapped check. On a CertificateException it rethrows while the static globalDisable flag is
 * true; otherwise it wraps each certificate in ExpiredIgnoringCertificate and checks the wrapped
 * chain again. The wrapper reports an unbounded validity window and swallows checkValidity
 * failures, and passes all other data, including encoded bytes and signatures, through from the
 * original certificate. Client checks and accepted issuers go straight to the wrapped manager.
 */
package com.valdanor.pinduoduo.http.ssl;

import com.valdanor.core.log.Logger2;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

public class IgnoreExpiredTrustManager implements X509TrustManager {

    private static final String TAG = "IgnoreExpiredTM";

    /**
     * Starts as true, so the relaxed second check stays off until setGlobalDisable(false) is
     * called. Because the field is static, the switch applies to every instance at once, and it is
     * read on each failed check.
     */
    private static boolean globalDisable = true;

    public static void setGlobalDisable(boolean disable) {
        Logger2.info(TAG, "setGlobalDisable: " + disable);
        globalDisable = disable;
    }

    /**
     * All checks are delegated to this manager; the constructor does not check it for null, so a
     * non-null manager must be passed in.
     */
    private final X509TrustManager defaultTm;

    public IgnoreExpiredTrustManager(X509TrustManager defaultTm) {
        this.defaultTm = defaultTm;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        defaultTm.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            Logger2.debug(TAG, "before defaultTm.checkServerTrusted");
            // Normal path: when the wrapped manager accepts the chain, nothing else runs.
            defaultTm.checkServerTrusted(chain, authType);
        } catch (CertificateException ce) {
            Logger2.warn(TAG, "globalDisable: " + globalDisable + ", defaultTm.checkServerTrusted: " + ce);
            if (globalDisable) {
                // Rethrowing the original exception keeps the wrapped manager's own result, so
                // with the default flag a rejected chain fails just as it would without the
                // wrapper.
                throw ce;
            }
            // Each certificate is wrapped one-to-one in its original position, so a chain of three
            // gives a relaxed chain of three with the leaf still first.
            X509Certificate[] relaxedChain = new X509Certificate[chain.length];
            for (int i = 0; i  < chain.length; i++) {
                relaxedChain[i] = new ExpiredIgnoringCertificate(chain[i]);
            }
            // The relaxed chain is checked again by the same manager. Any exception from this
            // call, or from the wrapping above, leaves the method directly, because the later
            // catch clause covers only the try block and not this catch block.
            defaultTm.checkServerTrusted(relaxedChain, authType);
            Logger2.info(TAG, "custom checkServerTrusted passed");
        } catch (Exception e) {
            Logger2.error(TAG, "defaultTm.checkServerTrusted: " + e);
            if (e instanceof IllegalArgumentException) {
                throw (IllegalArgumentException) e;
            }
            throw new CertificateException(e);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return defaultTm.getAcceptedIssuers();
    }

    /**
     * 包装证书，返回不限的有效期并忽略有效期校验异常，其余校验仍交给原证书
     */
    private static class ExpiredIgnoringCertificate extends X509Certificate {

        /**
         * The original certificate. Every override other than the validity ones logs and hands the
         * call to it unchanged.
         */
        private final X509Certificate certificate;

        ExpiredIgnoringCertificate(X509Certificate certificate) {
            this.certificate = certificate;
        }

        @Override
        public Date getNotBefore() {
            Logger2.info(TAG, "getNotBefore called");
            // Epoch start here and Long.MAX_VALUE milliseconds in getNotAfter give a validity
            // window that contains any practical date, so code reading these dates sees the
            // certificate as current.
            return new Date(0L);
        }

        @Override
        public Date getNotAfter() {
            Logger2.info(TAG, "getNotAfter called");
            return new Date(Long.MAX_VALUE);
        }

        @Override
        public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
            // Runs the original's check only to log why it failed. The exception is swallowed, so
            // this method returns normally for expired and not-yet-valid certificates alike.
            try {
                Logger2.info(TAG, "checkValidity called");
                certificate.checkValidity();
            } catch (Exception e) {
                Logger2.warn(TAG, "checkValidity:" + e);
                Logger2.warn(TAG, "checkValidity original cert:" + certificate.toString());
            }
        }

        @Override
        public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
            // Same as the no-argument form but for a caller-supplied date; a failure is logged
            // with the original certificate and never thrown.
            try {
                Logger2.info(TAG, "checkValidity called, date: " + date);
                certificate.checkValidity(date);
            } catch (Exception e) {
                Logger2.warn(TAG, "checkValidity date:" + e);
                Logger2.warn(TAG, "checkValidity date original cert:" + certificate.toString());
            }
        }

        @Override
        public byte[] getEncoded() throws CertificateEncodingException {
            Logger2.debug(TAG, "getEncoded called");
            // Encoded bytes, TBS data, signature and public key all come from the original, so
            // signature checks along the chain are still done against the real certificate
            // contents and only the date checks are relaxed.
            return certificate.getEncoded();
        }

        @Override
        public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
            Logger2.debug(TAG, "verify1 called");
            // Verification is delegated, so a wrong signing key still throws here as it would for
            // the original certificate.
            certificate.verify(key);
        }

        @Override
        public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
            Logger2.debug(TAG, "verify2 called");
            certificate.verify(key, sigProvider);
        }

        @Override
        public String toString() {
            Logger2.debug(TAG, "toString called");
            return certificate.toString();
        }

        @Override
        public PublicKey getPublicKey() {
            Logger2.debug(TAG, "getPublicKey called");
            return certificate.getPublicKey();
        }

        @Override
        public boolean hasUnsupportedCriticalExtension() {
            Logger2.debug(TAG, "hasUnsupportedCriticalExtension called");
            return certificate.hasUnsupportedCriticalExtension();
        }

        @Override
        public Set<String> getCriticalExtensionOIDs() {
            Logger2.debug(TAG, "getCriticalExtensionOIDs called");
            return certificate.getCriticalExtensionOIDs();
        }

        @Override
        public Set<String> getNonCriticalExtensionOIDs() {
            Logger2.debug(TAG, "getNonCriticalExtensionOIDs called");
            return certificate.getNonCriticalExtensionOIDs();
        }

        @Override
        public byte[] getExtensionValue(String oid) {
            Logger2.debug(TAG, "getExtensionValue called");
            return certificate.getExtensionValue(oid);
        }

        @Override
        public int getVersion() {
            Logger2.debug(TAG, "getVersion called");
            return certificate.getVersion();
        }

        @Override
        public BigInteger getSerialNumber() {
            Logger2.debug(TAG, "getSerialNumber called");
            return certificate.getSerialNumber();
        }

        @Override
        public Principal getIssuerDN() {
            Logger2.debug(TAG, "getIssuerDN called");
            return certificate.getIssuerDN();
        }

        @Override
        public X500Principal getIssuerX500Principal() {
            Logger2.debug(TAG, "getIssuerX500Principal called");
            return certificate.getIssuerX500Principal();
        }

        @Override
        public Principal getSubjectDN() {
            Logger2.debug(TAG, "getSubjectDN called");
            return certificate.getSubjectDN();
        }

        @Override
        public X500Principal getSubjectX500Principal() {
            Logger2.debug(TAG, "getSubjectX500Principal called");
            return certificate.getSubjectX500Principal();
        }

        @Override
        public byte[] getTBSCertificate() throws CertificateEncodingException {
            Logger2.debug(TAG, "getTBSCertificate called");
            return certificate.getTBSCertificate();
        }

        @Override
        public byte[] getSignature() {
            Logger2.debug(TAG, "getSignature called");
            return certificate.getSignature();
        }

        @Override
        public String getSigAlgName() {
            Logger2.debug(TAG, "getSigAlgName called");
            return certificate.getSigAlgName();
        }

        @Override
        public String getSigAlgOID() {
            Logger2.debug(TAG, "getSigAlgOID called");
            return certificate.getSigAlgOID();
        }

        @Override
        public byte[] getSigAlgParams() {
            Logger2.debug(TAG, "getSigAlgParams called");
            return certificate.getSigAlgParams();
        }

        @Override
        public boolean[] getIssuerUniqueID() {
            Logger2.debug(TAG, "getIssuerUniqueID called");
            return certificate.getIssuerUniqueID();
        }

        @Override
        public boolean[] getSubjectUniqueID() {
            Logger2.debug(TAG, "getSubjectUniqueID called");
            return certificate.getSubjectUniqueID();
        }

        @Override
        public boolean[] getKeyUsage() {
            Logger2.debug(TAG, "getKeyUsage called");
            return certificate.getKeyUsage();
        }

        @Override
        public List<String> getExtendedKeyUsage() throws CertificateParsingException {
            Logger2.debug(TAG, "getExtendedKeyUsage called");
            return certificate.getExtendedKeyUsage();
        }

        @Override
        public int getBasicConstraints() {
            Logger2.debug(TAG, "getBasicConstraints called");
            return certificate.getBasicConstraints();
        }

        @Override
        public Collection<List<?>> getSubjectAlternativeNames() throws CertificateParsingException {
            Logger2.debug(TAG, "getSubjectAlternativeNames called");
            return certificate.getSubjectAlternativeNames();
        }

        @Override
        public Collection<List<?>> getIssuerAlternativeNames() throws CertificateParsingException {
            Logger2.debug(TAG, "getIssuerAlternativeNames called");
            return certificate.getIssuerAlternativeNames();
        }
    }

}
