/*
 * Predicate that decides whether a given URL is accepted.
 */
package com.valdanor.basiccomponent.cdn.fetch;

public interface CdnUrlFilter {
    boolean accepts(String url);
}
