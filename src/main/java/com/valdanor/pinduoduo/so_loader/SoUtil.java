/*
 * Helpers for native library loading. Dependency lists parsed from AppBuildConfig.soDependencyMap
 * tell installDependencyPaths which directories of already-loaded libraries to splice into the
 * class loader's pathList.nativeLibraryDirectories through reflection. installSymlinkPath splices
 * in a symlink directory the same way. The class also checks downloaded files against an md5
 * prefix taken from their names, collects library names until SoBuildInfoMap is initialized, and
 * creates symbolic links with a call chosen by API level.
 */
package com.valdanor.pinduoduo.so_loader;

import android.os.Build;
import android.system.Os;
import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildConfig;
import com.melvetor.android.common.util.IoUtils;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.commonutil.MD5Utils;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.so_loader.so.BuildInSoFixManager;
import com.valdanor.pinduoduo.so_loader.so.SoBuildInfoMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class SoUtil {
    /**
     * Maps a library name to the libraries it depends on. It is parsed once under double-checked
     * locking and replaced by an empty map when parsing fails, so it is never parsed again.
     */
    private static volatile Map<String, List<String>> soDependencies;
    private static final Object dependencyLock = new Object();

    private static Map<String, List<String>> loadSoDependencies() {
        if (soDependencies == null) {
            synchronized (dependencyLock) {
                if (soDependencies == null) {
                    try {
                        soDependencies = JSONFormatUtils.fromJson(AppBuildConfig.soDependencyMap, HashMap.class);
                        Logger2.i("Pdd.PddSoUtil", "soDepenMaps:%s", soDependencies);
                    } catch (Exception e) {
                        Logger2.e("Pdd.PddSoUtil", "parse AppBuildInfo.soDependencies err:%s, " + e, AppBuildConfig.soDependencyMap);
                    }
                    if (soDependencies == null) {
                        soDependencies = new HashMap<>(0);
                    }
                }
            }
        }
        return soDependencies;
    }

    /**
     * Returns null when name has no dependency entry or an empty one. Otherwise it returns a log
     * string that notes dependencies not loaded yet plus any install error, and that string may be
     * empty. Only loaded dependencies add their parent directory; for example, /x/libb/libb.so
     * adds /x/libb.
     */
    protected static String installDependencyPaths(ClassLoader classLoader, String name) {
        String logs = null;
        List<String> paths = null;
        Map<String, List<String>> soDepenMaps = loadSoDependencies();
        if (soDepenMaps != null) {
            if (soDepenMaps.containsKey(name)) {
                List<String> dependencies = SafeCollections.get(soDepenMaps, name);
                if (dependencies != null && !dependencies.isEmpty()) {
                    paths = new ArrayList<>();
                    StringBuilder sb = new StringBuilder();

                    Iterator iterator = SafeCollections.iterator(dependencies);
                    while (iterator.hasNext()) {
                        String path = (String) iterator.next();
                        String realPath = PddSoLoader.getLoadedPath(path);

                        if (realPath == null) {
                            sb.append(path).append(" hasn't loaded;");
                        } else {
                            paths.add(new File(realPath).getParent());
                        }
                    }
                    if (paths.isEmpty()) {
                        // If no dependency is loaded, nothing is installed and only the not-loaded
                        // notes are returned.
                        return sb.toString();
                    }
                    logs = installLibPaths(classLoader, paths, name);
                    if (!TextUtils.isEmpty(logs)) {
                        sb.append(logs);
                    }
                    return sb.toString();
                }
            }
        }
        return logs;
    }

    /**
     * Rebuilds the directory array in three groups: first the entries outside the so directory in
     * their original order, then the given paths, then the remaining so-directory entries not in
     * paths. For example, [/system/lib, so/a, so/b] with paths [so/a] becomes [/system/lib, so/a,
     * so/b]. Returns null on success, or a message when the list exceeds eight entries or
     * reflection fails.
     */
    private static String installLibPaths(ClassLoader classLoader, List<String> paths, String name) {
        if (paths.isEmpty()) {
            return null;
        }
        String logs = null;
        try {
            Field pathListField = findField(classLoader, "pathList");
            pathListField.setAccessible(true);
            Object pathList = pathListField.get(classLoader);

            Field nativePathField = findField(pathList, "nativeLibraryDirectories");
            nativePathField.setAccessible(true);
            File[] files = (File[]) nativePathField.get(pathList);
            List<File> list = new ArrayList<>();

            String soDirPath = PddSoLoader.getSoDirPath();
            List<File> appNatives = new ArrayList<>();
            for (File file : files) {
                // This is a plain string prefix test, so the sibling soDirPath + "_sym" directory
                // also counts as an so-directory entry.
                if (soDirPath != null && file.getAbsolutePath().startsWith(soDirPath)) {
                    if (!paths.contains(file.getAbsolutePath())) {
                        appNatives.add(file);
                    }
                    continue;
                }
                list.add(file);
                Logger2.i("Pdd.PddSoUtil", "installLibPath(%s) :%s", name, file.getAbsolutePath());
            }

            for (String path : paths) {
                list.add(new File(path));
                Logger2.i("Pdd.PddSoUtil", "installLibPath(%s): %s", name, path);
            }

            if (list.size() > 8) {
                logs = "too many dependencies(" + name + "):" + list;
                Logger2.e("Pdd.PddSoUtil", "installLibPath err:%s", logs);
            }

            for (File file : appNatives) {
                // The cap applies only to this last group and stops once the list holds exactly
                // eight entries; the first two groups are never trimmed.
                if (list.size() == 8) {
                    break;
                }
                list.add(file);
                Logger2.i("Pdd.PddSoUtil", "installLibPath(%s): %s", name, file);
            }
            nativePathField.set(pathList, list.toArray(new File[0]));
        } catch (Throwable th) {
            Logger2.e("Pdd.PddSoUtil", "installLibPath(%s) th:" + th, name);
            logs = "installLibPath err:" + logs + ", " + th;
        }
        return logs;
    }

    /**
     * Searches the runtime class and then each superclass for a declared field with that name, and
     * returns the first match made accessible. If none is found, it throws naming the runtime
     * class.
     */
    public static Field findField(Object instance, String name) throws NoSuchFieldException {
        for (Class<?> clazz = instance.getClass(); clazz != null;
             clazz = clazz.getSuperclass()) {
            try {
                Field field = clazz.getDeclaredField(name);
                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }
                return field;
            } catch (NoSuchFieldException e) {
                //ignore
            }
        }
        throw new NoSuchFieldException("Field " + name + " not found in " + instance.getClass());
    }

    /**
     * The expected hash is the last underscore-separated part of libName, used only when there are
     * at least three parts. For example, "libfoo_12_ab34cd" passes when the lowercased file md5
     * starts with "ab34cd". An uppercase prefix never matches. A missing part or an unreadable
     * file returns false.
     */
    public static boolean checkFileMd5(String libName,String soPath){
        String md5 = null;
        String[] split = SafeCollections.split(libName,"_");
            if(split!=null&&split.length>=3){
                md5 = split[split.length - 1];

            }
        String realMd5 = getFileMd5(soPath);
        if(realMd5!=null){
                realMd5 = realMd5.toLowerCase();
            }
            if(TextUtils.isEmpty(realMd5)||TextUtils.isEmpty(md5)){
                return false;
            }
            boolean sameMd5 = realMd5.startsWith(md5);
            if( !sameMd5){
                Logger2.e("Pdd.PddSoUtil","checkoutMd5 failed,file:%s fileMd5:%s",soPath,realMd5);
            }
            return sameMd5;
        }
    public static String getFileMd5(String path){

        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(path);
            // An IOException is logged and gives an empty result, which checkFileMd5 treats as a
            // mismatch.
            return MD5Utils.digest(inputStream);
        } catch (IOException e) {
            Logger2.e("Pdd.PddSoUtil","getMd5 err",e);
            return "";
        }finally {
            IoUtils.closeQuietly(inputStream);
        }
    }

    /**
     * A null path does nothing, and errors are only logged, so callers continue even if the
     * directory is missing.
     */
    public static void mkdirSoPath() {
        try {
            String path = PddSoLoader.getSoDirPath();
            if (path != null) {
                File file = new File(path);
                if (!file.exists()) {
                    file.mkdirs();
                }
            }
        } catch (Exception e) {
            Logger2.e("Pdd.PddSoUtil", "soPathMkdirs", e);
        }
    }

    /**
     * Filled only until SoBuildInfoMap is initialized; copy-on-write lets getSoNames take a
     * snapshot while registrations go on.
     */
    private static Set<String> soNames = new CopyOnWriteArraySet<>();

    public static void registerSoName(String name) {
        // Names registered after SoBuildInfoMap is initialized are ignored.
        if (SoBuildInfoMap.isInitialized()) {
            return;
        }
        soNames.add(name);
    }

    public static Set<String> getSoNames() {
        return new HashSet<>(soNames);
    }

    ///////////////////////////////////////////////////////////////////////////
    // so 软链
    ///////////////////////////////////////////////////////////////////////////
    private static volatile Boolean symlinkEnabledCache = null;
    /**
     * Guards a one-time check whose result is never reset, so adding or removing the config file
     * only takes effect in a new process.
     */
    private static final Object symlinkLock = new Object();

    public static boolean isSymlinkEnabled() {
        if (symlinkEnabledCache == null) {
            synchronized (symlinkLock) {
                if (symlinkEnabledCache == null) {
                    String configName = BuildInSoFixManager.getSymbolicLinkConfigName();
                    symlinkEnabledCache = SafeCollections.exists(new File(PddSoLoader.getSoDirPath(), configName));
                }
            }
        }
        return NullUnboxGuard.unboxBoolean(symlinkEnabledCache);
    }

    public static String getSymlinkDirPath() {
        // Sits beside the so directory with "_sym" appended to its name, and is created on first
        // use.
        File symlinkDir = new File(PddSoLoader.getSoDirPath() + "_sym");
        if (!SafeCollections.exists(symlinkDir)) {
            symlinkDir.mkdirs();
        }
        return symlinkDir.getAbsolutePath();
    }

    private static volatile boolean symlinkInstalled = false;

    /**
     * Runs once per process; the flag is set even when installLibPaths reports an error, so the
     * install is never retried.
     */
    protected static void installSymlinkPath(ClassLoader classLoader) {
        if (symlinkInstalled) {
            return;
        }
        String symlinkPath = getSymlinkDirPath();
        List<String> paths = new ArrayList<>();
        paths.add(symlinkPath);
        installLibPaths(classLoader, paths, "symlink");
        symlinkInstalled = true;
    }

    /**
     * Makes srcPath a symbolic link to dstPath. Throws IllegalArgumentException when either path
     * is empty or the target is missing. Returns true early when the existing link already
     * resolves to the target, and returns false only when Libcore.os is null below Lollipop. Other
     * errors from the link call propagate to the caller.
     */
    public static boolean createSymbolicLink(String srcPath, String dstPath) throws Exception {
        File dstFile = new File(dstPath);
        boolean dstExists = dstFile.exists();
        File srcFile = new File(srcPath);
        boolean srcExists = srcFile.exists();
        String logs = "createSymbolicLink: link: " + srcPath + ", linkExists: " + srcExists + ", target: " + dstPath + ", targetExists: " + dstExists;
        Logger2.i("Pdd.PddSoUtil", logs);
        if (TextUtils.isEmpty(srcPath) || TextUtils.isEmpty(dstPath) || !dstExists) {
            throw new IllegalArgumentException(logs);
        }
        if (srcFile.exists()) {
            // Canonical paths resolve links, so a link already pointing at the target compares
            // equal; anything else at srcPath is deleted.
            String linkCanonicalPath = srcFile.getCanonicalFile().getAbsolutePath();
            String targetCanonicalPath = dstFile.getCanonicalFile().getAbsolutePath();
            boolean equals = TextUtils.equals(linkCanonicalPath, targetCanonicalPath);
            Logger2.i("Pdd.PddSoUtil", "createSymbolicLink: equals: " + equals + "\n" +
                    "linkCanonicalPath: " + linkCanonicalPath + "\n" +
                    "targetCanonicalPath: " + targetCanonicalPath);
            if (equals) {
                return true;
            }
            Logger2.i("Pdd.PddSoUtil", "createSymbolicLink: link: " + srcPath + " is dirty, delete it now");
            PddSoLoader.deleteRecursively(srcFile);
        } else {
            // exists() is false for a link whose target is gone; such a link is removed here.
            srcFile.delete();
        }
        // The argument order differs: the nio call takes the link first, while Os.symlink and
        // Libcore's symlink take the target first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Files.createSymbolicLink(FileSystems.getDefault().getPath(srcPath),
                    FileSystems.getDefault().getPath(dstPath));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Os.symlink(dstPath, srcPath);
        } else {
            Class<?> libCoreClazz = Class.forName("libcore.io.Libcore");
            Field field = libCoreClazz.getDeclaredField("os");
            field.setAccessible(true);
            Object os = field.get(null);
            if (os == null) {
                return false;
            }
            java.lang.reflect.Method lndM;
            lndM = os.getClass().getMethod("symlink", String.class, String.class);
            lndM.invoke(os, dstPath, srcPath);
        }
        return true;
    }
}
