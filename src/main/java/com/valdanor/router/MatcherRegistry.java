package com.valdanor.router;

import com.valdanor.router.matcher.Matcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Matchers registered through Router.registerMatcher, kept sorted by priority (highest first).
 */
final class MatcherRegistry {
    private static final List<Matcher> sMatchers = new ArrayList<>();

    private MatcherRegistry() {
    }

    static synchronized void register(Matcher matcher) {
        sMatchers.add(matcher);
        Collections.sort(sMatchers);
    }

    static synchronized void clear() {
        sMatchers.clear();
    }

    static synchronized List<Matcher> getMatchers() {
        return new ArrayList<>(sMatchers);
    }
}
