package meco.core.fs;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import meco.core.MecoCoreManager;
import meco.logger.MLog;

/**
 * Layout of a kernel component directory, and the markers kept in it.
 */
public class ComponentPaths {
    private static final String TAG = "Meco.ComponentPaths";
    /** Same marker as MecoComponent.POISON_FILE_NAME: the component must not be loaded. */
    private static final String POISON_FILE_NAME = "poison";
    private static final String OLD_COMPONENTS_DIR = "meco_old_components";

    public static String getJniLibsPath(String componentDir) {
        return new File(componentDir, "lib").getPath();
    }

    public static String getAssetsPath(String componentDir) {
        return new File(componentDir, "assets").getPath();
    }

    public static String getApkFilePath(String componentDir, String pluginName) {
        return new File(componentDir, pluginName).getPath();
    }

    /**
     * Marks the installed kernel component illegal, so it is not loaded again.
     */
    public static boolean markComponentIllegal(Context context) {
        File dir = MecoCoreManager.getInstance().getComponentDir();
        if (dir == null || !dir.isDirectory()) {
            MLog.w(TAG, "markComponentIllegal: no component installed");
            return false;
        }
        try {
            File poison = new File(dir, POISON_FILE_NAME);
            return poison.exists() || poison.createNewFile();
        } catch (IOException e) {
            MLog.e(TAG, "markComponentIllegal", e);
            return false;
        }
    }

    /**
     * Deletes component copies left from earlier versions.
     */
    public static void cleanupAfterInit(Context context) {
        if (context == null) {
            return;
        }
        File old = new File(context.getFilesDir(), OLD_COMPONENTS_DIR);
        MLog.i(TAG, "cleanupAfterInit: %s, deleted %b", old, deleteRecursively(old));
    }

    private static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }
}
