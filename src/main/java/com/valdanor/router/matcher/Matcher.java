package com.valdanor.router.matcher;

import android.content.Context;
import android.net.Uri;

import com.valdanor.router.RouteRequest;

/**
 * Decides whether a requested uri opens a registered route; matchers are tried in priority order.
 */
public interface Matcher extends Comparable<Matcher> {
    /**
     * @param targetUri the requested uri
     * @param originUrl the registered route, or its url when one is mapped
     */
    boolean match(Context context, Uri targetUri, String originUrl, RouteRequest request);
}
