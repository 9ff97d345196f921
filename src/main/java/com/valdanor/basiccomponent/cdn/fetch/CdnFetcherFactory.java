/*
 * Supplies a CdnFetcher on demand through build.
 */
package com.valdanor.basiccomponent.cdn.fetch;

public interface CdnFetcherFactory {
    CdnFetcher build();
}
