package com.valdanor.router;

/**
 * Marker for a service registered by route name in ServiceHub; IRouter.getGlobalService creates it
 * once and hands the same instance to every caller.
 */
public interface GlobalService {
}
