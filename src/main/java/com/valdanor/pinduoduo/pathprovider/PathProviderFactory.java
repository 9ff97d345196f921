/*
 * Supplies a SensitiveDelegate whose provider names EmptyPathProvider as its delegate class. Each
 * getProvider call builds a new anonymous provider object.
 */
package com.valdanor.pinduoduo.pathprovider;

import com.valdanor.pinduoduo.phoneinfo.PhoneInfoProvider;
import com.valdanor.pinduoduo.sensitive.SensitiveDelegate;
import com.valdanor.pinduoduo.sensitive.SensitiveProvider;

public class PathProviderFactory implements SensitiveDelegate {

    @Override
    public SensitiveProvider getProvider() {
        return new SensitiveProvider() {
            @Override
            public Class<? extends PhoneInfoProvider> getDelegateClass() {
                return EmptyPathProvider.class;
            }
        };
    }
}
