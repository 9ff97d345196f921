package com.valdanor.basiccomponent.cdn.fetcher;

public interface DataFetcherFactory {
    DataFetcher build();
}
