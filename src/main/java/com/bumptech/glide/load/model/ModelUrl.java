/*
 * Wraps an image URL given either as a URL object or as a non-empty string, and offers its text as
 * given or encoded. Equality and hash code both use the original text, so a URL-built and a
 * string-built instance with the same text are equal.
 */
package com.bumptech.glide.load.model;

import android.net.Uri;
import android.text.TextUtils;

import java.net.URL;

/**
 * 用于打包glide所加载的Model url。
 */
public class ModelUrl {
    private final String stringUrl;
    private final URL urlObject;
    /**
     * 惰性初始化。
     */
    private String encodedUrl;

    public ModelUrl(URL url) {
        if (url == null) {
            throw new IllegalArgumentException("URL must not be null!");
        }
        this.urlObject = url;
        this.stringUrl = null;
    }

    public ModelUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("String url must not be empty or null: " + url);
        }
        this.stringUrl = url;
        this.urlObject = null;
    }

    /**
     * url序列化。
     */
    public String getSafeUrl() {
        return encodeUrl();
    }

    private String encodeUrl() {
        // Computed on first use and then reused. Characters outside the allowed set are
        // percent-encoded, so "a b.jpg" becomes "a%20b.jpg". "%" is in the set, so sequences that
        // are already encoded pass through unchanged.
        if (TextUtils.isEmpty(encodedUrl)) {
            // 除下列允许的字符外，其余字符都会被encode。
            String safeStringUrl = Uri.encode(
                    TextUtils.isEmpty(stringUrl) ? urlObject.toString() : stringUrl,
                    "@#&=*+-_.,:!?()/~'%");
            encodedUrl = safeStringUrl;
        }
        return encodedUrl;
    }

    /**
     * 获取构造该对象所传入的原始Url。
     */
    public String getOriginalUrl() {
        return stringUrl == null ? urlObject.toString() : stringUrl;
    }

    @Override
    public String toString() {
        return getOriginalUrl();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ModelUrl) {
            ModelUrl other = (ModelUrl) o;
            return getOriginalUrl().equals(other.getOriginalUrl());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getOriginalUrl().hashCode();
    }
}
