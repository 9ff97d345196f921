package com.valdanor.pinduoduo.net_adapter.hera.certificate;

import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.h;
import okhttp3.internal.h.c;
import okhttp3.y;

public class AdapterCertificatePinner extends h {

    /**
     * pin校验监听器
     */
    public interface CheckListener {
        boolean isEnabled();

        boolean isStrict();

        void onPinFailed(Map<String, String> map);
    }

    public static class Builder extends h.a_2 {
        private CheckListener listener = NO_OP_LISTENER;

        public Builder setListener(CheckListener listener) {
            this.listener = listener;
            return this;
        }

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
                            String str = (String) iterator.next();
                            if (!TextUtils.isEmpty(str)) {
                                a(key, str);
                                Logger2.v("AdapterCertificatePinner", "key:%s ,item:%s", key, str);
                            }
                        }
                    }
                }
            }
            return this;
        }

        @Override // okhttp3.h.a_2
        public h a() {
            return new AdapterCertificatePinner(new LinkedHashSet(a), null, this.listener);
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

    public AdapterCertificatePinner(Set<h.b_2> set,
                                    c cleaner, CheckListener checkListener) {
        //pin集合由Builder的addCertificates方法添加
        super(set, cleaner);
        this.listener = checkListener;
    }

    @Override
    public void a(y httpUrl, List<Certificate> list) throws SSLPeerUnverifiedException {
        if (httpUrl == null) {
            Logger2.w("AdapterCertificatePinner", "check:url is null");
            return;
        }
        boolean isEnabled = this.listener.isEnabled();
        if (!isEnabled) {
            Logger2.w("AdapterCertificatePinner", "enableCertificatePinner false");
            return;
        }
        try {
            super.a(httpUrl, list);
            Logger2.v("AdapterCertificatePinner", "AdapterCertificatePinner check:%s", httpUrl.g());
        } catch (SSLPeerUnverifiedException e) {
            Logger2.e("AdapterCertificatePinner", "check:error:%s ,host:%s", e.getMessage(), httpUrl.g());
            HashMap hashMap = new HashMap();
            SafeCollections.put((Map) hashMap, "host", (Object) httpUrl.g());
            SafeCollections.put((Map) hashMap, "exceptionMsg", (Object) e.getMessage());
            this.listener.onPinFailed(hashMap);
            if (!this.listener.isStrict()) {
                return;
            }
            throw e;
        }
    }
}
