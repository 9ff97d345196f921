package com.android.efix.load;

import android.content.Context;
import android.text.TextUtils;

import com.android.efix.EfixLog;
import com.android.efix.EfixMmkv;
import com.android.efix.IoUtils;
import com.android.efix.PatchProxy;
import com.android.efix.PatchRunningInfo;
import com.android.efix.storage.StorageHelper;
import com.valdanor.pinduoduo.patch.CommonPatchHandler;
import com.valdanor.pinduoduo.patch.PatchStorage;
import com.valdanor.pinduoduo.patch.PatchType;
import com.valdanor.pinduoduo.patch.model.PatchUpgradeInfo;
import com.valdanor.pinduoduo.volantis.report.PatchAction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Patch handler for efix (patch type 3): installs a downloaded patch jar into the efix dir and
 * hands it to MultiProcessHelper, and after startup runs the load checks of LoadController.
 */
public class EfixPatchManager extends CommonPatchHandler {
    private static final String TAG = "Efix.PatchManager";
    private static volatile EfixPatchManager instance;
    private final StorageHelper storageHelper;
    private boolean checksStarted;

    private EfixPatchManager(Context context) {
        super(context);
        storageHelper = new StorageHelper(context);
    }

    /**
     * Only the context of the first call is kept.
     */
    public static EfixPatchManager getInstance(Context context) {
        if (instance == null) {
            synchronized (EfixPatchManager.class) {
                if (instance == null) {
                    instance = new EfixPatchManager(context);
                }
            }
        }
        return instance;
    }

    @Override
    protected PatchType getPatchType() {
        return PatchType.EFIX;
    }

    @Override
    protected PatchStorage getPatchStorage() {
        if (EfixUtils.isPatchActive()) {
            return new PatchStorage(PatchRunningInfo.LOAD_PATCH_VERSION, PatchAction.LoadOk);
        }
        return null;
    }

    @Override
    public long getPatchVersion() {
        return EfixMmkv.getInstalledVersion();
    }

    /**
     * Called at startup by UpgradeManager; an app upgrade drops the per-version flags of the old
     * build.
     */
    @Override
    protected void setInstallEnabled(boolean upgrading) {
        if (upgrading) {
            EfixMmkv.clearStaleKeys();
        }
        setInstallEnabled2(true);
    }

    /**
     * Runs the post-load checks and switches of LoadController once per process (EfixLoader also
     * calls this after a load in the main process).
     */
    public synchronized void setInstallEnabled2(boolean enabled) {
        this.enabled = enabled;
        if (enabled && !checksStarted) {
            checksStarted = true;
            new LoadController(context, storageHelper).init();
            EfixUtils.reportFirstLoad();
        }
    }

    /**
     * Rollback: nothing is loaded from the next start on, and the running patch stops dispatching.
     */
    @Override
    protected void onPatchVersionLoaded(long patchVersion) {
        storageHelper.clearAvailable();
        storageHelper.clearSubAvailable();
        storageHelper.clearSpecifyAvailable();
        EfixMmkv.setInstalledVersion(0L);
        PatchProxy.setMode(0);
    }

    @Override
    protected void onPatchFileReady(PatchUpgradeInfo patchMetaInfo, String patchFilePath) {
        long version = patchMetaInfo.patchVersion;
        reportAction(PatchAction.InstallBegin, version);
        String error = install(version, patchMetaInfo.md5, new File(patchFilePath));
        EfixLog.logInfoFormat(TAG, "install %s: %s", version, error == null ? "ok" : error);
        reportAction(error == null ? PatchAction.InstallOk : PatchAction.InstallFail, version);
        onInstallFinish(error == null);
        if (error != null) {
            EfixUtils.reportEventWithTag("install_fail", version, "errMsg", error);
            return;
        }
        EfixMmkv.setInstalledVersion(version);
        MultiProcessHelper helper = new MultiProcessHelper(context, storageHelper);
        helper.runDex2oat(storageHelper.getEfixJarFile(version), version);
        List<String> processes = patchMetaInfo.processes == null ? null : new ArrayList<>(patchMetaInfo.processes);
        helper.onInstallFinished(version, patchMetaInfo.applyProcess, patchMetaInfo.trigger, processes);
    }

    /**
     * Copies the jar into place, checks its MD5 and that it parses, and records its method ids.
     * Returns null on success, else the reason.
     */
    private String install(long version, String md5, File patchFile) {
        if (storageHelper.isBlacklisted(version)) {
            return "blacklisted";
        }
        File jarFile = storageHelper.getEfixJarFile(version);
        StorageHelper.deleteRecursively(jarFile.getParentFile());
        if (!copy(patchFile, jarFile)) {
            return "copy failed";
        }
        String actualMd5 = StorageHelper.md5(jarFile);
        if (actualMd5 == null || (!TextUtils.isEmpty(md5) && !md5.equalsIgnoreCase(actualMd5))) {
            StorageHelper.deleteRecursively(jarFile.getParentFile());
            return "md5 mismatch";
        }
        StorageHelper.writeText(new File(jarFile.getParentFile(), "md5"), actualMd5);
        ApplyHelper applyHelper = EfixLoaderManager.getInstance(context).preload(version);
        if (applyHelper == null) {
            StorageHelper.deleteRecursively(jarFile.getParentFile());
            return "parse failed";
        }
        storageHelper.saveInstalledMethodIds(version, applyHelper.getMethodIdBits());
        return null;
    }

    private static boolean copy(File from, File to) {
        File parent = to.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(to);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (Exception e) {
            EfixLog.logErrorFormat(TAG, "copy patch failed: %s", e.getMessage());
            return false;
        } finally {
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(out);
        }
    }
}
