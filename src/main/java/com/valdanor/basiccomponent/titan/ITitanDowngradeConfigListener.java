/*
 * Declares a pull-style source that callers query for the downgrade config. The placeholder logs
 * each call and returns null, so a null result means no config is available.
 */
package com.valdanor.basiccomponent.titan;

import com.valdanor.basiccomponent.titan.aidl.TitanDowngradeConfig;
import com.valdanor.core.log.Logger2;

public interface ITitanDowngradeConfigListener {
    String TAG = "ITitanDowngradeConfigListener";

    public TitanDowngradeConfig getTitanDowngradeConfig();

    ITitanDowngradeConfigListener PLACEHOLDER_LISTENER = new ITitanDowngradeConfigListener() {
        @Override
        public TitanDowngradeConfig getTitanDowngradeConfig() {
            Logger2.i(TAG, "getTitanDowngradeConfig emtpy impl");
            return null;
        }
    };
}
