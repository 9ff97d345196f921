/*
 * Static entry point for routing: it builds IRouter instances from URIs and reports whether a type
 * is registered in the activity or service tables. It also holds process-wide hooks: global
 * interceptors, matchers, a service rewriter and a reporter. The rewriter and the reporter keep
 * only the first value set.
 */
package com.valdanor.router;

import android.net.Uri;

import com.valdanor.router.matcher.AbsMatcher;
import com.valdanor.router.util.RLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Router {
    public static final String RAW_URI = "raw_uri";
    /**
     * Copy-on-write list, so iterating it gives a snapshot even while interceptors are being
     * added.
     */
    private static List<RouteInterceptor> sGlobalInterceptors = new CopyOnWriteArrayList<>();


    private static IRouterInterceptor sIRouterInterceptor;
    private static Class<IRouterInterceptor> sIRouterInterceptorClass;

    static ServiceReWrite mServiceReWriter;

    static RouterReporter mRouterReporter;

    public static boolean hasRoute(String type) {
        // Referencing AptHub and ServiceHub loads them, which runs their static initializers, so
        // both tables are filled before this lookup.
        return AptHub.routeTable.containsKey(type) || ServiceHub.mRouteServiceTable.containsKey(type);
    }

    public static IRouter build(String uri) {
        // A null string becomes a null Uri instead of being parsed.
        return build(uri == null ? null : Uri.parse(uri));
    }

    public static IRouter build(Uri uri) {
        return new RealRouter().build(uri);
    }

    /**
     * @param interceptor global interceptor
     */
    public static void addGlobalInterceptor(RouteInterceptor interceptor) {
        sGlobalInterceptors.add(interceptor);
    }

    static List<RouteInterceptor> getGlobalInterceptors() {
        return sGlobalInterceptors;
    }

    public static void registerMatcher(AbsMatcher matcher) {
        MatcherRegistry.register(matcher);
    }

    public static void clearMatcher() {
        MatcherRegistry.clear();
    }

    public static void setServiceReWriter(ServiceReWrite converter) {
        // The first converter wins; later calls only log an error and are ignored.
        // setRouterReporter follows the same rule.
        if (mServiceReWriter != null) {
            RLog.e("Router Converter has setted!");
            return;
        }
        mServiceReWriter = converter;
    }

    public static void setRouterReporter(RouterReporter reporter) {
        if (mRouterReporter != null) {
            RLog.e("RouterReporter has set!");
            return;
        }
        mRouterReporter = reporter;
    }

    static IRouterInterceptor getIRouterInterceptor() {
        // The instance is created lazily from the stored class. If creation throws, the error is
        // logged, null is returned, and the next call tries again.
        if (sIRouterInterceptor == null && sIRouterInterceptorClass != null) {
            try {
                sIRouterInterceptor = sIRouterInterceptorClass.newInstance();
            } catch (Exception e) {
                RLog.e(e);
            }
        }
        return sIRouterInterceptor;
    }

}
