/*
 * Extracts bundled native libraries from the installed APK, finds the directories the app's class
 * loader searches for native code, and computes the MD5 of a library found there. copyLibFromApk
 * opens the app's APK as a zip, picks an ABI folder from the process bitness, and streams the
 * matching entry to a target file through copyStream. getSoFileMd5 walks the directories returned
 * by getNativeLibraryDirs, which picks one of three reflection readers by API level, and hashes
 * the first readable match. Most failures are logged and turned into false or null; only
 * getNativeLibraryDirs lets reflection errors reach its caller.
 */
package com.valdanor.pinduoduo.so_loader.so;

import android.os.Build;
import android.text.TextUtils;

import com.melvetor.android.common.util.IoUtils;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.so_loader.PddSoLoader;
import com.melvetor.android.common.util.ProcessUtil;
import com.valdanor.pinduoduo.so_loader.SoUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class BuildInSoFileUtils{

    /**
     * Builds the entry name from the bare library name, so soName "foo" on a 64-bit process looks
     * up "lib/arm64-v8a/libfoo.so". The soStorePath directory is created if missing, but bytes are
     * written to fileStorePath. Returns false if the entry is absent, the copy fails, or anything
     * throws.
     */
    static boolean copyLibFromApk(String soName, String soStorePath, String fileStorePath) {
        String fileName = "lib" + soName + ".so";
        File dir = new File(soStorePath);
        if (!SafeCollections.exists(dir)) {
            dir.mkdirs();
        }
        boolean copySuccess;
        // Only the two ARM folders are ever searched, so libraries packaged only for other ABIs
        // are reported as absent.
        String apkSoDirPath = "lib/" + (ProcessUtil.is64Bit() ? "arm64-v8a" : "armeabi-v7a");
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile( NewBaseApplication.getApplication().getPackageResourcePath());
            ZipEntry zipEntry = zipFile.getEntry(apkSoDirPath + "/" + fileName);
            if (zipEntry == null) {
                return false;
            }
            InputStream is = zipFile.getInputStream(zipEntry);
            // copyStream closes the entry stream itself; the zip file is closed separately in the
            // finally block.
            copySuccess = copyStream(is, fileStorePath, true);
            Logger2.info("BuildInSoFileUtils", "copySuccess:" + fileName + "," + copySuccess);
            return copySuccess;
        } catch (Exception e) {
            Logger2.error("BuildInSoFileUtils", "copySoFileFromApk", e);
        } finally {
            // Runs after the return value is fixed, and close errors are swallowed so they cannot
            // change the result.
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    /**
     * 创建文件
     *
     * @param file 文件
     */
    static void createNewFile(File file) {
        try {
            // createNewFile returns false when the file already exists; the result is only logged,
            // not returned. A missing parent directory makes it throw, which is logged.
            Logger2.info("BuildInSoFileUtils", "createNewFile:%s, path:%s", file.createNewFile(), file.getAbsolutePath());
        } catch (Exception e) {
            Logger2.error("BuildInSoFileUtils", "createNewFile err", e);
        }
    }

    /**
     * 重命名文件
     *
     * @param oldFile 旧文件
     * @param newFile 新文件
     */
    static boolean renameFile(File oldFile, File newFile) {
        try {
            // File.renameTo reports most failures by returning false rather than throwing, so
            // either path ends in false.
            boolean succ = oldFile.renameTo(newFile);
            Logger2.info("BuildInSoFileUtils", "renameTo: succ:%s, src:%s, dest:%s", succ,
                    oldFile.getAbsolutePath(), newFile.getAbsolutePath());
            return succ;
        } catch (Exception e) {
            Logger2.error("BuildInSoFileUtils", "renameTo err", e);
        }
        return false;
    }

    /**
     * Returns the MD5 of lib<soName>.so from the first class-loader native directory that is
     * readable and holds it, or null when none does or an error occurs. A reflection failure only
     * leaves the list null, so the method returns null instead of failing.
     */
    static String getSoFileMd5(String soName) {
        String soFullName = "lib" + soName + ".so";
        String soDir = PddSoLoader.getSoDirPath();
        try {
            List<String> soLibFolders = null;
            try {
                soLibFolders = getNativeLibraryDirs();
            } catch (Throwable throwable) {
                Logger2.error("BuildInSoFileUtils", "getSoFileMd5FromApp", throwable);
            }
            if (soLibFolders != null) {
                for (String folder : soLibFolders) {
                    // Skips empty entries, paths containing "kenit", and paths containing the
                    // loader's own so directory. The match is by substring, so soDir "/a/lib" also
                    // excludes "/a/lib64".
                    if (TextUtils.isEmpty(folder) || folder.contains("kenit") || (!TextUtils.isEmpty(soDir) && folder.contains(soDir))) {
                        continue;
                    }
                    File file = new File(folder);
                    if (file.isDirectory() && file.canRead()) {
                        File soFile = new File(file, soFullName);
                        if (soFile.exists()) {
                            return SoUtil.getFileMd5(soFile.getAbsolutePath());
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Copies in 8 KiB chunks and truncates any existing file at path. The streams are closed
     * inside the try so a failing close yields false. The finally block closes them again quietly
     * for the error path.
     */
    private static boolean copyStream(InputStream inputStream, String path, boolean isClose) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            byte[] buffer = new byte[8 * 1024];
            int len;
            while ((len = inputStream.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            if (isClose) {
                inputStream.close();
            }
            out.close();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (isClose) {
                IoUtils.closeQuietly(inputStream);
            }
            IoUtils.closeQuietly(out);
        }
    }

    /**
     * Reads the class loader's private fields by reflection. API 25 previews and anything newer
     * use the List form; API 23 to 25 try the List form and fall back to the array form; API 14 to
     * 22 use the array form; older releases read libraryPathElements. Returns null when there is
     * no class loader.
     */
    static List<String> getNativeLibraryDirs() throws Throwable {
        // get the context classloader
        ClassLoader classLoader = NewBaseApplication.getApplication().getClassLoader();
        if (classLoader == null) {
            return null;
        }
        List<String> directories = null;
        // the field holding the native library directories differs in name and type by API level
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1 && Build.VERSION.PREVIEW_SDK_INT != 0 || Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            directories = NativeDirsListReader.readNativeDirsList(classLoader);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                directories = NativeDirsListReader.readNativeDirsList(classLoader);
            } catch (Throwable e) {
                directories = NativeDirsArrayReader.readNativeDirsArray(classLoader);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            directories = NativeDirsArrayReader.readNativeDirsArray(classLoader);
        } else {
            directories = LibraryPathElementsReader.readLibraryPathElements(classLoader);
        }
        return directories;
    }

    private static final class NativeDirsListReader {
        /**
         * Follows pathList to nativeLibraryDirectories as a List of File, skipping null entries
         * and returning an empty list when the field is null. If the field holds an array, the
         * cast throws ClassCastException, which triggers the array fallback on API 23 to 25.
         */
        private static List<String> readNativeDirsList(ClassLoader classLoader) throws Throwable {
            Field pathListField = SoUtil.findField(classLoader, "pathList");

            Object dexPathList = pathListField.get(classLoader);

            Field nativeLibraryDirectoriesField = SoUtil.findField(dexPathList, "nativeLibraryDirectories");
            List<File> nativeLibraryDirectories = (List<File>) nativeLibraryDirectoriesField.get(dexPathList);
            List<String> results = new ArrayList<>();
            if (nativeLibraryDirectories != null) {
                for (File f : nativeLibraryDirectories) {
                    if (f == null) {
                        continue;
                    }
                    results.add(f.getAbsolutePath());
                }
            }
            return results;
        }
    }

    private static final class NativeDirsArrayReader {
        /**
         * Same walk as the List reader but casts the field to File[], for releases that store the
         * directories as an array.
         */
        private static List<String> readNativeDirsArray(ClassLoader classLoader) throws Throwable {
            Field pathListField = SoUtil.findField(classLoader, "pathList");
            Object dexPathList = pathListField.get(classLoader);
            Field nativeLibraryDirectoriesField = SoUtil.findField(dexPathList, "nativeLibraryDirectories");
            File[] nativeLibraryDirectories = (File[]) nativeLibraryDirectoriesField.get(dexPathList);
            List<String> results = new ArrayList<>();
            if (nativeLibraryDirectories != null) {
                for (File f : nativeLibraryDirectories) {
                    if (f == null) {
                        continue;
                    }
                    results.add(f.getAbsolutePath());
                }
            }
            return results;
        }
    }

    private static final class LibraryPathElementsReader {
        /**
         * Returns the field's own list object, not a new list, and it may be null.
         */
        private static List<String> readLibraryPathElements(ClassLoader classLoader) throws Throwable {
            Field pathListField = SoUtil.findField(classLoader, "libraryPathElements");
            return (List<String>) pathListField.get(classLoader);
        }
    }
}
