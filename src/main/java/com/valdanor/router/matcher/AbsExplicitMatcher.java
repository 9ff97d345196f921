package com.valdanor.router.matcher;

/**
 * Base of the matchers that resolve to a route registered in the route table.
 */
public abstract class AbsExplicitMatcher extends AbsMatcher {
    public AbsExplicitMatcher(int priority) {
        super(priority);
    }
}
