/*
 * readLines reads a whole UTF-8 file into an array of lines; it logs any failure through EfixLog
 * and returns null. closeQuietly closes a stream and swallows any error.
 */
package com.android.efix;

import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class IoUtils {

    public static String[] readLines(File file) {
        // A missing file and a read error both give null, so callers cannot tell them apart; an
        // empty file gives an empty array.
        if (!file.exists()) {
            return null;
        }
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis, "UTF-8");
            br = new BufferedReader(isr);
            String line;
            List<String> result = new ArrayList<>();
            while ((line = br.readLine()) != null) {
                result.add(line);
            }
            return result.toArray(new String[result.size()]);
        } catch (Exception e) {
            EfixLog.logErrorFormat("Efix.IOUtils", "readLines exception: %s, %s", e.getMessage(), Log.getStackTraceString(e));
        } finally {
            // The outermost reader is closed first; the later calls cover a wrapper whose
            // constructor threw and left its inner stream open.
            closeQuietly(br);
            closeQuietly(isr);
            closeQuietly(fis);
        }
        return null;
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable ignored) {
        }
    }

}
