package com.valdanor.basiccomponent.titan;

/**
 * Holds the one init detail record of this process.
 */
public class TitanInitDetailMonitor {
    private static final TitanInitDetailModel model = new TitanInitDetailModel();

    public static TitanInitDetailModel getTitanInitDetailModel() {
        return model;
    }
}
