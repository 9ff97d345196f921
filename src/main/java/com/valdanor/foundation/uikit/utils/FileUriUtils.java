/*
 * Turns a File into a Uri that another app can open, choosing the kind of Uri by API level, and
 * adds the Uri grant flags that intents need from Android 7.0 on. PhotoUtils uses both steps when
 * it passes a capture target to the camera.
 */
package com.valdanor.foundation.uikit.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeIndexUtils;

import java.io.File;

/**
 * 根据系统版本生成文件的 Uri：7.0 以下使用 Uri.fromFile(file)，7.0 及以上使用 FileProvider 生成，
 * Android 10 及以上媒体库中的文件使用 MediaStore 的 Uri。
 */
public class FileUriUtils {

    public static Uri getUriForFile(Context context, File file) {
        if (file != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.P && isMediaStoreUri(SafeCollections.getFilePath(file))) {
            // 媒体库中的文件：取路径最后一段拼到 MediaStore 图片 Uri 后
            return Uri.withAppendedPath(Uri.parse("content://media/external/images/media"), SafeIndexUtils.safeSubstring(SafeCollections.getFilePath(file), SafeCollections.lastIndexOf(SafeCollections.getFilePath(file), "/") + 1));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getFileProviderUri(context, file);
        } else {
            return Uri.fromFile(file);
        }
    }


    private static Uri getFileProviderUri(Context context, File file) {
        // The authority is the package name plus .provider, which must match the FileProvider
        // declared in the manifest.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }

    public static void addDefaultUriFlags(Intent intent) {
        addUriFlags(intent, true, false);
    }

    public static void addUriFlags(Intent intent, boolean readable, boolean writeable) {
        // Below N, getUriForFile returns Uri.fromFile results, so no grant flags are added.
        if (intent == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }

        if (readable) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        if (writeable) {
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    private static boolean isMediaStoreUri(String path) {
        return path.contains("media/external/images/media");
    }

}
