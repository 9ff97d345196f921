/*
 * Moves, copies and measures files and directory trees on local storage, and copies bundled assets
 * out to disk. moveFile first tries a rename, then on Android O and later a Files.move with
 * replace, and last a byte copy through copyFile; directories are moved child by child through
 * recursion. copyFolder and copyFiles hand each file to copyFile, while copyAsset runs its own
 * matching 1 KB stream loop. Results come back either as a boolean or as a CheckResult whose
 * message gathers failure text, and getSize walks a tree summing file lengths.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import android.content.res.AssetManager;
import android.os.Build;

import com.melvetor.android.common.util.IoUtils;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeIndexUtils;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.storage.StorageUtils;
import com.valdanor.pinduoduo.util.EmptyCheck;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.List;


public class FileUtils {
    private static final String TAG = "Vita.FileUtils";

    /**
     * oldPath may be a file or a directory, and compDir is the full destination path rather than a
     * folder to drop it into: a file ends up named exactly compDir. Success from a plain rename
     * carries an empty message; every fallback path returns a CheckResult with the collected error
     * text.
     */
    public static CheckResult moveFile(String oldPath, String compDir) {
        File oldFile = new File(oldPath);
        File compFile = new File(compDir);
        if (!SafeCollections.exists(oldFile)) {
            Logger2.i(TAG, "oldFile not exists, oldFile is %s", oldFile.getAbsolutePath());
            return CheckResult.of(false, "oldFile not exist");
        }
        // Creates the destination's parent so the rename, move or copy has somewhere to land; the
        // mkdirs result is not checked, so a failure here shows up later as a failed rename or
        // copy.
        if (compFile.getParentFile() != null && !SafeCollections.exists(compFile.getParentFile())) {
            compFile.getParentFile().mkdirs();
        }
        if (oldFile.isFile()) {
            if (oldFile.renameTo(compFile)) {
                return CheckResult.of(true, "");
            }
            // Starts as success; each branch below overwrites the flag with the real outcome of
            // its fallback.
            CheckResult result = CheckResult.of(true, "");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // REPLACE_EXISTING lets the move overwrite an existing destination, and
                    // success is judged by the returned path matching the target path.
                    Path p = Files.move(oldFile.toPath(), compFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    result.success = compFile.toPath().equals(p);
                    Logger2.i(TAG, "move files result %s, oldPath is %s, compDir is %s", result.success, oldPath, compDir);
                } catch (Exception e) {
                    Logger2.e(TAG, "Files move error", e);
                    result.appendMessage("Files.move error: " + SafeCollections.stackTraceOf(e));
                    // The move threw, so fall back to a plain copy, which leaves the source file
                    // where it is; the message keeps both the move error and the copy's own
                    // message.
                    CheckResult copyResult = copyFile(oldFile, compFile);
                    result.success = copyResult.success;
                    result.appendMessage(copyResult.message);
                    Logger2.i(TAG, "file.move fail, try copy file result: %s, oldPath is %s, ", result.success, oldPath);
                }
            } else {
                // Files.move needs Android O, so below that the copy is the only fallback and its
                // result replaces the optimistic one.
                result = copyFile(oldFile, compFile);
                Logger2.i(TAG, "rename file fail, try copy file result: %s", result.success);
            }
            Logger2.i(TAG, "rename file result: %s, oldPath is %s, compDir is %s", result.success, oldPath, compDir);
            return result;
        } else if (oldFile.isDirectory()) {
            // With no target directory yet, one rename moves the whole tree and its result is
            // final.
            if (!SafeCollections.exists(compFile)) {
                boolean result = oldFile.renameTo(compFile);
                Logger2.i(TAG, "rename dir result: %s, oldPath is %s, compDir is %s", result, oldPath, compDir);
                return CheckResult.of(result, "renameTo failed");
            } else {
                // A plain file sitting at the target path would block merging a directory into it,
                // so it is deleted first and a failed delete ends the move.
                if (compFile.isFile()) {
                    boolean result = StorageUtils.deleteFile(compFile, "BS");
                    Logger2.i(TAG, "oldFile is dir but new file is file, delete file: %s", result);
                    if (!result) {
                        return CheckResult.of(false, "delete file failed");
                    }
                }

                Logger2.i(TAG, "compFile exist %s", compFile.getAbsolutePath());
            }
            // Merges into the existing target by moving each child to the same name under compDir;
            // an empty or unlistable source directory counts as a failure.
            File[] files = oldFile.listFiles();
            if (files == null || files.length <= 0) {
                Logger2.e(TAG, "files is empty");
                return CheckResult.of(false, "files is empty");
            } else {
                CheckResult result = CheckResult.of(true, "");
                // Keeps going after a child fails so every child is attempted; for children a and
                // b where only b fails, the result is false and carries b's message alone.
                for (File file : files) {
                    CheckResult singleResult = moveFile(oldPath + File.separator + file.getName(), compDir + File.separator + file.getName());
                    if (!singleResult.success) {
                        Logger2.e(TAG, "rename fail, file is %s", file.getAbsolutePath());
                        result.success = false;
                        result.appendMessage(singleResult.message);
                    }
                }
                return result;
            }
        } else {
            Logger2.e(TAG, "oldFile not file or dir, oldFile is %s", oldFile.getName());
            return CheckResult.of(false, "oldFile not file or dir");
        }
    }

    /**
     * Recursively copies the contents of oldPath into newPath, creating newPath when absent.
     * Returns false at once if either path is a plain file or the source cannot be listed (a
     * missing source included); otherwise returns false if any single file or subfolder failed,
     * but only after trying all of them.
     */
    public static boolean copyFolder(String oldPath, String newPath) {
        File oldFile = new File(oldPath);
        File newFile = new File(newPath);
        if (oldFile.isFile() || newFile.isFile()) {
            return false;
        }
        boolean result = true;
        if (!SafeCollections.exists(newFile)) {
            newFile.mkdirs();
        }
        String[] fileList = oldFile.list();
        if (fileList == null) {
            Logger2.e(TAG, "file path list is null when copy folder");
            return false;
        }
        for (String file : fileList) {
            File tmpOldFile = new File(oldPath, file);
            File tmpNewFile = new File(newPath, file);
            // Entries that are neither a file nor a directory are skipped without affecting the
            // result.
            if (tmpOldFile.isFile()) {
                CheckResult copyResult = copyFile(tmpOldFile, tmpNewFile);
                if (!copyResult.success) {
                    Logger2.e(TAG, "copy file fail, file path is %s", file);
                    result = false;
                }
            }
            if (tmpOldFile.isDirectory()) {
                if (!copyFolder(oldPath + File.separator + file, newPath + File.separator + file)) {
                    Logger2.e(TAG, "copy folder fail, file is %s", file);
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Copies each path, taken relative to parentPath, to the same relative path under
     * targetFilePath, and stops at the first failure; a null or empty list returns false. Only the
     * first slash splits folder from name: "img/a/b.png" gives folder "img" and name "a/b.png",
     * and copyFile then creates the deeper parent.
     */
    public static boolean copyFiles(List<String> relativeSonPathList, String parentPath, String targetFilePath) {
        if (relativeSonPathList == null || relativeSonPathList.isEmpty()) {
            return false;
        }

        Iterator<String> iterator = SafeCollections.iterator(relativeSonPathList);
        while (iterator.hasNext()) {
            String relativeSonPath = iterator.next();
            int position = SafeCollections.indexOfChar(relativeSonPath, '/');
            String sonPath;
            String destFileName;
            if (position >= 0) {
                sonPath = SafeIndexUtils.safeSubstringRange(relativeSonPath, 0, position);
                // Steps past the slash so the file name does not start with it.
                position++;
                destFileName = SafeIndexUtils.safeSubstring(relativeSonPath, position);
            } else {
                sonPath = "";
                destFileName = relativeSonPath;
            }
            File fileOld = new File(parentPath, relativeSonPath);
            File fileNew;

            if (!EmptyCheck.isEmpty(sonPath)) {
                File fileTmpDir = new File(targetFilePath, sonPath);
                boolean checkDirSucceed = SafeCollections.exists(fileTmpDir);
                // A folder that cannot be created aborts the whole batch, and files copied before
                // it stay in place.
                if (!checkDirSucceed && !fileTmpDir.mkdirs()) {
                    Logger2.i(TAG, "can not create dir, parentPath: %s, sonPath: %s", targetFilePath, sonPath);
                    return false;
                }
                fileNew = new File(fileTmpDir, destFileName);
            } else {
                // No folder part means the file goes straight under targetFilePath.
                fileNew = new File(targetFilePath, relativeSonPath);
            }

            CheckResult result = copyFile(fileOld, fileNew);
            if (!result.success) {
                Logger2.e(TAG, "isCopyFailed, oldFile %s, newFile %s", fileOld, fileNew);
                return false;
            }
        }
        return true;
    }

    /**
     * Streams srcFile into destFile in 1 KB chunks, creating the destination's parent and
     * overwriting any existing destination. Returns a failed result if the source is not a regular
     * file, or one carrying the stack trace text if any stream step throws. Both streams are
     * closed in the finally block however the copy ends.
     */
    public static CheckResult copyFile(File srcFile, File destFile) {
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        if (!srcFile.isFile()) {
            return CheckResult.of(false, "oldFile is not file");
        }
        if (destFile.getParentFile() != null && !SafeCollections.exists(destFile.getParentFile())) {
            destFile.getParentFile().mkdirs();
        }
        try {
            inputStream = new FileInputStream(srcFile);
            outputStream = new FileOutputStream(destFile);

            byte[] buffer = new byte[1024];

            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }

            outputStream.flush();
        } catch (Exception e) {
            Logger2.e(TAG, "copy file fail when copy folder", e);
            return CheckResult.of(false, SafeCollections.stackTraceOf(e));
        } finally {
            IoUtils.closeQuietly(inputStream);
            IoUtils.closeQuietly(outputStream);
        }
        return CheckResult.of(true, "");
    }

    /**
     * Copies an asset path to newPath, treating it as a folder when the asset manager lists
     * children and as a single file otherwise; each child recurses with its path built from
     * oldPath and its target under newPath. Failures are thrown to the caller instead of being
     * turned into a result.
     */
    public static void copyAsset(String oldPath, String newPath) throws Exception {
        AssetManager mAssetManager = VitaContext.getApplicationContext().getAssets();
        String[] assets = mAssetManager.list(oldPath);
        if (assets != null && assets.length > 0) {
            for (String asset : assets) {
                String subPath = oldPath;
                // Avoids a leading separator at the asset root: oldPath "" with child "a.js" gives
                // "a.js", and "web/" or "web" with "a.js" both give "web/a.js".
                if (oldPath != null && !"".equals(oldPath) && !File.separator.equals(oldPath)) {
                    if (oldPath.endsWith(File.separator)) {
                        subPath = oldPath + asset;
                    } else {
                        subPath = oldPath + File.separator + asset;
                    }
                } else {
                    subPath = asset;
                }
                copyAsset(subPath, newPath + File.separator + asset);
            }
        } else {
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                File file = new File(newPath);
                File fileParent = file.getParentFile();
                if (fileParent != null && !fileParent.exists()) {
                    file.getParentFile().mkdirs();
                }
                is = VitaContext.getApplicationContext().getAssets().open(oldPath);
                fos = new FileOutputStream(newPath);
                byte[] buffer = new byte[1024];
                int byteCount = 0;
                while ((byteCount = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, byteCount);
                }
                fos.flush();
            } finally {
                IoUtils.closeQuietly((Closeable) is);
                IoUtils.closeQuietly(fos);
            }
        }
    }

    /**
     * Returns 0 for a missing file, the recursive total for a directory, and the length for
     * anything else.
     */
    public static long getSize(File file) {
        if (!SafeCollections.exists(file)) {
            return 0L;
        }
        if (file.isDirectory()) {
            return getDirSize(file);
        }
        return file.length();
    }

    /**
     * A directory whose listing fails counts as 0.
     */
    private static long getDirSize(File dir) {
        File[] files = dir.listFiles();
        if (null == files) {
            return 0;
        }

        long dirSize = 0;
        for (File file : files) {
            dirSize += sizeOf(file);
            // A negative total, whether from long overflow here or passed up from a nested
            // directory, ends the loop early and is what gets returned.
            if (dirSize < 0) {
                break;
            }
        }

        return dirSize;
    }

    private static long sizeOf(File file) {
        if (file.isDirectory()) {
            return getDirSize(file);
        }
        return file.length();
    }
}
