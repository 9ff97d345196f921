/*
 * Hands out a new CdnResponseFetcher for every build call, so fetchers share only the static URL.
 */
package com.valdanor.pinduoduo.arch.config.logic;

import com.valdanor.basiccomponent.cdn.fetch.CdnFetcher;
import com.valdanor.basiccomponent.cdn.fetch.CdnFetcherFactory;

public class CdnResponseFetcherFactory implements CdnFetcherFactory {

    @Override
    public CdnFetcher build() {
        return new CdnResponseFetcher();
    }
}
