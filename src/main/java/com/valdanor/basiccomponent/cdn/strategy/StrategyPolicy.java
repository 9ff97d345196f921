package com.valdanor.basiccomponent.cdn.strategy;

/**
 * Maps the requested url to the url of the domain that serves it.
 */
public interface StrategyPolicy {
    String redirect(String originUrl);
}
