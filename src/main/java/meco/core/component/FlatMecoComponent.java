/*
 * Builds a component by copying a source component directory into a destination, guided by
 * config.json. Every query is then forwarded to a DirMecoComponent over the destination. A failed
 * copy is logged and reported, unless an AB switch marks the message as known. The delegate then
 * becomes a DummyMecoComponent. A second constructor wraps an existing directory without copying.
 * Native libraries are installed from an APK in the directory.
 */
package meco.core.component;

import android.text.TextUtils;

import com.android.a.a.a.a_2;
import com.android.a.a.b.b_2;
import com.android.base.common.util.FileHelper;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import meco.core.support.ExceptionReporter;
import meco.core.util.SoLibInstaller;
import meco.core.fs.ComponentPaths;
import meco.logger.MLog;
import meco.statistic.idkey.impl.MecoCompUpdateReport;

public class FlatMecoComponent extends MecoComponent {
    private static final String TAG = "Meco.FlatMecoComponent";
    private static final String CONFIG_FILE = "config.json";

    /**
     * Matched as substrings of the exception message. The last entry is the message
     * copyCompByConfig throws for null paths.
     */
    private static final HashSet<String> ignoredExceptions = new HashSet<>(Arrays.asList(
            "File name too long",
            "No space left on device",
            "pwrite64 failed: ENOSPC (No space left on device)",
            "source or dest path is null"
    ));

    /**
     * Set once by every constructor: a DirMecoComponent on success, or a DummyMecoComponent after
     * a failed copy.
     */
    private MecoComponent mecoComponent;

    public FlatMecoComponent(b_2 src, final String dest) {
        this(src.a().getAbsolutePath(), dest, src.b());
    }

