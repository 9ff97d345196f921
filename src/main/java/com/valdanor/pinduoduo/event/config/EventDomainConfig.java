/*
 * Holds the per-domain reporting settings that DomainReporter reads: compression, scheme, cache
 * size, batch size, flush timing, encryption level, deprecation and host redirect. It is
 * Parcelable so it can be passed through a Parcel. The field initializers are the defaults
 * whenever ConfigManager has to build one itself. The parcel constructor and writeToParcel must
 * handle fields in the same order, and the custom interval control is not parceled, so an instance
 * rebuilt from a parcel has none.
 */
package com.valdanor.pinduoduo.event.config;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class EventDomainConfig implements Parcelable {

    public static final int ENCRYPT_NONE = 0;
    public static final int ENCRYPT_WITH_DEGRADE = 1;
    public static final int ENCRYPT_ONLY = 2;
    /**
     * Returned by getDefaultFlushInterval for every port when the bundle gives no value.
     */
    private static final int DEFAULT_FLUSH_INTERVAL = 1000;

    public static final Parcelable.Creator<EventDomainConfig> CREATOR = new Parcelable.Creator<EventDomainConfig>() {
        @Override
        public EventDomainConfig createFromParcel(Parcel in) {
            return new EventDomainConfig(in);
        }

        @Override
        public EventDomainConfig[] newArray(int size) {
            return new EventDomainConfig[size];
        }
    };

    private boolean gzipEnabled = false;

    private boolean httpsEnabled = true;

    /**
     * Total number of logs DomainReporter keeps in memory; it gives two thirds to new logs and the
     * rest to logs moved out or loaded, e.g. 300 splits into 200 and 100.
     */
    private int memCacheLimit = 300;

    /**
     * Budget for one upload batch, counted as each event string's length plus one per entry; 20 *
     * 1024 is 20480.
     */
    private int flushBulkSize = 20 * 1024;

    /**
     * Upper bound on the computed flush interval, raised to the base interval when that is larger.
     */
    private int maxFlushInterval = 30000;

    // 全局数据修饰开关等级。0：不开启；1: 开启且可降级； 2：仅数据修饰
    private int encryptLevel = EventDomainConfig.ENCRYPT_NONE;

    /**
     * Per-port intervals keyed by the port as a string, e.g. key "3" for port 3; null means every
     * port uses the default.
     */
    private Bundle flushInterval;

    /**
     * When true, DomainReporter drops new logs for this domain, clears its queues and deletes the
     * domain's stored logs.
     */
    private boolean isDeprecated;

    /**
     * When non-empty, replaces the domain name as the request host.
     */
    private String redirectUrl;

    /**
     * Optional hook that overrides the interval logic; it is not written to the parcel.
     */
    private FlushIntervalControl customFlushIntervalControl;

    public EventDomainConfig() {

    }

    /**
     * Mirrors writeToParcel field for field; a new field must go at the same position in both
     * methods or every later read shifts.
     */
    protected EventDomainConfig(Parcel in) {
        gzipEnabled = in.readByte() != 0;
        httpsEnabled = in.readByte() != 0;
        memCacheLimit = in.readInt();
        flushBulkSize = in.readInt();
        flushInterval = in.readBundle();
        maxFlushInterval = in.readInt();
        isDeprecated = in.readByte() != 0;
        redirectUrl = in.readString();
        encryptLevel = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (gzipEnabled ? 1 : 0));
        dest.writeByte((byte) (httpsEnabled ? 1 : 0));
        dest.writeInt(memCacheLimit);
        dest.writeInt(flushBulkSize);
        dest.writeBundle(flushInterval);
        dest.writeInt(maxFlushInterval);
        dest.writeByte((byte) (isDeprecated ? 1 : 0));
        dest.writeString(redirectUrl);
        dest.writeInt(encryptLevel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isGzipEnabled() {
        return gzipEnabled;
    }

    public void setGzipEnabled(boolean gzipEnabled) {
        this.gzipEnabled = gzipEnabled;
    }

    public boolean isHttpsEnabled() {
        return httpsEnabled;
    }

    public void setHttpsEnabled(boolean httpsEnabled) {
        this.httpsEnabled = httpsEnabled;
    }

    public int getMemCacheLimit() {
        return memCacheLimit;
    }

    public void setMemCacheLimit(int memCacheLimit) {
        this.memCacheLimit = memCacheLimit;
    }

    public int getFlushBulkSize() {
        return flushBulkSize;
    }

    public void setFlushBulkSize(int flushBulkSize) {
        this.flushBulkSize = flushBulkSize;
    }

    /**
     * Example: a bundle holding "3" mapped to 5000 returns 5000 for port 3 and the default 1000
     * for port 4.
     */
    public int getFlushInterval(int port) {
        if (flushInterval == null) {
            return getDefaultFlushInterval(port);
        }
        if (flushInterval.containsKey(String.valueOf(port))) {
            return flushInterval.getInt(String.valueOf(port));
        }
        return getDefaultFlushInterval(port);
    }

    public void setFlushInterval(Bundle flushInterval) {
        this.flushInterval = flushInterval;
    }

    public int getMaxFlushInterval() {
        return maxFlushInterval;
    }

    public void setMaxFlushInterval(int maxFlushInterval) {
        this.maxFlushInterval = maxFlushInterval;
    }

    public boolean isDeprecated() {
        return isDeprecated;
    }

    public void setDeprecated(boolean deprecated) {
        isDeprecated = deprecated;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public int getEncryptLevel() {
        return encryptLevel;
    }

    public void setEncryptLevel(int encryptLevel) {
        this.encryptLevel = encryptLevel;
    }

    public void setCustomFlushIntervalControl(FlushIntervalControl customFlushIntervalControl) {
        this.customFlushIntervalControl = customFlushIntervalControl;
    }

    public FlushIntervalControl getCustomFlushIntervalControl() {
        return customFlushIntervalControl;
    }

    @Override
    public String toString() {
        return "EventDomainConfig{" +
                "gzipEnabled=" + gzipEnabled +
                ", httpsEnabled=" + httpsEnabled +
                ", memCacheLimit=" + memCacheLimit +
                ", flushBulkSize=" + flushBulkSize +
                ", flushInterval=" + flushInterval +
                ", maxFlushInterval=" + maxFlushInterval +
                ", isDeprecated=" + isDeprecated +
                ", redirectUrl='" + redirectUrl + '\'' +
                '}';
    }

    /**
     * Ignores the port and returns the constant; the method is non-final, so a subclass can return
     * per-port defaults.
     */
    public int getDefaultFlushInterval(int port) {
        return DEFAULT_FLUSH_INTERVAL;
    }

    /**
     * Lets a domain supply its own flush timing from the port and the highest pending importance.
     * A negative getInterval makes DomainReporter fall back to getFlushInterval. getMaxInterval
     * only raises the cap when isBackoffEnabled is true and the default EventSwitch is on; that
     * same case switches the error backoff to powers of two.
     */
    public interface FlushIntervalControl {
        int getInterval(int port, int importance);

        int getMaxInterval(int port, int importance);

        boolean isBackoffEnabled();
    }
}
