/*
 * Supplies a new ConfigDataFetcher on each build call.
 */
package com.valdanor.pinduoduo.arch.config.mango.logic;

import com.valdanor.basiccomponent.cdn.fetcher.DataFetcher;
import com.valdanor.basiccomponent.cdn.fetcher.DataFetcherFactory;

public class ConfigDataFetcherFactory implements DataFetcherFactory {
    @Override
    public DataFetcher build() {
        return new ConfigDataFetcher();
    }
}
