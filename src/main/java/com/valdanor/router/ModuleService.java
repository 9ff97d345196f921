package com.valdanor.router;

/**
 * Marker for a service registered by route name in ServiceHub; IRouter.getModuleService creates a
 * new instance on every lookup.
 */
public interface ModuleService {
}
