// Stand-in for a type of the in-house web kernel's SDK, which ships with the downloaded native kernel and which no registry serves.
package com.android.meco.base.config;

/**
 * Host configuration, AB and flow-control values the kernel layer reads.
 */
public interface ConfigDelegate {

    String getConfiguration(String key, String def);

    void registerListener(String key, ConfigUpdateListener listener);

    boolean isFlowControl(String key, boolean def);

    String getMonikaExpValue(String key, String def);

    boolean isMonikaFlowControl(String key, boolean def);

    void onError(Throwable e);
}
