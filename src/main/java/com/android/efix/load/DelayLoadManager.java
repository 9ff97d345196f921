package com.android.efix.load;

import android.app.PddActivityThread;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.android.efix.EfixLog;
import com.android.efix.IoUtils;
import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.android.efix.PatchRunningInfo;

import java.io.File;
import java.util.BitSet;

/**
 * Delayed loading (mode 4): at startup only the available file is read. The patch jar is loaded
 * when the first patched method runs, or after cold start through EfixLoader.onOccasion.
 */
public class DelayLoadManager {
    private static final String TAG = "Efix.DelayLoad";
    private static final DelayLoadManager INSTANCE = new DelayLoadManager();
    private volatile BitSet methodIds;
    private volatile boolean prepared;

    public static DelayLoadManager getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the available file: its version becomes the one to load. Returns true when the patch
     * is set up for delayed loading (mode 4 with known method ids); the caller then loads nothing
     * now.
     */
    public boolean prepare(Context context, File availableFile) {
        long start = SystemClock.elapsedRealtime();
        String[] lines = IoUtils.readLines(availableFile);
        if (lines == null || lines.length == 0) {
            return false;
        }
        prepared = true;
        try {
            PatchRunningInfo.LOAD_PATCH_VERSION = Long.parseLong(lines[0].trim());
        } catch (NumberFormatException e) {
            EfixLog.logErrorFormat(TAG, "bad version in %s", availableFile.getName());
            return false;
        }
        int mode = lines.length > 1 ? parseInt(lines[1], 0) : 0;
        BitSet ids = lines.length > 2 ? parseIds(lines[2]) : null;
        PatchState.INSTANCE.preMethodSuccess = ids != null;
        PatchState.INSTANCE.preMethodCostTime = SystemClock.elapsedRealtime() - start;
        EfixLog.logInfoFormat(TAG, "prepare version: %s, mode: %s, ids: %s", PatchRunningInfo.LOAD_PATCH_VERSION, mode, ids);
        if (mode != 4 || ids == null) {
            return false;
        }
        methodIds = ids;
        PatchRunningInfo.LOAD_MODE = 4;
        PatchProxy.setMode(4);
        return true;
    }

    public boolean hasPatch() {
        return methodIds != null;
    }

    /**
     * Dispatcher for methodId, loading the patch first when it is patched and not loaded yet.
     */
    public PatchInvoker findMethod(int methodId) {
        BitSet ids = methodIds;
        if (ids == null || !ids.get(methodId)) {
            return null;
        }
        if (ApplyHelper.hasPatch(methodId) == null) {
            EfixLog.logInfoFormat(TAG, "load on method %s", methodId);
            EfixLoader.init(PddActivityThread.getApplication());
        }
        return ApplyHelper.getDispatch(methodId);
    }

    /**
     * A patch loaded into the running process replaces the prepared method ids.
     */
    void onPatchApplied(ApplyHelper applyHelper, long version) {
        EfixLog.logInfoFormat(TAG, "patch applied: %s", version);
        methodIds = applyHelper.getMethodIdBits();
    }

    /**
     * Costs are reported only by processes that read an available file at startup.
     */
    public boolean shouldReportCost() {
        return prepared;
    }

    private static BitSet parseIds(String line) {
        if (TextUtils.isEmpty(line.trim())) {
            return null;
        }
        BitSet ids = new BitSet();
        for (String id : line.split(",")) {
            int value = parseInt(id, -1);
            if (value < 0) {
                return null;
            }
            ids.set(value);
        }
        return ids;
    }

    private static int parseInt(String value, int defValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }
}
