package com.valdanor.startup.efix;

import android.app.Activity;
import android.app.PddActivityThread;
import android.text.TextUtils;

import com.android.efix.EfixAdapter;
import com.android.efix.PatchChannel;
import com.android.efix.PatchInfo;
import com.android.efix.PatchRunningInfo;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.foundation.basekit.config.AppBuildInfo;
import com.valdanor.foundation.basekit.config.AppContext;
import com.valdanor.pinduoduo.util.ActivityTracker;
import com.valdanor.pinduoduo.volantis.kenithelper.KenitHelper;

import java.io.File;

/**
 * The app's side of Efix: patch state from PatchRunningInfo, switches from AB, the pddid and the
 * top page.
 */
public class EfixAdapterImpl implements EfixAdapter {
    private static final String TAG = "EfixAdapterImpl";

    private volatile long loadTime;

    private final PatchInfo patchInfo = new PatchInfo() {
        @Override
        public long getPatchVersion() {
            return PatchRunningInfo.LOAD_PATCH_VERSION;
        }

        @Override
        public boolean isApplied() {
            return PatchRunningInfo.LOAD_PATCH_VERSION > 0;
        }

        @Override
        public boolean isLoaded() {
            return PatchRunningInfo.HAS_LOAD_FINISH && PatchRunningInfo.LOAD_PATCH_VERSION > 0;
        }

        @Override
        public boolean isGray() {
            return !TextUtils.isEmpty(PatchRunningInfo.GRAY_VERSION_CODE);
        }

        @Override
        public String getVersionName() {
            return AppBuildInfo.getVersionName();
        }

        @Override
        public PatchChannel getChannel() {
            return PatchChannel.DELIVER;
        }

        @Override
        public int getMode() {
            return PatchRunningInfo.LOAD_MODE;
        }

        @Override
        public long getLoadTime() {
            return loadTime;
        }

        @Override
        public String getAbKey() {
            return "ab_deliver_efix_load_mode";
        }

        @Override
        public boolean isNewReflectEnabled() {
            return AbTestManager.getBoolean("ab_deliver_efix_new_reflect", false);
        }

        @Override
        public boolean isPatchExceptionReportEnabled() {
            return AbTestManager.getBoolean("ab_deliver_efix_exception_report", true);
        }

        @Override
        public boolean isCatchOptEnabled() {
            return AbTestManager.getBoolean("ab_deliver_efix_catch_opt", false);
        }
    };

    @Override
    public PatchInfo getPatchInfo() {
        return patchInfo;
    }

    @Override
    public void report(String key, long value, String subKey) {
        PLog.i(TAG, "report %s=%s (%s)", key, value, subKey);
    }

    @Override
    public boolean isDebug() {
        return KenitHelper.isApplySuccess();
    }

    @Override
    public String getPatchDir() {
        return new File(PddActivityThread.getApplication().getFilesDir(), "efix_download").getAbsolutePath();
    }

    @Override
    public String getAppVersion() {
        return AppBuildInfo.getVersionName();
    }

    @Override
    public void onPatchLoaded(String patchType, long patchVersion, String grayVersionCode) {
        loadTime = System.currentTimeMillis();
        PLog.i(TAG, "patch loaded, type %s, version %s, gray %s", patchType, patchVersion, grayVersionCode);
    }

    @Override
    public String getPageName() {
        Activity top = ActivityTracker.getInstance().getTopActivity();
        return top == null ? "" : top.getClass().getSimpleName();
    }

    @Override
    public String getPid() {
        return AppContext.getInstance().getAppId();
    }
}
