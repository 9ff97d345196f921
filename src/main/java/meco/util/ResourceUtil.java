/*
 * Resolves resource package ids by package name and android framework resource ids by entry name.
 */
package meco.util;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.SparseArray;

import com.android.meco.base.util.ArrayUtils;
import com.android.meco.base.util.ReflectUtil;

import java.lang.reflect.InvocationTargetException;

import meco.logger.MLog;

public class ResourceUtil {

    private static final String TAG = "Meco.ResourceUtil";

    /**
     * Reads AssetManager's assigned package identifiers by reflection and returns the id mapped to
     * packageName. A reflection failure, a null map or no match all return 0.
     */
    public static int getPackageId(Resources resources, String packageName) {
        SparseArray<String> assignedPackageIds = null;
        try {
            assignedPackageIds = (SparseArray<String>)
                    ReflectUtil.invokeMethod(resources.getAssets(), AssetManager.class, "getAssignedPackageIdentifiers", null, null);
        } catch (NoSuchMethodException e) {
            MLog.w(TAG, "getPackageId: ", e);
        } catch (InvocationTargetException e) {
            MLog.w(TAG, "getPackageId: ", e);
        } catch (IllegalAccessException e) {
            MLog.w(TAG, "getPackageId: ", e);
        }

        MLog.d(TAG, "getPackageId: %s", ArrayUtils.describe(assignedPackageIds));

        if (assignedPackageIds != null) {
            for (int i = 0; i < assignedPackageIds.size(); ++i) {
                // packageName must be non-null, since it is the receiver of equals.
                if (packageName.equals(assignedPackageIds.valueAt(i))) {
                    return assignedPackageIds.keyAt(i);
                }
            }
        }

        MLog.w(TAG, "Package not found: %s", packageName);
        return 0;
    }

    /**
     * Searches only the system Resources; getIdentifier returns 0 when no such entry exists.
     */
    public static int getSystemStringResId(String strName) {
        return Resources.getSystem().getIdentifier(strName, "string", "android");
    }

    public static int getSystemLayoutResId(String strName) {
        return Resources.getSystem().getIdentifier(strName, "layout", "android");
    }

    public static int getSystemIdResId(String strName) {
        return Resources.getSystem().getIdentifier(strName, "id", "android");
    }
}
