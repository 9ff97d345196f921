package com.valdanor.basiccomponent.titan;

/**
 * Switches the host app can override.
 */
public abstract class AbstractTitanInterface {
    /**
     * Whether the local IP stack may be detected in Java when the native library is unavailable.
     */
    public boolean enableCheckIpStackFromJava() {
        return true;
    }
}
