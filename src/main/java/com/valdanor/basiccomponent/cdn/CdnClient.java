/*
 * Holds the configuration shared by fetch tasks for one business type and hands it to the tasks it
 * creates. A Builder collects the context, fetcher factory, URL filter, business type, report URL
 * and a debug switch. The constructor turns these into a metrics listener factory and registers
 * the filter under the business type. Tasks created here read the context, business type, metrics
 * factory and the static strategies back through the getters while they choose and retry URLs. The
 * four URL strategies and the fallback policy are static, so every client in the process shares
 * the same instances.
 */
package com.valdanor.basiccomponent.cdn;

import android.content.Context;
import android.text.TextUtils;

import com.valdanor.basiccomponent.cdn.manager2.AbControlManager;
import com.valdanor.basiccomponent.cdn.manager2.DetectorRegistry;
import com.valdanor.basiccomponent.cdn.manager2.DomainDetectImpl;
import com.valdanor.basiccomponent.cdn.fetch.CdnFetcher;
import com.valdanor.basiccomponent.cdn.fetch.CdnFetcherFactory;
import com.valdanor.basiccomponent.cdn.fetch.CdnRequestOptions;
import com.valdanor.basiccomponent.cdn.fetch.CdnUrlFilter;
import com.valdanor.basiccomponent.cdn.report.LoadEventListener;
import com.valdanor.basiccomponent.cdn.report.LoadEventListenerFactory;
import com.valdanor.basiccomponent.cdn.strategy.DomainUrlStrategy;
import com.valdanor.basiccomponent.cdn.strategy.IpUrlStrategy;
import com.valdanor.basiccomponent.cdn.strategy.NoopUrlStrategy;
import com.valdanor.basiccomponent.cdn.strategy.PrimaryUrlStrategy;
import com.valdanor.basiccomponent.cdn.strategy.StrategyFactory;
import com.valdanor.basiccomponent.cdn.strategy.StrategyPolicy;
import com.valdanor.basiccomponent.cdn.strategy.UrlStrategy;

/**
 * 向多个 CDN 获取远端文件的客户端。
 */
public class CdnClient {
    /**
     * Process-wide strategy instances, returned unchanged by the getters below; DataFetchTask
     * tries primary, then domain, then IP, then no-op when it picks its first URL.
     */
    private static final UrlStrategy primaryStrategy = new PrimaryUrlStrategy();
    private static final UrlStrategy domainStrategy = new DomainUrlStrategy();
    private static final UrlStrategy ipStrategy = new IpUrlStrategy();
    private static final UrlStrategy noopStrategy = new NoopUrlStrategy();
    /**
     * Public and static, so code outside the class can reach the redirect policy directly as well
     * as through getFallbackStrategy.
     */
    public static final StrategyPolicy fallbackStrategy = new StrategyFactory();

    private final Context context;
    private final CdnFetcherFactory requestBuilder;
    private final LoadEventListener.ListenerFactory metricsReporter;
    private final String businessType;

    private CdnClient() {
        this(new Builder());
    }

    public Context getContext() {
        return context;
    }

    /**
     * Asks the factory for a fetcher on every call and binds it to one new DataFetchTask;
     * createDataTask below does the same but returns the interface type.
     */
    public DataFetchTask createFetchTask(String originUrl, CdnRequestOptions requestParams) {
        CdnFetcher requester = requestBuilder.build();
        return new DataFetchTask(this, requester, originUrl, requestParams);
    }

    public FetchTask createDataTask(String originUrl, CdnRequestOptions requestParams) {
        CdnFetcher requester = requestBuilder.build();
        return new DataFetchTask(this, requester, originUrl, requestParams);
    }

    public UrlStrategy getPrimaryStrategy() {
        return primaryStrategy;
    }

    public StrategyPolicy getFallbackStrategy() {
        return fallbackStrategy;
    }

    /**
     * Unlike the single-URL tasks, the group and IP tasks receive the factory itself rather than
     * one built fetcher.
     */
    public FetchTask createGroupTask(String originUrl, CdnRequestOptions requestParams) {
        return new CdnParallelTask(this, requestBuilder, originUrl, requestParams);
    }

    public UrlStrategy getDomainStrategy() {
        return domainStrategy;
    }

    public FetchTask createIpTask(String originUrl, CdnRequestOptions requestParams) {
        return new GroupFetchTask(this, requestBuilder, originUrl, requestParams);
    }

    public UrlStrategy getIpStrategy() {
        return ipStrategy;
    }

    public UrlStrategy getNoopStrategy() {
        return noopStrategy;
    }

    public LoadEventListener.ListenerFactory getMetricsReporter() {
        return metricsReporter;
    }

    public String getBusinessType() {
        return businessType;
    }

    /**
     * Order matters here: the metrics factory and the debug flag are set before businessType is
     * checked, so an empty businessType throws only after those two steps have run.
     */
    public CdnClient(Builder builder) {
        this.context = builder.context;
        this.businessType = builder.businessType;
        this.requestBuilder = builder.requestBuilder;
        this.metricsReporter = new LoadEventListenerFactory(businessType, builder.url);
        if (builder.debugEnabled) {
            // This is a static flag, so once any client sets it, it stays true for the whole
            // process; nothing here resets it.
            AbControlManager.forceOpen = true;
        }

        if (TextUtils.isEmpty(businessType)) {
            throw new IllegalArgumentException("businessType must not be null!");
        }

        // A null filter falls back to DomainDetectImpl, so every client that builds successfully
        // registers exactly one filter under its business type.
        CdnUrlFilter strategy = builder.strategy;
        if (strategy == null) {
            strategy = new DomainDetectImpl();
        }

        DetectorRegistry.getInstance().register(businessType, strategy);
    }

    /**
     * 构建者类
     */
    public static final class Builder {
        /**
         * The fields are public and are not validated here; build() passes them straight to the
         * constructor, which rejects only an empty businessType.
         */
        public Context context;
        public CdnFetcherFactory requestBuilder;
        public CdnUrlFilter strategy;
        public String businessType;
        public String url;
        public boolean debugEnabled;

        /**
         * Applies a {@link Context}.
         *
         * @param context Any {@link Context}.
         * @return The current Builder.
         */
        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setRequestBuilder(CdnFetcherFactory requestBuilder) {
            this.requestBuilder = requestBuilder;
            return this;
        }

        public Builder setStrategy(CdnUrlFilter strategy) {
            this.strategy = strategy;
            return this;
        }

        public Builder setBusinessType(String businessType) {
            this.businessType = businessType;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setDebugEnabled(boolean enabled) {
            this.debugEnabled = enabled;
            return this;
        }

        /**
         * Returns a {@link CdnClient} based on the arguments passed to the builder.
         */
        public CdnClient build() {
            return new CdnClient(this);
        }
    }
}
