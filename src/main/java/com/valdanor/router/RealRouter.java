package com.valdanor.router;

import android.app.Activity;
import android.app.PddActivityThread;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.router.matcher.Matcher;
import com.valdanor.router.util.MonitorUtils;
import com.valdanor.router.util.RLog;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves a route name to the class registered in AptHub (activities, fragments) or ServiceHub
 * (services). A uri without scheme may carry query parameters, which become String extras:
 * "task_search?x=1" opens "task_search" with x="1".
 */
class RealRouter implements IRouter {
    private static final int ERROR_ROUTE_NOT_FOUND = 1;
    private static final int ERROR_START_FAILED = 2;
    private static final int ERROR_CREATE_FAILED = 3;

    // One instance per class name, shared by every getGlobalService caller.
    private static final Map<String, Object> sGlobalServices = new ConcurrentHashMap<>();

    private RouteRequest request;

    @Override
    public IRouter build(Uri uri) {
        request = new RouteRequest(uri);
        Bundle extras = new Bundle();
        // Interceptors read the requested route from the extras.
        extras.putString(Router.RAW_URI, uri == null ? null : uri.toString());
        request.setExtras(extras);
        return this;
    }

    @Override
    public IRouter with(Bundle bundle) {
        if (bundle != null) {
            extras().putAll(bundle);
        }
        return this;
    }

    @Override
    public IRouter with(String key, Object value) {
        Bundle extras = extras();
        if (value == null || value instanceof String) {
            extras.putString(key, (String) value);
        } else if (value instanceof Boolean) {
            extras.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            extras.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            extras.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            extras.putFloat(key, (Float) value);
        } else if (value instanceof Double) {
            extras.putDouble(key, (Double) value);
        } else if (value instanceof Bundle) {
            extras.putBundle(key, (Bundle) value);
        } else if (value instanceof Parcelable) {
            extras.putParcelable(key, (Parcelable) value);
        } else if (value instanceof Serializable) {
            extras.putSerializable(key, (Serializable) value);
        } else if (value instanceof CharSequence) {
            extras.putCharSequence(key, (CharSequence) value);
        } else {
            RLog.e("unsupported extra " + key + ": " + value.getClass().getName());
        }
        return this;
    }

    @Override
    public IRouter requestCode(int requestCode) {
        request.setRequestCode(requestCode);
        return this;
    }

    @Override
    public IRouter addFlags(int flags) {
        request.addFlags(flags);
        return this;
    }

