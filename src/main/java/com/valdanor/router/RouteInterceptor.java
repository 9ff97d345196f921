package com.valdanor.router;

public interface RouteInterceptor {
    /**
     * @param inject the object the route was started from (a Context or a Fragment)
     * @return true to stop the route; the interceptor then handles the request itself
     */
    boolean intercept(Object inject, RouteRequest request);
}
