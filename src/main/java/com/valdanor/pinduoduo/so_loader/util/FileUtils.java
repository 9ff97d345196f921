/*
 * Helpers for reading a text file into a single string, checking that a file exists, is regular
 * and is non-empty, and deriving a short process name. The short name is computed once and cached
 * in a static field.
 */
package com.valdanor.pinduoduo.so_loader.util;

import android.text.TextUtils;

import com.melvetor.android.common.build.ProcessState;
import com.melvetor.android.common.util.IoUtils;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeIndexUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class FileUtils {

    /**
     * Joins lines with no separators, e.g. "a\nb" becomes "ab". The reader uses the platform
     * default charset. On any exception it logs and returns what was read so far, which may be "".
     * All three streams are closed quietly in finally.
     */
    public static String readFile(String path) {
        InputStreamReader inputreader = null;
        FileInputStream fis = null;
        BufferedReader inputBuffer = null;
        StringBuilder strBuilder = new StringBuilder();
        try {
            fis = new FileInputStream(path);
            inputreader = new InputStreamReader(fis);
            inputBuffer = new BufferedReader(inputreader);
            String line;
            while ((line = inputBuffer.readLine()) != null) {
                strBuilder.append(line);
            }
        } catch (Exception e) {
            Logger2.info("FileUtils", e);
        } finally {
            IoUtils.closeQuietly(inputBuffer);
            IoUtils.closeQuietly(inputreader);
            IoUtils.closeQuietly(fis);
        }
        return strBuilder.toString();
    }

    public static boolean isValidFile(File file) {
        // Short-circuits left to right, so a null or missing file fails before its type or length
        // is checked.
        return exists(file) && isRegularFile(file) && isNonEmpty(file);
    }


    public static boolean exists(File file) {
        return file != null && SafeCollections.exists(file);
    }


    public static boolean isRegularFile(File file) {
        return file != null && file.isFile();
    }


    public static boolean isNonEmpty(File file) {
        return file != null && file.length() > 0;
    }

    /**
     * "" means not computed yet. The method always stores a non-empty name, so after the first
     * call it is never recomputed, even if ProcessState.processName changes.
     */
    private static String cachedProcessName = "";

    /**
     * 获取进程简称
     */
    public static String getProcessName() {
        if (!TextUtils.isEmpty(cachedProcessName)) {
            return cachedProcessName;
        }
        String procName = ProcessState.processName;
        String shortProcessName = "";
        // Examples: "app:push" gives "push". "app:verylongname" is cut to its first 10 characters,
        // "verylongna". A name without a colon gives "main". A name ending in ":" yields "", which
        // the next fallback turns into "main".
        if (!TextUtils.isEmpty(procName)) {
            shortProcessName = "main";
            if (procName.contains(":")) {
                shortProcessName = SafeIndexUtils.safeSubstring(procName, procName.indexOf(":") + 1);
            }
            if (SafeCollections.length(shortProcessName) > 10) {
                shortProcessName = SafeIndexUtils.safeSubstringRange(shortProcessName, 0, 10);
            }
        }
        shortProcessName = TextUtils.isEmpty(shortProcessName) ? "main" : shortProcessName;
        cachedProcessName = shortProcessName;
        return shortProcessName;
    }
}