    @Override
    public void go(Object source) {
        Uri uri = request.getUri();
        if (uri == null || TextUtils.isEmpty(uri.toString())) {
            fail(ERROR_ROUTE_NOT_FOUND, "empty route");
            return;
        }
        // Interceptors run before the lookup, so they can take over routes that are not
        // registered (such as "task").
        if (intercepted(source)) {
            return;
        }
        Context context = toContext(source);
        Intent intent = getIntent(context);
        if (intent == null) {
            return;
        }
        int requestCode = request.getRequestCode();
        try {
            if (requestCode >= 0 && source instanceof android.support.v4.app.Fragment) {
                ((android.support.v4.app.Fragment) source).startActivityForResult(intent, requestCode);
            } else if (requestCode >= 0 && source instanceof android.app.Fragment) {
                ((android.app.Fragment) source).startActivityForResult(intent, requestCode);
            } else if (requestCode >= 0 && context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, requestCode);
            } else {
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            }
        } catch (RuntimeException e) {
            RLog.e(e);
            fail(ERROR_START_FAILED, "start " + intent.getComponent() + " failed: " + e);
        }
    }

    @Override
    public Intent getIntent(Object source) {
        Context context = toContext(source);
        String target = resolveTarget(context);
        if (target == null) {
            fail(ERROR_ROUTE_NOT_FOUND, "no route for " + request.getUri());
            return null;
        }
        Intent intent = new Intent();
        intent.setClassName(context, target);
        intent.putExtras(extras());
        intent.addFlags(request.getFlags());
        return intent;
    }

    @Override
    public Object getFragment(Object source) {
        String target = resolveTarget(toContext(source));
        if (target == null) {
            fail(ERROR_ROUTE_NOT_FOUND, "no fragment for " + request.getUri());
            return null;
        }
        ClassHub.callFragment(request.getUri().toString());
        try {
            Object fragment = Class.forName(target).newInstance();
            if (fragment instanceof android.support.v4.app.Fragment) {
                ((android.support.v4.app.Fragment) fragment).setArguments(extras());
            } else if (fragment instanceof android.app.Fragment) {
                ((android.app.Fragment) fragment).setArguments(extras());
            }
            return fragment;
        } catch (Exception | LinkageError e) {
            RLog.e(e);
            fail(ERROR_CREATE_FAILED, "create " + target + " failed: " + e);
            return null;
        }
    }

    @Override
    public <T> T getModuleService(Class<T> service) {
        String className = serviceClassName();
        return className == null ? null : createService(className, service);
    }

    @Override
    public <T> T getGlobalService(Class<T> service) {
        String className = serviceClassName();
        if (className == null) {
            return null;
        }
        Object instance = sGlobalServices.get(className);
        if (instance == null) {
            synchronized (sGlobalServices) {
                instance = sGlobalServices.get(className);
                if (instance == null) {
                    instance = createService(className, service);
                    if (instance != null) {
                        sGlobalServices.put(className, instance);
                    }
                }
            }
        }
        return service.isInstance(instance) ? service.cast(instance) : null;
    }

    private Bundle extras() {
        Bundle extras = request.getExtras();
        if (extras == null) {
            extras = new Bundle();
            request.setExtras(extras);
        }
        return extras;
    }

    private boolean intercepted(Object source) {
        IRouterInterceptor appInterceptor = Router.getIRouterInterceptor();
        if (appInterceptor != null && appInterceptor.intercept(source, request)) {
            return true;
        }
        for (RouteInterceptor interceptor : Router.getGlobalInterceptors()) {
            if (interceptor.intercept(source, request)) {
                RLog.i(request.getUri() + " intercepted by " + interceptor.getClass().getName());
                return true;
            }
        }
        return false;
    }

    private String resolveTarget(Context context) {
        Uri uri = request.getUri();
        if (uri == null) {
            return null;
        }
        String target = SafeCollections.get(AptHub.routeTable, uri.toString());
        if (target != null) {
            return target;
        }
        if (TextUtils.isEmpty(uri.getScheme()) && uri.getQuery() != null) {
            target = SafeCollections.get(AptHub.routeTable, uri.getPath());
            if (target != null) {
                for (String key : uri.getQueryParameterNames()) {
                    extras().putString(key, uri.getQueryParameter(key));
                }
                return target;
            }
        }
        for (Matcher matcher : MatcherRegistry.getMatchers()) {
            for (Map.Entry<String, String> route : AptHub.routeTable.entrySet()) {
                String url = AptHub.getRouterUrl(route.getKey());
                if (matcher.match(context, uri, url != null ? url : route.getKey(), request)) {
                    return route.getValue();
                }
            }
        }
        return null;
    }

    private String serviceClassName() {
        Uri uri = request.getUri();
        String type = uri == null ? null : uri.toString();
        String className = type == null ? null : SafeCollections.get(ServiceHub.mRouteServiceTable, type);
        if (Router.mServiceReWriter != null) {
            String rewritten = Router.mServiceReWriter.rewrite(type, className);
            if (rewritten != null) {
                className = rewritten;
            }
        }
        if (className == null) {
            fail(ERROR_ROUTE_NOT_FOUND, "no service for " + type);
            return null;
        }
        ClassHub.callService(type);
        return className;
    }

    private <T> T createService(String className, Class<T> service) {
        try {
            Object instance = Class.forName(className).newInstance();
            if (service.isInstance(instance)) {
                return service.cast(instance);
            }
            fail(ERROR_CREATE_FAILED, className + " is not a " + service.getName());
        } catch (Exception | LinkageError e) {
            RLog.e(e);
            fail(ERROR_CREATE_FAILED, "create " + className + " failed: " + e);
        }
        return null;
    }

    /**
     * A detached fragment or a null source falls back to the application, which starts the target
     * in a new task.
     */
    private static Context toContext(Object source) {
        Context context = null;
        if (source instanceof Context) {
            context = (Context) source;
        } else if (source instanceof android.support.v4.app.Fragment) {
            context = ((android.support.v4.app.Fragment) source).getActivity();
        } else if (source instanceof android.app.Fragment) {
            context = ((android.app.Fragment) source).getActivity();
        }
        return context != null ? context : PddActivityThread.getApplication();
    }

    private void fail(int errorCode, String errorMsg) {
        RLog.e(errorMsg);
        MonitorUtils.reportPmmError(errorCode, errorMsg);
        if (Router.mRouterReporter != null) {
            Router.mRouterReporter.report(request.getUri() == null ? null : request.getUri().toString(), errorCode, errorMsg);
        }
    }
}
