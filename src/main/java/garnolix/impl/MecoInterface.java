/*
 * Defines the calls the SDK entry point makes on an implementation such as the browser, render or
 * dummy one: init hands over host services, then queries cover readiness, core type, version and
 * component updates.
 */
package garnolix.impl;

import android.content.Context;

import com.android.meco.base.config.ConfigDelegate;
import com.android.meco.sdk.init.InitCallback;
import com.android.meco.sdk.init.MecoOptions;
import com.android.meco.base.report.Reporter;

import meco.logger.ILogger;

public interface MecoInterface {

    void init(Context context, MecoOptions options, InitCallback callback, ILogger logger,
                      Reporter reporter, ConfigDelegate config);

    void preload(boolean isLowEnd);

    boolean isReady();

    boolean isCoreInitFinish();

    boolean isMecoWebView();

    void notifyMecoComponentUpdate();

    public String getMecoCoreVersion();
}
