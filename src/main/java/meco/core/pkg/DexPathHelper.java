/*
 * Appends an extra dex or APK path to an existing class loader at runtime through reflection, so
 * classes in that file resolve from that loader. The public entry hands off to one routine that
 * picks a strategy by SDK level. Above Q it invokes the hidden addDexPath method on
 * DexClassLoader's superclass. Otherwise it rebuilds the pathList's dexElements array with one new
 * element at the end. The odex path is passed through but neither strategy reads it.
 */
package meco.core.pkg;

import android.os.Build;

import com.android.base.common.util.ReflectUtils;

import dalvik.system.DexClassLoader;
import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;

import meco.logger.MLog;

public class DexPathHelper {

    /**
     * Nothing in this class catches an exception except to log and rethrow it, so a failure from
     * reflection or from opening the dex reaches the caller.
     */
    public static void addDexPath(ClassLoader classloader, String srcDexPath, String odexPath) throws Exception {
        addDexPathAuto(classloader, srcDexPath, odexPath);
    }

    // Above Android Q call BaseDexClassLoader.addDexPath, otherwise append to pathList.dexElements
    private static void addDexPathAuto(ClassLoader classloader, String srcDexPath, String odexPath) throws Exception{
        MLog.i("Meco.BaseDexClassLoaderHookHelper", "addDexPathNew: before add dex %s, classloader is %s", srcDexPath, classloader);
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            addDexPathByMethod(classloader, srcDexPath);
        } else {
            addDexPathByField(classloader, srcDexPath);
        }
        MLog.i("Meco.BaseDexClassLoaderHookHelper", "addDexPathNew: after add dex classloader is %s", classloader);
    }

    private static void addDexPathByMethod(ClassLoader classloader, String srcDexPath) throws Exception {
        MLog.i("Meco.BaseDexClassLoaderHookHelper", "addDexPathByReflectMethod");
        // The method is looked up on DexClassLoader's superclass, not on the runtime class of
        // classloader, so the passed loader must be an instance of that superclass.
        ReflectUtils.invokeMethod(classloader, DexClassLoader.class.getSuperclass(), "addDexPath",
                new Class[]{String.class},new Object[]{srcDexPath});
    }

    private static void addDexPathByField(ClassLoader classloader, String srcDexPath) throws Exception {
        MLog.i("Meco.BaseDexClassLoaderHookHelper", "addDexPathByReflectField");
        Object pathList = ReflectUtils.getField(DexClassLoader.class.getSuperclass(), "pathList", classloader);
        Object[] dexElements = (Object[]) ReflectUtils.getField(pathList.getClass(), "dexElements", pathList);

        // The new array uses the runtime element type of the existing one, so it can be stored
        // back into the typed field. It is one slot longer to hold the new entry.
        Class<?> classType = dexElements.getClass().getComponentType();
        Object[] srcElementsArray = (Object[]) Array.newInstance(classType, dexElements.length + 1);

        Constructor constructor;
        // The element constructor's signature differs by level: from O it takes a single DexFile,
        // before O it takes (File, boolean, File, DexFile). getConstructor finds only public
        // constructors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            constructor = classType.getConstructor(new Class[]{DexFile.class});
        } else {
            constructor = classType.getConstructor(new Class[]{File.class, boolean.class, File.class, DexFile.class});
        }
        DexFile dexFile = null;
        try {
            // An IOException here, for example from a missing or non-dex file, is logged and
            // rethrown before dexElements is touched.
            dexFile = new DexFile(srcDexPath);
        } catch (IOException e) {
            MLog.e("Meco.BaseDexClassLoaderHookHelper", "addDexPathByReflectField, e:", e);
            throw e;
        }
        Object dex;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dex = constructor.newInstance(new Object[]{dexFile});
        } else {
            File srcFile = new File(srcDexPath);
            // Before O, the same source file is passed for both File parameters, with the boolean
            // set to false.
            dex = constructor.newInstance(new Object[]{srcFile, false, srcFile, dexFile});
        }
        Object[] params = new Object[]{dex};
        // Existing elements keep their positions and the new one goes last, so a class present in
        // an earlier entry is still found there first.
        System.arraycopy(dexElements, 0, srcElementsArray, 0, dexElements.length);
        System.arraycopy(params, 0, srcElementsArray, dexElements.length, params.length);

        ReflectUtils.setField(pathList, pathList.getClass(), "dexElements", srcElementsArray);
    }
}
