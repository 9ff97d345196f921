/*
 * Small helpers for patch code: closing a stream while logging any IOException, parsing JSON with
 * Gson into a class and returning null on a syntax error, and building a mutable list holding a
 * single 0.
 */
package com.valdanor.pinduoduo.vita.patch.md5;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.valdanor.core.log.Logger;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PatchUtils {
    private static final String TAG = "PatchUtils";

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Logger.e(TAG, "closeQuietly", e);
            }
        }
    }

    public static <T> T fromJson(Gson gson, String json, Class<T> clazz) {
        try {
            // Only JsonSyntaxException is caught; other Gson exceptions reach the caller.
            return (T) gson.fromJson(json, (Class) clazz);
        } catch (JsonSyntaxException e) {
            Logger.e(TAG, "fromJson", e);
            return null;
        }
    }

    public static List<Integer> createDefaultList() {
        ArrayList arrayList = new ArrayList();
        arrayList.add(0);
        return arrayList;
    }
}
