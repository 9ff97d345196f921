/*
 * FileProvider that serves only content URIs whose first path segment is deliver_files and whose
 * remaining path resolves to a name ending in .apk. Each of delete, insert, openFile, query and
 * update runs isDeliverApk first and delegates to FileProvider only when the check passes.
 * Otherwise it returns a fixed value: -1 for delete and update, null for the others. Any Throwable
 * from the check or from the delegated call is logged and ends in that same fixed value.
 */
package com.valdanor.foundation.uikit.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.FileProvider;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeIndexUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DeliverUpgradeProvider extends FileProvider {

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            if (isDeliverApk(uri)) {
                return super.delete(uri, selection, selectionArgs);
            }
        } catch (Throwable e) {
            Logger.warnException("DeliverUpgradeProvider", e);
        }
        // Reached both for rejected URIs and after a caught Throwable, so callers can't tell the
        // two apart.
        return -1;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        try {
            if (isDeliverApk(uri)) {
                return super.insert(uri, values);
            }
        } catch (Throwable e) {
            Logger.warnException("DeliverUpgradeProvider", e);
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        return super.onCreate();
    }

    public boolean isDeliverApk(Uri uri) throws IOException {
        String encodedPath = uri.getEncodedPath();
        String[] paths = new String[2];
        // Worked example: for the encoded path /deliver_files/sub/app.apk, the second slash is at
        // index 14. paths[0] is therefore deliver_files and paths[1] is sub/app.apk, each
        // URL-decoded.
        final int firstFolder = encodedPath.indexOf('/', 1);
        paths[0] = Uri.decode(SafeIndexUtils.safeSubstringRange(encodedPath,1, firstFolder));
        paths[1] = Uri.decode(SafeIndexUtils.safeSubstring(encodedPath, firstFolder + 1));

        // Check we're allowed to access this provider
        if (SafeCollections.equals(paths[0], "deliver_files")) {
            // paths[1] is relative, so getCanonicalPath resolves it against the process's working
            // directory and collapses segments such as .. before the suffix test. It may throw
            // IOException, which every caller catches.
            File f = new File(paths[1]);
            // Only .apk files are exposed
            return f.getCanonicalPath().endsWith(".apk");
        } else {
            return false;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            if (isDeliverApk(uri)) {
                return super.openFile(uri, mode);
            }
        } catch (Throwable e) {
            Logger.warnException("DeliverUpgradeProvider", e);
        }
        // Rejected or failing requests return null instead of throwing FileNotFoundException.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            if (isDeliverApk(uri)) {
                return super.query(uri, projection, selection, selectionArgs, sortOrder);
            }
        } catch (Throwable e) {
            Logger.warnException("DeliverUpgradeProvider", e);
        }
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        try {
            if (isDeliverApk(uri)) {
                return super.update(uri, values, selection, selectionArgs);
            }
        } catch (Throwable e) {
            Logger.warnException("DeliverUpgradeProvider", e);
        }
        return -1;
    }
}
