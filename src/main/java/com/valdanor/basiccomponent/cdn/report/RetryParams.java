/*
 * Records one retry of a single-CDN load; buildFinishedReport reads its cost, code, description,
 * short URL, type and fetch type into numbered keys. Each instance takes a unique, increasing id
 * from a shared static AtomicLong when it is created, and compareTo orders instances by that id,
 * which is their creation order. toString prints the raw retry URL, while getRetryUrl returns
 * UrlUtil's short form.
 */
package com.valdanor.basiccomponent.cdn.report;

import com.valdanor.basiccomponent.cdn.util.UrlUtil;

import java.util.concurrent.atomic.AtomicLong;

public class RetryParams implements Comparable {
    /**
     * The static counter is initialised before any instance exists, so this works even though it
     * is declared below.
     */
    private final long id = idCounter.getAndIncrement();
    private String retryType;

    private static final AtomicLong idCounter = new AtomicLong(0);

    /**
     * Negative when this instance was created first; id 3 against id 7 gives -4. A null argument
     * compares as equal.
     */
    public int compareById(RetryParams obj) {
        if (obj == null) {
            return 0;
        }

        return (int) (this.id - obj.id);
    }

    public String fetchType;

    private String retryUrl;

    private long costTime;

    private int retryTimes;

    private String exceptionDesc;

    private int exceptionCode;

    public String getRetryType() {
        return retryType;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    public void setCostTime(long costTime) {
        this.costTime = costTime;
    }

    public void setRetryType(String retryType) {
        this.retryType = retryType;
    }

    public String getFetchType() {
        return fetchType;
    }

    public void setFetchType(String fetchType) {
        this.fetchType = fetchType;
    }

    public void setExceptionCode(int exceptionCode) {
        this.exceptionCode = exceptionCode;
    }

    /**
     * Shortened on each read, so the stored value keeps the full URL.
     */
    public String getRetryUrl() {
        return UrlUtil.getShortUrl(retryUrl);
    }

    public void setRetryUrl(String retryUrl) {
        this.retryUrl = retryUrl;
    }

    /**
     * With the raw Comparable, an argument that is not a RetryParams causes a ClassCastException
     * at the cast.
     */
    @Override
    public int compareTo(Object obj) {
        return compareById((RetryParams) obj);
    }

    public long getCostTime() {
        return costTime;
    }

    public void setExceptionDesc(String exceptionDesc) {
        this.exceptionDesc = exceptionDesc;
    }

    public String getExceptionDesc() {
        return exceptionDesc;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }

    @Override
    public String toString() {
        return "RetryParams{" +
                "id=" + id +
                ", retryType='" + retryType + '\'' +
                ", fetchType='" + fetchType + '\'' +
                ", retryUrl='" + retryUrl + '\'' +
                ", costTime=" + costTime +
                ", retryTimes=" + retryTimes +
                ", exceptionDesc='" + exceptionDesc + '\'' +
                ", exceptionCode=" + exceptionCode +
                '}';
    }
}