    public FlatMecoComponent(String src, final String dest, Map<String,String> compExtraData) {
        try {
            final long startTime = System.currentTimeMillis();
            copyCompByConfig(src, dest);
            MecoCompUpdateReport.tackMecoUpdateTimeCost(System.currentTimeMillis() - startTime,
                    "flat_copy_comp");
        } catch (Exception e) {
            MLog.e(TAG, "copy meco file from %s to %s failed", src, dest);
            MLog.e(TAG, "FlatMecoComponent: copy fail, exception: ", e);
            a_2 abConfig = ExceptionReporter.get();
            // Known messages are suppressed only when the reporter object exists and its check of
            // this key returns true. Otherwise every failure goes to ExceptionReporter.get().a.
            // For example, a null src leads to "source or dest path is null", which is then only
            // logged.
            if (abConfig != null && abConfig.a("ab_meco_ignore_known_exception_6480", false)) {
                String exceptionMessage = e.getMessage();
                if (checkIgnoredException(exceptionMessage)) {
                    MLog.i(TAG, "FlatMecoComponent: not report exception: %s", exceptionMessage);
                } else {
                    ExceptionReporter.get().a(e);
                }
            } else {
                ExceptionReporter.get().a(e);
            }
            // Returns before SO installation, and compExtraData is never set on the dummy.
            mecoComponent = new DummyMecoComponent();
            return;
        }
        File apkFolder = new File(dest);
        File[] apkList = apkFolder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Matches only when the listed directory's absolute path equals the dest string
                // exactly, so a relative dest finds no APK. listFiles returns null when dest is
                // not a readable directory.
                return dir.getAbsolutePath().equals(dest) && name.endsWith(MecoComponentConfig.getApkExtension());
            }
        });
        // 从 apk 中安装 so 库
        long startTime = System.currentTimeMillis();
        if (apkList != null && apkList.length > 0) {
            MLog.i(TAG, "apk list %s", Arrays.toString(apkList));
            // Only the first match is used, and listFiles does not guarantee an order. The time
            // cost is reported even when nothing was installed.
            SoLibInstaller.install(apkList[0].getAbsolutePath(), ComponentPaths.getJniLibsPath(dest));
        }
        MecoCompUpdateReport.tackMecoUpdateTimeCost(System.currentTimeMillis() - startTime,
                "flat_copy_so_libs");
        MLog.i(TAG, "meco component copy finish, destDir: %s", dest);
        mecoComponent = new DirMecoComponent(dest);
        mecoComponent.setCompExtraData(compExtraData);
    }

    public FlatMecoComponent(b_2 compCopyBean) {
        // Uses the directory in place, with no copy and no catch. Libraries come from the fixed
        // name SystemWebView.apk, not the config's plugin name.
        mecoComponent = new DirMecoComponent(compCopyBean.a().getPath());
        MLog.i(TAG, "vita dir path:" + mecoComponent.getSrcDirPath());
        SoLibInstaller.install(new File(mecoComponent.getSrcDirPath(), "SystemWebView.apk").getPath(),
                mecoComponent.getJniLibsPath());
        mecoComponent.setCompExtraData(compCopyBean.b());
    }

    private boolean checkIgnoredException(final String exceptionMsg) {
        // A null or empty message never matches, so such failures are always reported.
        if (TextUtils.isEmpty(exceptionMsg)) {
            return false;
        }
        for (final String ignoredException : ignoredExceptions) {
            if (exceptionMsg.contains(ignoredException)) {
                return true;
            }
        }
        return false;
    }

    private void copyCompByConfig(String src, String dest) throws IOException {
        if (src == null || dest == null) {
            throw new IOException("source or dest path is null");
        }
        // copy config
        FileHelper.copyFile(new File(src, CONFIG_FILE), new File(dest, CONFIG_FILE));
        MecoComponent mecoComponent = new DirMecoComponent(dest);
        // copy apk
        FileHelper.copyFile(new File(src, mecoComponent.getConfig().getPluginName()),
                new File(dest, mecoComponent.getConfig().getRealPluginName()));
        MLog.i(TAG, "copyCompByConfig: copy apk name: %s", mecoComponent.getConfig().getRealPluginName());
        // copy so
        FileHelper.ensureDir(new File(ComponentPaths.getJniLibsPath(dest)));
        List<MecoComponentConfig.JniLibBean> jniLib = mecoComponent.getConfig().getJniLib();
        if (jniLib != null) {
            for (MecoComponentConfig.JniLibBean lib : jniLib) {
                File srcSo = new File(ComponentPaths.getJniLibsPath(src), lib.getLibName());
                File destSo = new File(ComponentPaths.getJniLibsPath(dest), lib.getLibName());
                if (srcSo.exists()) {
                    FileHelper.copyFile(srcSo, destSo);
                }
            }
        }
        // copy asset
        List<MecoComponentConfig.AssetBean> assets = mecoComponent.getConfig().getAssets();
        if (assets != null) {
            for (MecoComponentConfig.AssetBean asset : assets) {
                File srcAsset = new File(ComponentPaths.getAssetsPath(src), asset.getAssetName());
                File destAsset = new File(ComponentPaths.getAssetsPath(dest), asset.getAssetName());
                if (srcAsset.exists()) {
                    FileHelper.copyFile(srcAsset, destAsset);
                }
            }
        }
    }

    @Override
    public boolean isComponentExist() {
        return mecoComponent.isComponentExist();
    }

    @Override
    public String getSrcDirPath() {
        return mecoComponent.getSrcDirPath();
    }

    @Override
    public MecoComponentConfig getConfig() {
        return mecoComponent.getConfig();
    }

    @Override
    String getApkMd5() {
        return mecoComponent.getApkMd5();
    }

    @Override
    String getApkMd5Quick() {
        return mecoComponent.getApkMd5Quick();
    }

    @Override
    long getApkSize() {
        return mecoComponent.getApkSize();
    }

    @Override
    public String getApkFilePath() {
        return mecoComponent.getApkFilePath();
    }

    @Override
    String getJniLibMd5Quick(MecoComponentConfig.JniLibBean libBean) {
        return mecoComponent.getJniLibMd5Quick(libBean);
    }

    @Override
    public boolean isAssetValid(String assetName) {
        return mecoComponent.isAssetValid(assetName);
    }

    @Override
    public String getJniLibsPath() {
        return mecoComponent.getJniLibsPath();
    }

    @Override
    public String getAssetsPath() {
        return mecoComponent.getAssetsPath();
    }
}
