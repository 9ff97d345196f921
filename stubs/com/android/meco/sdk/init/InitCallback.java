// Stand-in for a type of the in-house web kernel's SDK, which ships with the downloaded native kernel and which no registry serves.
package com.android.meco.sdk.init;

import com.android.meco.base.WebViewType;

/**
 * The host's say in kernel init: whether its business allows the Meco kernel, the start of core
 * init, and the channel reported with init statistics.
 */
public interface InitCallback {

    boolean isBizEnabled();

    void onCoreInitStart(WebViewType type);

    String getChannel();
}
