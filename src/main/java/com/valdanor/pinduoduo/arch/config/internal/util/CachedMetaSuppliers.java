/*
 * Exposes shared string suppliers for remote-config metadata and the environment, each inner
 * supplier wrapped by Functions.cache. Three of them read one field of the provider's meta info
 * through RemoteConfig.getRcProvider().provideMetaInfo() and convert it with
 * SafeCollections.stringValueOf. The fourth derives its value from the Foundation environment.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;

public class CachedMetaSuppliers {
    public static Supplier<String> abtestAppKey = Functions.cache(new Supplier<String>() {
        @Override
        public String get() {
            return SafeCollections.stringValueOf(RemoteConfig.getRcProvider().provideMetaInfo().abtestAppKey);
        }
    });

    public static Supplier<String> remoteConfigAppNumber = Functions.cache(new Supplier<String>() {
        @Override
        public String get() {
            return SafeCollections.stringValueOf(RemoteConfig.getRcProvider().provideMetaInfo().remoteConfigAppNumber);
        }
    });

    public static Supplier<String> configAppNumber = Functions.cache(new Supplier<String>() {
        @Override
        public String get() {
            return SafeCollections.stringValueOf(RemoteConfig.getRcProvider().provideMetaInfo().configAppNumber);
        }
    });


    /**
     * Maps the environment to one of two labels: "prod" when isProd() is true, otherwise "test",
     * so any non-production environment is labelled test.
     */
    public static Supplier<String> environment = Functions.cache(new Supplier<String>() {
        @Override
        public String get() {
            return Foundation.instance().environment().isProd() ? "prod" : "test";
        }
    });
}
