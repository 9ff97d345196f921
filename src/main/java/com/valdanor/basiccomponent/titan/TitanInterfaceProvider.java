package com.valdanor.basiccomponent.titan;

/**
 * Supplies the AbstractTitanInterface in use.
 */
public class TitanInterfaceProvider {
    private static final AbstractTitanInterface DEFAULT = new AbstractTitanInterface() {
    };

    public static AbstractTitanInterface getInsance() {
        return DEFAULT;
    }
}
