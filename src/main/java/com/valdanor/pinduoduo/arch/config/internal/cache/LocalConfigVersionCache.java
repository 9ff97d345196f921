/*
 * Process-wide singleton holding the current LocalConfigVer, which starts as a version built from
 * "0" and "0"; it adds nothing to VersionCache beyond plain field access.
 */
package com.valdanor.pinduoduo.arch.config.internal.cache;

import com.valdanor.pinduoduo.arch.config.bean.LocalConfigVer;

public class LocalConfigVersionCache extends VersionCache<LocalConfigVer> {

    private final static LocalConfigVersionCache instance = new LocalConfigVersionCache(new LocalConfigVer("0","0"));

    @Override
    public void setCacheVer(LocalConfigVer cacheVer) {
        this.cacheVer = cacheVer;
    }

    @Override
    public LocalConfigVer getCacheVer() {
        return cacheVer;
    }

    private LocalConfigVersionCache(LocalConfigVer cacheVer) {
        super(cacheVer);
    }

    public static LocalConfigVersionCache getInstance() {
        return instance;
    }

}
