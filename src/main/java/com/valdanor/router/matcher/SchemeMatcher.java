/*
 * Matches a route when the original URL and the target URI are both absolute and share a scheme,
 * and either both lack an authority or both have the same authority and the same path, ignoring
 * leading and trailing slashes. Only the authority-and-path case copies the target's query
 * parameters into the request.
 */
package com.valdanor.router.matcher;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeIndexUtils;
import com.valdanor.router.RouteRequest;

public class SchemeMatcher extends AbsExplicitMatcher {

    public SchemeMatcher(int priority) {
        super(priority);
    }

    @Override
    public boolean match(Context context, Uri targetUri, String originUrl, RouteRequest request) {
        if (isEmpty(originUrl)) {
            return false;
        }
        Uri uri = Uri.parse(originUrl);
        if (targetUri.isAbsolute() && uri.isAbsolute()) {
            if (!SafeCollections.stringEquals(targetUri.getScheme(), uri.getScheme())) {
                return false;
            } else if (isEmpty(targetUri.getAuthority()) && isEmpty(uri.getAuthority())) {
                return true;
            } else if (!isEmpty(targetUri.getAuthority()) && !isEmpty(uri.getAuthority())
                    && TextUtils.equals(targetUri.getAuthority(), uri.getAuthority())) {
                String targetPath = cutSlash(targetUri.getPath());
                String originPath = cutSlash(uri.getPath());
                if (TextUtils.equals(targetPath, originPath)) {
                    if (targetUri.getQuery() != null) {
                        parseParams(targetUri, request);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Recursively strips every leading slash and then every trailing one, so "//a/b//" becomes
     * "a/b" and "/" becomes an empty string; null passes through unchanged.
     */
    private String cutSlash(String path) {
        if (path == null) {
            return path;
        }
        if (path.startsWith("/")) {
            return cutSlash(SafeIndexUtils.safeSubstring(path, 1));
        }
        if (path.endsWith("/")) {
            return cutSlash(SafeIndexUtils.safeSubstringRange(path, 0, SafeCollections.stringLength(path) - 1));
        }
        return path;
    }
}
