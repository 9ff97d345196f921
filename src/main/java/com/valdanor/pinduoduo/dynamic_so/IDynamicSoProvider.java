package com.valdanor.pinduoduo.dynamic_so;

/**
 * The host app's dynamic .so service. init() (re)initialises its cache and answers what it did,
 * an empty string when nothing was done.
 */
public interface IDynamicSoProvider {
    String init();
}
