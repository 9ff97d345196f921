/*
 * Pins server certificates per host by comparing the TLS handshake's peer chain with pins
 * collected through the Builder. The Builder gathers host-to-pin lists, turns hex sha256 pins into
 * okhttp's base64 form, and freezes them into a CertificatePinner together with a CheckListener.
 * On each request, intercept calls check before proceeding. check asks the listener whether
 * pinning is on and reports any mismatch to it. It rethrows the mismatch only when the listener is
 * strict; otherwise the request goes ahead.
 */
package com.valdanor.pinduoduo.net_adapter.hera.certificate;

import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.io.IOException;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.CertificatePinner;
import okhttp3.Connection;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Response;
import okio.ByteString;

/**
 * Certificate pinning whose failures go to a listener and are fatal only in strict mode. It runs
 * as a network interceptor, before the request is written on the connection; stock okhttp's own
 * CertificatePinner cannot be extended.
 */
public class AdapterCertificatePinner implements Interceptor {

    /**
     * pin校验监听器
     */
    public interface CheckListener {
        boolean isEnabled();

        boolean isStrict();

        void onPinFailed(Map<String, String> map);
    }

    public static class Builder {
        private final CertificatePinner.Builder pins = new CertificatePinner.Builder();
        /**
         * Defaults to the disabled listener, so a pinner built without setListener skips every
         * check.
         */
        private CheckListener listener = NO_OP_LISTENER;

        public Builder setListener(CheckListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Skips an empty host key, a null or empty list, and empty pin strings; repeated calls add
         * to the same builder. Each pin passes through toBase64Pin before okhttp stores it, so
         * okhttp's own pin-format rules apply to the result.
         */
        public Builder addCertificates(Map<String, List<String>> map) {
            if (map == null || SafeCollections.size(map) <= 0) {
                Logger2.w("AdapterCertificatePinner", "certficatePinnerInfo is null");
                return this;
            }
            for (String key : map.keySet()) {
                if (!TextUtils.isEmpty(key)) {
                    List list = (List) SafeCollections.get(map, key);
                    if (list != null && SafeCollections.size(list) > 0) {
                        Iterator iterator = SafeCollections.iterator(list);
                        while (iterator.hasNext()) {
                            String pin = (String) iterator.next();
                            if (!TextUtils.isEmpty(pin)) {
                                pins.add(key, toBase64Pin(pin));
                                Logger2.v("AdapterCertificatePinner", "key:%s ,item:%s", key, pin);
                            }
                        }
                    }
                }
            }
            return this;
        }

        public AdapterCertificatePinner build() {
            return new AdapterCertificatePinner(pins.build(), this.listener);
        }

        /**
         * okhttp reads pins as base64; a hex sha256 pin is converted to that form.
         */
        private static String toBase64Pin(String pin) {
            String prefix = "sha256/";
            String hash = pin.startsWith(prefix) ? pin.substring(prefix.length()) : null;
            // Converts only a sha256/ prefix followed by exactly 64 hex digits (32 bytes):
            // decodeHex yields 32 bytes whose base64 is 44 characters, giving sha256/ plus those
            // 44 characters. A pin already in base64 is 44 characters long, so it fails the length
            // test and is returned unchanged, as is a sha1/ pin.
            if (hash != null && hash.length() == 64 && hash.matches("[0-9a-fA-F]+")) {
                return prefix + ByteString.decodeHex(hash).base64();
            }
            return pin;
        }
    }

    public static CheckListener NO_OP_LISTENER = new CheckListener() {
        public void onPinFailed(Map<String, String> map) {
        }

        public boolean isEnabled() {
            return false;
        }

        public boolean isStrict() {
            return false;
        }
    };
    private CheckListener listener = NO_OP_LISTENER;
    private final CertificatePinner pinner;

    public AdapterCertificatePinner(CertificatePinner pinner, CheckListener checkListener) {
        //pin集合由Builder的addCertificates方法添加
        this.pinner = pinner;
        this.listener = checkListener;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Connection connection = chain.connection();
        // On cleartext connections handshake() is null, so only TLS connections are checked. The
        // check runs before proceed, so a strict failure stops the request before it is written.
        if (connection != null && connection.handshake() != null) {
            check(chain.request().url(), connection.handshake().peerCertificates());
        }
        return chain.proceed(chain.request());
    }

    public void check(HttpUrl httpUrl, List<Certificate> list) throws SSLPeerUnverifiedException {
        if (httpUrl == null) {
            Logger2.w("AdapterCertificatePinner", "check:url is null");
            return;
        }
        // The listener is asked on every call, so turning pinning on at runtime takes effect on
        // the next request.
        boolean isEnabled = this.listener.isEnabled();
        if (!isEnabled) {
            Logger2.w("AdapterCertificatePinner", "enableCertificatePinner false");
            return;
        }
        try {
            // okhttp's pinner lets through hosts that have no pins. It throws
            // SSLPeerUnverifiedException when pins exist for the host but none matches a
            // certificate in the chain.
            pinner.check(httpUrl.host(), list);
            Logger2.v("AdapterCertificatePinner", "AdapterCertificatePinner check:%s", httpUrl.host());
        } catch (SSLPeerUnverifiedException e) {
            Logger2.e("AdapterCertificatePinner", "check:error:%s ,host:%s", e.getMessage(), httpUrl.host());
            HashMap hashMap = new HashMap();
            SafeCollections.put((Map) hashMap, "host", (Object) httpUrl.host());
            SafeCollections.put((Map) hashMap, "exceptionMsg", (Object) e.getMessage());
            // The listener hears every mismatch, strict or not; in non-strict mode the exception
            // is then swallowed and the request continues.
            this.listener.onPinFailed(hashMap);
            if (!this.listener.isStrict()) {
                return;
            }
            throw e;
        }
    }
}
