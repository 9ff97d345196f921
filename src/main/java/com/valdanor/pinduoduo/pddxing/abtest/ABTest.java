/*
 * Every feature-flag lookup goes through one static provider, which starts as a
 * DefaultAbTestProvider until setProvider replaces it.
 */
package com.valdanor.pinduoduo.pddxing.abtest;

public class ABTest {
    protected static AbTestProvider provider = new DefaultAbTestProvider();
    public static void setProvider(AbTestProvider provider) {
        ABTest.provider = provider;
    }
    public static boolean isEnable(String key, boolean defaultValue) {
        return provider.isEnabled(key, defaultValue);
    }
}
