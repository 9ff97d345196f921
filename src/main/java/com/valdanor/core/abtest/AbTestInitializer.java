/*
 * Lets startup code name the AbTestProvider class that AbTestManager instantiates on its first
 * lookup.
 */
package com.valdanor.core.abtest;

import com.valdanor.core.abtest.provider.AbTestProvider;

public class AbTestInitializer {
    public static void setProviderClass(Class<? extends AbTestProvider> clazz) {
        AbTestManager.getInstance().setProviderClass(clazz);
    }
}
