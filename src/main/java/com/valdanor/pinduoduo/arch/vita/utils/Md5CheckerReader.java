/*
 * Reads a file and parses its JSON into an Md5Checker, returning null for a null path, a missing
 * or non-regular file, or any read or parse failure. Each failure goes to the error reporter with
 * a code naming its kind plus the file's readability, modification time and length, and every
 * attempt logs how long it took.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import android.os.SystemClock;

import com.google.gson.JsonSyntaxException;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.vita.patch.md5.Md5FileReader;
import com.valdanor.pinduoduo.vita.patch.inner.Md5Checker;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class Md5CheckerReader {

    private static final String TAG = "Vita.Md5CheckerReader";

    public static Md5Checker read(String path) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (!SafeCollections.exists(file) || !file.isFile()) {
            return null;
        }

        long st = SystemClock.uptimeMillis();
        String content = null;

        try {
            content = Md5FileReader.readFile(file);
            // Gson yields null for empty content, which is turned into an exception so it is
            // reported like any other failure.
            Md5Checker md5Checker = JSONFormatUtils.getGson().fromJson(content, Md5Checker.class);
            if (md5Checker == null) {
                throw new Exception("empty md5Checker: " + path);
            }
            return md5Checker;
        } catch (Exception e) {
            // An IOException and a JsonSyntaxException get their own codes; anything else,
            // including the null result above, gets the plain code.
            String errorCode = "invalidMd5Checker";
            if (e instanceof IOException) {
                errorCode = "invalidMd5CheckerWithIOE";
            } else if (e instanceof JsonSyntaxException) {
                errorCode = "invalidMd5CheckerWithJSE";
            }
            HashMap<String, String> map = new HashMap<>();
            // content is still null when reading itself failed, so the report shows whether the
            // failure came before or after parsing.
            SafeCollections.put(map, "parsed_md5_checker", content);
            SafeCollections.put(map, "exception", e.toString());
            SafeCollections.put(map, "can_read", String.valueOf(file.canRead()));
            SafeCollections.put(map, "last_modified", String.valueOf(file.lastModified()));
            SafeCollections.put(map, "file_length", String.valueOf(file.length()));
            VitaContext.getErrorReporter().onUnexpected(errorCode, map);
            Logger2.e(TAG, "parseMd5Checker error", e);
            return null;
        } finally {
            long ct = SystemClock.uptimeMillis() - st;
            Logger2.d(TAG, "parse md5 checker: %s, cost: %s", path, ct);
        }
    }
}
