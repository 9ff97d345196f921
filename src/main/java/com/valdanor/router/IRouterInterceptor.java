package com.valdanor.router;

/**
 * App-wide interceptor created by Router from its registered class; it is asked before the global
 * interceptors, and returning true stops the route.
 */
public interface IRouterInterceptor {
    boolean intercept(Object inject, RouteRequest request);
}
