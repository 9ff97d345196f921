/*
 * Base for route matchers that orders matchers by priority and copies a URI's query parameters
 * into a RouteRequest's extras Bundle for subclasses to use.
 */
package com.valdanor.router.matcher;

import android.net.Uri;
import android.os.Bundle;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.router.RouteRequest;

import java.util.List;

public abstract class AbsMatcher implements Matcher {
    private int priority = 10;

    public AbsMatcher(int priority) {
        this.priority = priority;
    }

    /**
     * A Bundle is created and set on the request only when the URI has a query. Repeated names
     * become String arrays and single ones become Strings, so "?a=1&a=2&b=3" yields a -> ["1","2"]
     * and b -> "3", replacing any entries of the same name.
     */
    protected void parseParams(Uri uri, RouteRequest request) {
        if (uri.getQuery() != null) {
            Bundle bundle = request.getExtras();
            if (bundle == null) {
                bundle = new Bundle();
                request.setExtras(bundle);
            }
            for (String key : uri.getQueryParameterNames()) {
                List<String> parameters = uri.getQueryParameters(key);
                if (SafeCollections.listSize(parameters) > 1) {
                    bundle.putStringArray(key, parameters.toArray(new String[0]));
                } else if (SafeCollections.listSize(parameters) == 1) {
                    bundle.putString(key, SafeCollections.listGet(parameters, 0));
                }
            }
        }
    }

    protected boolean isEmpty(CharSequence text) {
        return text == null || SafeCollections.charSequenceLength(text) == 0;
    }

    /**
     * Higher priority sorts first. For two distinct AbsMatchers this never returns 0, so equal
     * priorities give 1 in both directions. Other Matcher types decide through their own
     * compareTo.
     */
    @Override
    public int compareTo(Matcher matcher) {
        if (this == matcher) {
            return 0;
        } else if (matcher instanceof AbsMatcher) {
            return priority > ((AbsMatcher) matcher).priority ? -1 : 1;
        } else {
            return matcher.compareTo(this);
        }
    }
}
