package com.valdanor.router;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Builder for one route. The uri names a route of AptHub (activities, fragments) or of ServiceHub
 * (services).
 */
public interface IRouter {
    IRouter build(Uri uri);

    IRouter with(Bundle bundle);

    IRouter with(String key, Object value);

    IRouter requestCode(int requestCode);

    IRouter addFlags(int flags);

    /**
     * Runs the interceptors, then starts the target activity from a Context or a Fragment.
     */
    void go(Object source);

    /**
     * @return the Intent for the target activity, or null if the route is unknown
     */
    Intent getIntent(Object source);

    /**
     * @return a new instance of the target fragment with the extras as arguments, or null
     */
    Object getFragment(Object source);

    <T> T getModuleService(Class<T> service);

    <T> T getGlobalService(Class<T> service);
}
