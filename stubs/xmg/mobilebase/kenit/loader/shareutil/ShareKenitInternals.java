// Stand-in for the maker's Kenit patch loader library, which no registry serves.
package xmg.mobilebase.kenit.loader.shareutil;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Patch bookkeeping of the Kenit runtime kept in its preferences, and process control.
 */
public class ShareKenitInternals {
    private static final String TAG = "Kenit.ShareInternals";
    /**
     * Time the loader spent creating the patch class loader at this start, in ms.
     */
    public static long createNewClassLoaderCostTime;
    private static volatile boolean pageReady;
    private static final List<String> killAllOtherProcessName = new ArrayList<>();

    public static long getPatchVersion(Context context) {
        return KenitSpUtils.sp(context).getLong("patch_version", 0);
    }

    public static void setPatchVersion(Context context, long patchVersion) {
        KenitSpUtils.sp(context).edit().putLong("patch_version", patchVersion).apply();
    }

    public static int getDownloadPatchVersion(Context context) {
        return KenitSpUtils.sp(context).getInt("download_patch_version", 0);
    }

    public static void setDownloadPatchVersion(Context context, int version) {
        KenitSpUtils.sp(context).edit().putInt("download_patch_version", version).apply();
    }

    public static int getPatchSeqWithSharedPreferences(Context context) {
        return KenitSpUtils.sp(context).getInt("patch_seq", 0);
    }

    public static void setPatchSeqWithSharedPreferences(Context context, int patchSeq) {
        KenitSpUtils.sp(context).edit().putInt("patch_seq", patchSeq).apply();
    }

    /**
     * Whether the patch with this md5 is applied in every process or only the main one.
     */
    public static void setApplyAllProcessWithSharedPreferences(Context context, String md5, boolean allProcess) {
        KenitSpUtils.sp(context).edit().putBoolean("apply_all_process_" + md5, allProcess).apply();
    }

    public static void setPatchLoadSampleRate(Context context, int rate) {
        KenitSpUtils.sp(context).edit().putInt("patch_load_sample_rate", rate).apply();
    }

    public static void setPageReady(boolean ready) {
        pageReady = ready;
    }

    /**
     * Names of the processes killed by killAllOtherProcess in this process.
     */
    public static List<String> getkillAllOtherProcessName() {
        synchronized (killAllOtherProcessName) {
            return new ArrayList<>(killAllOtherProcessName);
        }
    }

    /**
     * Names of the processes killed while keeping the main one: this loader kills processes only
     * through killAllOtherProcess, so none.
     */
    public static List<String> getkillProcessExceptMainName() {
        return new ArrayList<>();
    }

    /**
     * Kills the app's processes other than this one.
     */
    public static void killAllOtherProcess(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return;
        }
        int myPid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.uid != Process.myUid() || info.pid == myPid) {
                continue;
            }
            Log.i(TAG, "kill process " + info.processName);
            Process.killProcess(info.pid);
            synchronized (killAllOtherProcessName) {
                killAllOtherProcessName.add(info.processName);
            }
        }
    }
}
