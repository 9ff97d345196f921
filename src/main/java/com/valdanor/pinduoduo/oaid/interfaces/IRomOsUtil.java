package com.valdanor.pinduoduo.oaid.interfaces;

/**
 * Which vendor ROM the device runs, with its name and version.
 */
public interface IRomOsUtil {
    boolean isEmui();

    boolean isMiui();

    boolean isVivo();

    boolean isOppo();

    boolean isFlyme();

    String getName();

    String getVersion();
}
