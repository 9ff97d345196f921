/*
 * Answers every MecoInterface call without doing any work: each method only logs a warning that
 * init must run first. Boolean queries return false and the version query returns an empty string,
 * so callers see an uninitialized state rather than an exception.
 */
package garnolix.impl;

import android.content.Context;

import com.android.meco.base.config.ConfigDelegate;
import com.android.meco.sdk.init.InitCallback;
import com.android.meco.sdk.init.MecoOptions;
import com.android.meco.base.report.Reporter;

import meco.logger.ILogger;
import meco.logger.MLog;

public class DummyMecoImpl implements MecoInterface{

    @Override
    public void init(Context context, MecoOptions options, InitCallback callback, ILogger logger, Reporter reporter, ConfigDelegate config) {
        MLog.w("Meco.DummyMecoImpl", "init: should init meco first");
    }

    @Override
    public void preload(boolean isLowEnd) {
        MLog.w("Meco.DummyMecoImpl", "preload: should init meco first");
    }

    @Override
    public boolean isReady() {
        MLog.w("Meco.DummyMecoImpl", "isReady: should init meco first");
        return false;
    }

    @Override
    public boolean isCoreInitFinish() {
        MLog.w("Meco.DummyMecoImpl", "isCoreInitFinish, should init meco first");
        return false;
    }

    @Override
    public boolean isMecoWebView() {
        MLog.w("Meco.DummyMecoImpl", "isMecoWebView: should init meco first");
        return false;
    }

    @Override
    public void notifyMecoComponentUpdate() {
        MLog.w("Meco.DummyMecoImpl", "notifyMecoComponentUpdate: should init meco first");
    }

    @Override
    public String getMecoCoreVersion() {
        MLog.w("Meco.DummyMecoImpl", "getMecoCoreVersion: should init meco first");
        // An empty string rather than null, matching what MecoBrowserImpl returns when its own
        // setup check fails, so callers need no null check.
        return "";
    }
}
